/*
 * Reduces up to ten seconds of little-endian 16-bit mono PCM at 16 kHz to a duration in
 * milliseconds and at most 40 peak amplitudes, each scaled to [0, 1].
 */
package com.lormevia.app.lormevia_app.sleep

import kotlin.math.abs

data class NightSoundClipPreview(
  val durationMs: Long,
  val waveform: List<Double>,
) {
  companion object {
    const val VERSION = 1
    private const val RATE = 16_000
    private const val BINS = 40

    fun fromPcm(pcm: ByteArray): NightSoundClipPreview {
      require(pcm.isNotEmpty() && pcm.size % 2 == 0 && pcm.size <= RATE * 10 * 2)
      val sampleCount = pcm.size / 2
      val peaks = IntArray(minOf(BINS, sampleCount))
      repeat(sampleCount) { index ->
        val sample = ((pcm[index * 2].toInt() and 0xff) or (pcm[index * 2 + 1].toInt() shl 8)).toShort()
        // With 100 samples and 40 bins, index 99 lands in bin 39.
        val bucket = index * peaks.size / sampleCount
        peaks[bucket] = maxOf(peaks[bucket], abs(sample.toInt()))
      }
      return NightSoundClipPreview(sampleCount * 1_000L / RATE, peaks.indices.map { peaks[it] / 32768.0 })
    }
  }
}
