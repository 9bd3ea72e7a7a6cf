// Stand-in for the jalvavan ECG library's com.jalvavan.ndk.EcgInfo (vendor code no registry serves): one
// ECG sample as the native ECG algorithm hands it on, with the members EcgFilter reads and writes.
package com.jalvavan.ndk;

public class EcgInfo {
    /** The raw sample. */
    public int ecgSample;
    /** The sample after the native pre-processing; the filters run on this one. */
    public int processedEcgSample;
    /** Set by EcgFilter.addSample: processedEcgSample through the base (baseline) filter. */
    public double baseFilterData;
    /** Above 0 when a QRS complex was found: how many samples back from this one it is centred. */
    public int qrsResult;
    /** The width in samples of the beat found. */
    public int beatWidth;
}
