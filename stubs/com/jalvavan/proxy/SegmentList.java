// Stand-in for the jalvavan ECG library's com.jalvavan.proxy.SegmentList (vendor code no registry serves):
// the pole/zero layout of a filter that ReportConverter's bilinear transform reads and writes. Each segment
// holds a conjugate pair (two poles) except a lone last one (one pole), as iirj's LayoutBase.
package com.jalvavan.proxy;

import com.jalvavan.dsp.Segment;
import org.apache.commons.math3.complex.Complex;

public class SegmentList {
    private final Segment[] segments;
    private int poleCount;
    private double normalFrequency;
    private double normalGain;

    public SegmentList(int maxPoles) {
        segments = new Segment[(maxPoles + 1) / 2];
    }

    public void reset() {
        poleCount = 0;
        normalFrequency = 0;
        normalGain = 1;
    }

    public int getPoleCount() {
        return poleCount;
    }

    public Segment getSegment(int index) {
        return segments[index];
    }

    public void add(Complex pole, Complex zero) {
        segments[poleCount / 2] = new Segment(pole, zero);
        poleCount++;
    }

    public void addConjugatePairs(Complex pole, Complex zero) {
        segments[poleCount / 2] = new Segment(pole, zero, pole.conjugate(), zero.conjugate());
        poleCount += 2;
    }

    public void setNormal(double frequency, double gain) {
        normalFrequency = frequency;
        normalGain = gain;
    }

    public double getNormalFrequency() {
        return normalFrequency;
    }

    public double getNormalGain() {
        return normalGain;
    }
}
