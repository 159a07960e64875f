package com.zensadex.beaconstac.scanner;

import java.util.ArrayList;

/**
 * Interface to receive beacon sighting/region callbacks
 */
public interface ScanCallbacks {

    void onScan(ArrayList<Beacon> nearbyBeacons);

    void onBeaconProximity(Beacon near);

    void onRegionEntry();

    void onRegionExit();

    /**
     * Receives precondition failures raised by BeaconstacScanner.startScan.
     */
    void onError(ScannerException exception);
}
