package com.google.mediapipe.tasks.audio.texttospeech

/**
 * Metadata for a single TTS voice.
 *
 * @param voiceId Identifier of the voice.
 * @param displayName Human-readable name of the voice.
 * @param locale Locale tag of the voice.
 * @param sampleRateHz Output sample rate produced by this voice (Hz).
 * @param isDownloaded Whether the voice is downloaded.
 */
data class VoiceInfo(
  val voiceId: String,
  val displayName: String,
  val locale: String,
  val sampleRateHz: Int,
  val isDownloaded: Boolean,
)
