// Stand-in for the jalvavan ECG library's com.jalvavan.dsp.IirFilter (vendor code no registry serves): a
// Butterworth low-pass and high-pass in cascade, handed on to the iirj library. A stage not set yet passes
// the sample through; setting a stage again rebuilds it and drops its state.
package com.jalvavan.dsp;

import uk.me.berndporr.iirj.Butterworth;

public class IirFilter {
    private final int sampleRate;
    private Butterworth lowPass;
    private Butterworth highPass;

    public IirFilter(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setLowPass(int order, int sampleRate, float cutoff) {
        Butterworth stage = new Butterworth();
        stage.lowPass(order, sampleRate > 0 ? sampleRate : this.sampleRate, cutoff);
        lowPass = stage;
    }

    public void setHighPass(int order, int sampleRate, int cutoff) {
        Butterworth stage = new Butterworth();
        stage.highPass(order, sampleRate > 0 ? sampleRate : this.sampleRate, cutoff);
        highPass = stage;
    }

    public double filter(int sample) {
        double value = sample;
        if (lowPass != null) value = lowPass.filter(value);
        if (highPass != null) value = highPass.filter(value);
        return value;
    }
}
