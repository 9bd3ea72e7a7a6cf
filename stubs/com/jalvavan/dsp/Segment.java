// Stand-in for the jalvavan ECG library's com.jalvavan.dsp.Segment (vendor code no registry serves): a pole
// and zero pair of a filter layout, the same thing as iirj's PoleZeroPair (poles.first, zeros.first ...).
package com.jalvavan.dsp;

import org.apache.commons.math3.complex.Complex;
import uk.me.berndporr.iirj.PoleZeroPair;

public class Segment extends PoleZeroPair {
    public Segment(Complex pole, Complex zero) {
        super(pole, zero);
    }

    public Segment(Complex pole1, Complex zero1, Complex pole2, Complex zero2) {
        super(pole1, zero1, pole2, zero2);
    }
}
