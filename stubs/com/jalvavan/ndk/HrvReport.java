// Stand-in for the jalvavan ECG library's com.jalvavan.ndk.HrvReport (vendor code no registry serves): the
// plain result record of the native ECG/HRV analysis, with the members ReportConverter reads. The native
// analysis itself cannot be had and nothing in the tree calls it, so nothing here fills it.
package com.jalvavan.ndk;

public class HrvReport {
    /** One entry per ECG finding (Report.ecgTitle order); above 0 when the finding is present. */
    public int[] ecgScore;
    public int healthScore;
    public int heartRate;
    public String suggest;
    public String suggestKey;
    public int takeOff;
    public int arrhythmiaTimes;
    public int fastBeatTimes;
    public int slowBeatTimes;
    public int beatStopTimes;
    public int vescTimes;
    public int pvcTimes;
    public int[] fastBeatTimesPoints;
    public int[] slowBeatTimesPoints;
    public int[] beatStopTimesPoints;
    public int[] vescTimesPoints;
    public int[] pvcTimesPoints;
    /** One entry per HRV index (Report.hrvTitle order); the last is a ratio kept to one decimal. */
    public double[] hrvScore;
}
