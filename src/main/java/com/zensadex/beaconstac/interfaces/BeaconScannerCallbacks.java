/*
 * Receives scan results as MBeacon snapshots: the full scanned list, the camp-on and exit of
 * single beacons, and rules that fired as MRule.
 */
package com.zensadex.beaconstac.interfaces;

import com.zensadex.beaconstac.models.MBeacon;
import com.zensadex.beaconstac.models.MRule;

import java.util.ArrayList;

public interface BeaconScannerCallbacks {

    void onScannedBeacons(ArrayList<MBeacon> beacons);

    void onCampedBeacon(MBeacon campedBeacon);

    void onExitedBeacon(MBeacon beacon);

    void onRuleTriggered(MRule rule);
}
