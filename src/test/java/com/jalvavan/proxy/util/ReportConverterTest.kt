/*
 * Checks ReportConverter's two text views of an HrvReport and, separately, how its constructor
 * fills a digital SegmentList from an analog one by the bilinear transform. The report helper
 * fixes health score, heart rate and PVC count, so only the ECG flags and the HRV scores change
 * between cases.
 */
package com.jalvavan.proxy.util

import com.jalvavan.ndk.HrvReport
import com.jalvavan.proxy.SegmentList
import org.apache.commons.math3.complex.Complex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.math.PI
import kotlin.math.tan

class ReportConverterTest {
    private fun report(ecg: IntArray, hrv: DoubleArray) = HrvReport().apply {
        ecgScore = ecg
        hrvScore = hrv
        healthScore = 86
        heartRate = 72
        pvcTimes = 3
    }

    @Test
    fun reportNamesPositiveFindingsAndRoundsHrvScores() {
        // Nonzero ECG flags at indexes 1 and 5 give two named findings. The first three HRV scores
        // round to whole numbers (57.6 becomes "58"), while the fourth keeps one decimal (2.345
        // becomes "2.3").
        val converted = ReportConverter.convertReport(report(intArrayOf(0, 2, 0, 0, 0, 1), doubleArrayOf(57.6, 32.4, 12.0, 2.345)))!!
        assertEquals("心动过速，室性早搏", converted.ecgScoreToString)
        assertArrayEquals(arrayOf("58", "32", "12", "2.3"), converted.hrvScore)
        assertEquals("SDNN得分：58，RMSSD得分：32，pNN50得分：12，LF/HF得分：2.3", converted.hrvScoreToString)
        assertEquals(3, converted.pvcTimes)

        // An all-zero ECG array gives the no-finding text, and an LF/HF score of 0.0 is shown as
        // "0", not "0.0".
        val clear = ReportConverter.convertReport(report(IntArray(6), doubleArrayOf(40.0, 20.0, 10.0, 0.0)))!!
        assertEquals("未见异常", clear.ecgScoreToString)
        assertEquals("0", clear.hrvScore[3])
    }

    @Test
    fun reportDataKeysScoresAndDefaultsTheSuggestion() {
        // Unlike convertReport, this view turns an LF/HF score of 12.5 into "0.1" under the "lfHf"
        // key, and the ECG flags come back as strings keyed by name.
        val data = ReportConverter.toReportData(report(intArrayOf(0, 2, 0, 0, 0, 1), doubleArrayOf(57.6, 32.4, 12.0, 12.5)))!!
        assertEquals("S111", data.suggestKey)
        assertEquals("2", data.ecgRes["fastBeat"])
        assertEquals("0.1", data.hrvScore["lfHf"])
        assertEquals("58", data.hrvScore["sdnn"])
        assertNull(ReportConverter.toReportData(null))
    }

    @Test
    fun bilinearTransformMapsAnalogPolesAndZerosIntoTheZPlane() {
        val analog = SegmentList(3).apply {
            reset()
            addConjugatePairs(Complex(-0.5, 0.5), Complex.INF)
            add(Complex(-1.0, 0.0), Complex.INF)
            setNormal(0.0, 1.0)
        }
        val digital = SegmentList(3)
        ReportConverter(0.1, digital, analog)

        // With k = tan(π·0.1) ≈ 0.3249, each analog pole s maps to z = (1 + k·s)/(1 − k·s). The
        // real pole −1 lands at (1 − k)/(1 + k) ≈ 0.51, and the zero at infinity lands at −1.
        val k = tan(PI * 0.1)
        val pole = Complex(1.0).add(Complex(-0.5, 0.5).multiply(k)).divide(Complex(1.0).subtract(Complex(-0.5, 0.5).multiply(k)))
        // The conjugate pair counts as two poles and the real pole as one, which makes three.
        assertEquals(3, digital.poleCount)
        assertEquals(pole, digital.getSegment(0).poles.first)
        assertEquals(pole.conjugate(), digital.getSegment(0).poles.second)
        assertEquals(Complex(-1.0, 0.0), digital.getSegment(0).zeros.first)
        assertEquals((1 - k) / (1 + k), digital.getSegment(1).poles.first.real, 1e-12)
        assertEquals(1.0, digital.normalGain, 0.0)
    }
}
