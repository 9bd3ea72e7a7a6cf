/*
 * Settings that TextToSpeech.create reads once, passing each field to the native engine when it
 * builds the instance.
 */
package com.google.mediapipe.tasks.audio.texttospeech

import com.google.mediapipe.tasks.core.BaseOptions

/**
 * Only baseOptions is required; its acceleration settings choose the native delegate, and the
 * other fields keep their defaults when omitted.
 */
data class TextToSpeechOptions(
  val baseOptions: BaseOptions,
  val defaultVoiceId: String? = null,
  val defaultLocale: String? = null,
  val speakingRate: Float = 1.0f,
  val targetBucket: Int = 0,
  val cacheDirectory: String = "",
)
