/*
 * Smooths RSSI with an exponential moving average: each reading moves the stored value a fixed
 * fraction toward it, and going out of range resets it to BAD_SIG.
 */
package com.zensadex.beaconstac.scanner.filters;

public class ArmaFilter extends SignalFilter {
    private static final double DEFAULT_ARMA_COEFFICIENT = 0.15;
    private final String TAG = "ArmaFilter";
    /**
     * Static, so setUpdateSpeed changes the coefficient for every ArmaFilter at once.
     */
    private static double sArmaCoefficient = DEFAULT_ARMA_COEFFICIENT;

    public ArmaFilter() {
        filterMode = FilterMode.ARMA;
    }

    @Override
    public void onRange(int rssi) {
        // The first reading after a reset seeds the average, so the update below leaves it
        // unchanged.
        if (this.filteredRSSI == BAD_SIG) this.filteredRSSI = rssi;
        // The compound assignment truncates toward zero: stored -70 and reading -80 give -70 -
        // 0.15 * 10 = -71.5, which is stored as -71.
        this.filteredRSSI -= sArmaCoefficient * (this.filteredRSSI - rssi);
    }

    @Override
    public void onOutOfRange() {
        this.filteredRSSI = BAD_SIG;
    }

    @Override
    public int calculateRSSI() {
        return this.filteredRSSI;
    }

    public static void setUpdateSpeed(double updateSpeed) {
        // Values outside 0.1 to 0.5 inclusive throw and leave the current coefficient in place.
        if (updateSpeed < 0.1 || updateSpeed > 0.5) {
            throw new IllegalArgumentException("The ARMA filter update speed must be between 0.1 and 0.5");
        }
        else {
            sArmaCoefficient = updateSpeed;
        }
    }
}
