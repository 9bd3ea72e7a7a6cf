// Stand-in for the jalvavan ECG library's com.jalvavan.ndk.Report (vendor code no registry serves): the
// display form of an HrvReport that ReportConverter.convertReport fills. The titles name the findings and
// indexes in the order of the score arrays; the ECG ones follow HrvReport's event counts.
package com.jalvavan.ndk;

public class Report {
    public String[] ecgTitle = {"心律不齐", "心动过速", "心动过缓", "心脏停搏", "室性逸搏", "室性早搏"};
    public String[] hrvTitle = {"SDNN", "RMSSD", "pNN50", "LF/HF"};
    public int[] ecgScore;
    public String ecgScoreToString;
    public int healthScore;
    public int heartRate;
    public String suggest;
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
    public String[] hrvScore;
    public String hrvScoreToString;
}
