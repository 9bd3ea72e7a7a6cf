// Stand-in for the jalvavan ECG library's com.jalvavan.ndk.ReportData (vendor code no registry serves): the
// keyed form of an HrvReport that ReportConverter.toReportData fills. The keys follow Report's titles.
package com.jalvavan.ndk;

import java.util.HashMap;
import java.util.Map;

public class ReportData {
    public String[] ecgResNameKey = {"arrhythmia", "fastBeat", "slowBeat", "beatStop", "vesc", "pvc"};
    public String[] hrvTitleKey = {"sdnn", "rmssd", "pnn50", "lfHf"};
    public Map<String, String> ecgRes = new HashMap<>();
    public Map<String, String> hrvScore = new HashMap<>();
    public int healthScore;
    public int heartRate;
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
}
