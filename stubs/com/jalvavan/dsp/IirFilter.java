// Stand-in for the jalvavan ECG library's com.jalvavan.dsp.IirFilter (vendor code no registry serves): a
// Butterworth band-pass of two stages in cascade, handed on to the iirj library. EcgFilter's callers give
// the band's edges: the "low-pass" cutoff is the lower edge (3 Hz by default), a high-pass stage, and the
// "high-pass" cutoff the upper edge (15 Hz or 4 Hz), a low-pass stage. A stage not set yet passes the
// sample through; setting a stage again rebuilds it and drops its state.
package com.jalvavan.dsp;

import uk.me.berndporr.iirj.Butterworth;

public class IirFilter {
    private final int sampleRate;
    private Butterworth lowerEdge;
    private Butterworth upperEdge;

    public IirFilter(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setLowPass(int order, int sampleRate, float cutoff) {
        Butterworth stage = new Butterworth();
        stage.highPass(order, sampleRate > 0 ? sampleRate : this.sampleRate, cutoff);
        lowerEdge = stage;
    }

    public void setHighPass(int order, int sampleRate, int cutoff) {
        Butterworth stage = new Butterworth();
        stage.lowPass(order, sampleRate > 0 ? sampleRate : this.sampleRate, cutoff);
        upperEdge = stage;
    }

    public double filter(int sample) {
        double value = sample;
        if (lowerEdge != null) value = lowerEdge.filter(value);
        if (upperEdge != null) value = upperEdge.filter(value);
        return value;
    }
}
