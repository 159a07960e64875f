/*
 * Estimates a beacon's RSSI from its last ten readings: onRange pushes each value into a bounded
 * queue, onOutOfRange clears it, and calculateRSSI sorts a full queue, keeps the middle four
 * samples, averages those within three units of their median and adds a negative bias. The stored
 * result doubles as a fallback when no sample passes. Until ten readings have arrived the estimate
 * is BAD_SIG plus the bias.
 */
package com.zensadex.beaconstac.scanner.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GaussianFilter extends SignalFilter {
    private final String TAG = "GaussianFilter";

    /**
     * Fixed-capacity FIFO of the latest readings; once MAX_SIZE entries are held, each put drops
     * the oldest.
     */
    public class RssiQueue<E> {
        public static final int MAX_SIZE = 10;
        private LinkedList<E> list = new LinkedList<E>();

        public RssiQueue() {
        }

        /**
         * Copies through put, so the copy also keeps at most MAX_SIZE entries in the same order.
         */
        public RssiQueue(RssiQueue<E> rssiQueue) {
            for (int i = 0; i < rssiQueue.list.size(); i++) {
                put(rssiQueue.list.get(i));
            }
        }

        public void put(E o) {
            if (size() >= MAX_SIZE) {
                list.removeFirst();
            }

            list.addLast(o);
        }

        /**
         * Returns 0 when empty; the sum uses integer division, which truncates toward zero.
         * Elements are cast to Integer, so a queue of another type fails here.
         */
        public int getMean() {
            if (isEmpty())
                return 0;
            int size = size();
            int total = 0;
            for (int i = 0; i < size; i++) {
                Integer val = (Integer) list.get(i);
                total += val;
            }
            return total / size;
        }

        public E peek() {
            return list.getFirst();
        }

        public boolean isEmpty() {
            return list.isEmpty();
        }

        public int size() {
            return list.size();
        }

        public void clear() {
            list.clear();
        }

        /**
         * Always returns MAX_SIZE slots, filling missing ones with 1; after sorting, these fillers
         * come after any negative readings.
         */
        public Integer[] asArray(boolean sort) {
            Integer[] sigs = new Integer[MAX_SIZE];
            for (int i = 0; i < MAX_SIZE; i++) {
                if (list.size() <= i) {
                    sigs[i] = 1;
                } else {
                    sigs[i] = (Integer) list.get(i);
                }
            }
            if (sort)
                Arrays.sort(sigs);
            return sigs;
        }

        public List<Integer> getSortedSignals() {
            List<Integer> l = new ArrayList<Integer>();
            for (E i : list) {
                l.add((Integer) i);
            }
            Collections.<Integer>sort(l);
            return l;
        }
    }

    private enum MSBeaconAffinity {
        MSBeaconAffinityNone(0),
        MSBeaconAffinityLow(3),
        MSBeaconAffinityMedium(4),
        MSBeaconAffinityHigh(5);

        public int value;

        MSBeaconAffinity(int value) {
            this.value = value;
        }

        /**
         * An unknown value falls back to the medium affinity.
         */
        protected static MSBeaconAffinity getMSBeaconAffinityType(int val) {
            for (MSBeaconAffinity a : MSBeaconAffinity.values()) {
                if (a.value == val) {
                    return a;
                }
            }
            return MSBeaconAffinityMedium;
        }
    }


    private RssiQueue<Integer> rssiQueue;
    int bias = 0;

    public GaussianFilter() {
        filterMode = FilterMode.GAUSSIAN;
        //Default affinity type is medium, set -ve value of bias
        MSBeaconAffinity affinity = MSBeaconAffinity.getMSBeaconAffinityType(MSBeaconAffinity.MSBeaconAffinityMedium.value);
        // Medium affinity is 4, so the bias starts at -4.
        setBias(-affinity.value);
    }

    @Override
    public void onRange(int rssi) {
        // The queue is created on the first reading, so getMeanRSSI must handle a null queue.
        if (rssiQueue == null) {
            rssiQueue = new RssiQueue<>();
        }
        rssiQueue.put(rssi);
    }

    @Override
    public void onOutOfRange() {
        if (rssiQueue != null) {
            rssiQueue.clear();
        }
        this.filteredRSSI = BAD_SIG;
    }

    @Override
    public int calculateRSSI() {
        // Storing the result matters: getMeanRSSI reuses it when no sample passes the sigma test.
        this.filteredRSSI = getMeanRSSI();
        return this.filteredRSSI;
    }

    private int getMeanRSSI() {
        double sigma = 3.0;
        // No reading yet: no signal.
        if (rssiQueue == null) {
            return BAD_SIG;
        }
        List<Integer> sorted = rssiQueue.getSortedSignals();
        // Needs a full queue; until then the result is BAD_SIG before any bias.
        if (sorted.size() < RssiQueue.MAX_SIZE) {
            return BAD_SIG;
        }
        List<Integer> filtered = new ArrayList<>();
        // Sorted indices 3 to 6 are the middle four of ten, discarding the three lowest and three
        // highest readings.
        for (int i = 3; i < 7; i++) {
             filtered.add(sorted.get(i));
        }

        /// MEDIAN
        double median = 0.0;
        int len = filtered.size();
        if (len == 1) {
            median = filtered.get(0);
        } else if (len % 2 == 0) {
            // With four samples the median is the average of positions 1 and 2.
            median = (filtered.get(len / 2) + filtered.get(len / 2 - 1)) / 2.0;
        } else {
            median = filtered.get(len / 2);
        }

        /// MEAN
        int mean = 0;
        int meanCount = 0;
        for (int index = 0; index < len; index++) {
            int value = filtered.get(index);
            // Only negative samples strictly within sigma (3) of the median count. Example: -72,
            // -71, -70, -70 give a median of -70.5; all pass, the sum is -283, the mean is -70
            // after truncation, and the result is -74 with bias -4.
            if (value < 0 && Math.abs(value - median) < sigma) {
                mean += value;
                meanCount++;
            }
        }

        if (meanCount > 0) {
            mean = mean / meanCount;
        } else {
            // With no passing sample, the last stored result is reused; it holds the bias already,
            // which is taken off here and added back below.
            mean = this.filteredRSSI - getBias();
        }
        return mean + getBias();
    }

    public void setBias(int bias) {
        this.bias = bias;
    }

    public int getBias() {
        return bias;
    }
}
