package com.zensadex.beaconstac.scanner;

import java.util.ArrayList;

/**
 * Interface to receive beacon sighting/region callbacks
 */
public interface ScanCallbacks {

    void onScan(ArrayList<Beacon> nearbyBeacons);

    void onBeaconProximity(Beacon near);

    /**
     * A beacon newly cached, or back after the cleaner interval.
     */
    void onBeaconFound(Beacon beacon);

    /**
     * A beacon not seen for the cleaner interval.
     */
    void onBeaconLost(Beacon beacon);

    void onRegionEntry();

    void onRegionExit();

    /**
     * Receives precondition failures raised by BeaconstacScanner.startScan.
     */
    void onError(ScannerException exception);
}
