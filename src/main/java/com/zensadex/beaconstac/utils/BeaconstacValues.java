package com.zensadex.beaconstac.utils;

/**
 * Switches and timings of the SDK's rules and analytics.
 */
public class BeaconstacValues {

    /**
     * Rules are run by MSBLEService through MSRuleProcessor.
     */
    public static boolean ruleProcessingEnabled = true;

    /**
     * Events are stored and uploaded by MSAnalytics.
     */
    public static boolean analyticsEnabled = true;

    /**
     * Seconds between two analytics uploads.
     */
    public static int analyticsPostInterval = 60;
}
