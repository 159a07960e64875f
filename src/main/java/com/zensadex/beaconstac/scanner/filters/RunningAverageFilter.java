/*
 * Keeps a queue of recent RSSI readings: onRange appends, onOutOfRange empties it, and
 * calculateRSSI averages it into the inherited filteredRSSI. A caller must call calculateRSSI to
 * see readings added since the last call.
 */
package com.zensadex.beaconstac.scanner.filters;

import java.util.LinkedList;

/**
 * Signal filter whose RSSI is the mean of the latest readings, at most MAX_READINGS of them.
 */
public class RunningAverageFilter extends SignalFilter {
    /**
     * The same window as the Gaussian filter's queue.
     */
    private static final int MAX_READINGS = 10;
    private final LinkedList<Integer> readings = new LinkedList<>();

    public RunningAverageFilter() {
        filterMode = FilterMode.RUNNING_AVERAGE;
    }

    @Override
    public void onRange(int rssi) {
        // At the limit the oldest reading leaves before the new one joins, so the 11th reading
        // drops the 1st.
        if (readings.size() >= MAX_READINGS) {
            readings.removeFirst();
        }
        readings.addLast(rssi);
    }

    @Override
    public void onOutOfRange() {
        // Clearing means readings from before the beacon was lost never mix into the next average.
        readings.clear();
        this.filteredRSSI = BAD_SIG;
    }

    /**
     * BAD_SIG before any reading; the mean is truncated toward zero, so -70 and -73 give -71.
     */
    @Override
    public int calculateRSSI() {
        if (readings.isEmpty()) {
            this.filteredRSSI = BAD_SIG;
        } else {
            int total = 0;
            for (int rssi : readings) {
                total += rssi;
            }
            this.filteredRSSI = total / readings.size();
        }
        return this.filteredRSSI;
    }
}
