/*
 * Checks EcgFilter's two paths: the base band-pass applied to each added sample, and a filter
 * thread that sends samples through a beat filter or a noise filter and reports values through
 * receiveAutoFilterData. Collector keeps both callbacks in synchronized lists because the thread
 * delivers from outside the test thread. runFilterThread feeds samples, some marked with a beat,
 * to a fresh EcgFilter and waits for its output. expectedFiltering rebuilds that output with two
 * IirFilter instances, so the tests can compare it exactly.
 */
package com.jalvavan.proxy.util

import com.jalvavan.dsp.IirFilter
import com.jalvavan.ndk.EcgInfo
import com.jalvavan.proxy.cb.EcgCallBackInterface
import java.util.Collections
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EcgFilterTest {
    private class Collector : EcgCallBackInterface {
        val infos: MutableList<EcgInfo> = Collections.synchronizedList(mutableListOf())
        val filtered: MutableList<Double> = Collections.synchronizedList(mutableListOf())
        override fun receiveEcgInfo(info: EcgInfo) { infos.add(info) }
        override fun receiveAutoFilterData(value: Double) { filtered.add(value) }
    }

    /**
     * qrs and width mark a beat on this sample and stay 0 on samples without one.
     */
    private fun sample(value: Int, qrs: Int = 0, width: Int = 0) =
        EcgInfo().apply { ecgSample = value; processedEcgSample = value; qrsResult = qrs; beatWidth = width }

    @Test
    fun baseFilterKeepsTheHeartBandAndRemovesOffsetWanderAndMains() {
        // The shared instance is used here, unlike the filter thread tests, which build their own.
        val filter = EcgFilter.getInstance()
        val collector = Collector()
        filter.setCallback(collector)
        // The band's edges, as EcgFilter's callers give them: low 1 Hz, high 30 Hz.
        filter.setBaseLowPass(2, 1f)
        filter.setBaseHighPass(4, 30)
        filter.initBaseFilter()

        val rate = filter.sampleRate
        // Six seconds of input: an 8 Hz component of amplitude 400 inside the band, plus 0.3 Hz
        // wander, 60 Hz mains and an offset of 2048, which should all be removed.
        for (i in 0 until rate * 6) {
            val t = i.toDouble() / rate
            val heart = 400 * sin(2 * PI * 8 * t)
            val wander = 300 * sin(2 * PI * 0.3 * t)
            val mains = 200 * sin(2 * PI * 60 * t)
            filter.addSample(sample((2048 + heart + wander + mains).roundToInt()))
        }

        // Every added sample has yielded one EcgInfo right after the loop, without any waiting.
        assertEquals(rate * 6, collector.infos.size)
        // The first three seconds are dropped so the filters' start-up transient is not measured;
        // the rest should peak near 400 with a mean near 0.
        val settled = collector.infos.drop(rate * 3).map { it.baseFilterData }
        val peak = settled.maxOf { abs(it) }
        assertTrue("peak $peak", peak in 350.0..450.0)
        assertTrue("mean ${settled.average()}", abs(settled.average()) < 20)
    }

    /** Runs the filter thread over [values] until [outputs] come out. */
    private fun runFilterThread(values: IntArray, beats: Map<Int, Pair<Int, Int>>, outputs: Int): Pair<EcgFilter, List<Double>> {
        val filter = EcgFilter()
        val collector = Collector()
        filter.setCallback(collector)
        filter.initBaseFilter()
        filter.startThread()
        // Samples are added only after the thread has created noiseFilter, polling every 5 ms.
        while (filter.noiseFilter == null) Thread.sleep(5)
        values.forEachIndexed { i, v -> filter.addSample(beats[i]?.let { (q, w) -> sample(v, q, w) } ?: sample(v)) }
        val deadline = System.currentTimeMillis() + 20_000
        // Waits up to 20 seconds for the expected count, then 100 ms more so any extra outputs are
        // caught by the exact list comparison.
        while (collector.filtered.size < outputs && System.currentTimeMillis() < deadline) Thread.sleep(10)
        Thread.sleep(100)
        filter.reset()
        return filter to collector.filtered.toList()
    }

    /** The first [count] values through the beat filter where [inBeat] holds, else through the noise filter. */
    private fun expectedFiltering(values: IntArray, count: Int, inBeat: (Int) -> Boolean): List<Double> {
        // Each fresh filter keeps its own state and sees only the samples routed to it.
        val beat = IirFilter(256).apply { setLowPass(4, 256, 3.0f); setHighPass(2, 256, 15) }
        val noise = IirFilter(256).apply { setLowPass(4, 256, 3.0f); setHighPass(2, 256, 4) }
        return (0 until count).map { i -> if (inBeat(i)) beat.filter(values[i]) else noise.filter(values[i]) }
    }

    @Test
    fun filterThreadReleasesWindowsUpToTheLastBeatThroughTheBeatAndNoiseFilters() {
        val values = IntArray(512) { 2048 + (900 * sin(it / 7.0)).roundToInt() }
        // A beat reported at 300, centred 20 samples back, 18 wide: 272..289 are beat samples.
        val (_, filtered) = runFilterThread(values, mapOf(300 to (20 to 18)), 300)
        // Exactly 300 outputs, for indexes 0 to 299, are expected; the first 256 go through the
        // beat filter as well as the marked beat.
        assertEquals(expectedFiltering(values, 300) { i -> i < 256 || i in 272..289 }, filtered)
    }

    @Test
    fun aLongRunKeepsItsOutputWhenABeatReachesPastTheLastSampleAndDropsDeliveredWindows() {
        val values = IntArray(1024) { 2048 + (900 * sin(it / 7.0)).roundToInt() }
        // Beats (index to offset, width): 510 marks 501..518, past the 512 samples there are then;
        // 800 marks 692..709, back in the window before.
        val beats = mapOf(300 to (20 to 18), 510 to (1 to 18), 700 to (10 to 30), 800 to (100 to 18))
        val (filter, filtered) = runFilterThread(values, beats, 800)
        // Of the 501..518 beat, only 501..511 is expected to go through the beat filter.
        val expected = expectedFiltering(values, 800) { i -> i < 256 || i in 272..289 || i in 501..511 || i in 676..709 }
        assertEquals(expected, filtered)
        // After 1024 samples the buffer holds 512, so windows already delivered are dropped.
        assertEquals(512, filter.samples.size)
    }
}
