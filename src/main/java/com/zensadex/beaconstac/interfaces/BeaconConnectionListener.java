/*
 * Callbacks for connecting to, writing and posting a beacon's settings, each passing an
 * MSException along with the beacon type where one applies.
 */
package com.zensadex.beaconstac.interfaces;

import com.zensadex.beaconstac.core.MSException;

public interface BeaconConnectionListener {

    enum BeaconType {
        MIDAREL, MINEW
    }

    void onConnectionComplete(MSException error, BeaconType beaconType);

    void onWriteComplete(MSException error, BeaconType beaconType);

    void onPostComplete(MSException error);
}
