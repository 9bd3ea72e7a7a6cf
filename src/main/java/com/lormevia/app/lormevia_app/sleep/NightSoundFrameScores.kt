/*
 * Reduces one frame's label-score map and its 16-bit PCM samples to a few numbers. These are the
 * snore score, the strongest speech and music scores, the strongest score among labels outside the
 * compatible set, and the signal's RMS and clipped fraction. The usable and speechOrMusic
 * properties then gate whether the detector trusts the frame.
 */
package com.lormevia.app.lormevia_app.sleep

import kotlin.math.abs
import kotlin.math.sqrt

// Aggregated classifier scores and signal levels for one audio frame.
internal data class NightSoundFrameScores(
  val snore: Float,
  val speech: Float,
  val music: Float,
  val competing: Float,
  val rms: Double,
  val clippedFraction: Double
) {
  companion object {
    val speechLabels = setOf(
      "Speech",
      "Male speech, man speaking",
      "Female speech, woman speaking",
      "Child speech, kid speaking",
      "Conversation",
      "Narration, monologue",
      "Whispering"
    )
    val compatibleLabels = setOf(
      "Snoring",
      "Breathing",
      "Respiratory sounds",
      "Inside, small room",
      "Inside, large room or hall",
      "Inside, public space"
    )

    /**
     * RMS is the standard deviation of samples scaled to -1..1, so a constant offset adds nothing.
     * Empty pcm divides by zero, giving NaN rms and clippedFraction, so usable is false.
     */
    fun fromCategories(scores: Map<String, Float>, pcm: ShortArray): NightSoundFrameScores {
      var sum = 0.0
      var square = 0.0
      var clipped = 0
      for (sample in pcm) {
        val value = sample / 32768.0
        sum += value
        square += value * value
        if (abs(value) >= 0.98) clipped += 1
      }
      val mean = sum / pcm.size
      return NightSoundFrameScores(
        snore = scores["Snoring"] ?: 0f,
        speech = speechLabels.maxOf { scores[it] ?: 0f },
        music = scores["Music"] ?: 0f,
        competing = scores.filterKeys { it !in compatibleLabels }.values.maxOrNull() ?: 0f,
        rms = sqrt((square / pcm.size - mean * mean).coerceAtLeast(0.0)),
        clippedFraction = clipped.toDouble() / pcm.size
      )
    }
  }

  /**
   * Requires every score in 0..1, rms of at least 0.001 so near-silence is rejected, and at most
   * 1% clipped samples; 16 clipped out of 1,000 (1.6%) fails.
   */
  val usable: Boolean
    get() = listOf(snore, speech, music, competing).all { it.isFinite() && it in 0f..1f } &&
      rms.isFinite() &&
      rms >= 0.001 &&
      clippedFraction.isFinite() &&
      clippedFraction in 0.0..0.01

  val speechOrMusic: Boolean
    get() = speech >= 0.3f ||
      music >= 0.3f
}
