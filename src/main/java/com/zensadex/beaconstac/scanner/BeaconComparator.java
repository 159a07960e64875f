package com.zensadex.beaconstac.scanner;

import java.util.Comparator;

/**
 * Comparator class for comparing two beacon's RSSI values
 */
class BeaconComparator implements Comparator<Beacon> {

    @Override
    public int compare(Beacon o1, Beacon o2) {
        int first = Math.abs(o1.getRssi());
        int second = Math.abs(o2.getRssi());

        // Sorts by ascending absolute RSSI, so -50 comes before -80 and the strongest signal is
        // first.
        return second > first ? -1 : (second < first) ? 1 : 0;
    }
}
