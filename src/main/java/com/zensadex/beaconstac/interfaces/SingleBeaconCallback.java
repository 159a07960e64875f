/*
 * Receives one scanned beacon as an MBeacon snapshot.
 */
package com.zensadex.beaconstac.interfaces;

import com.zensadex.beaconstac.models.MBeacon;

public interface SingleBeaconCallback {

    void onBeaconScanned(MBeacon beacon);
}
