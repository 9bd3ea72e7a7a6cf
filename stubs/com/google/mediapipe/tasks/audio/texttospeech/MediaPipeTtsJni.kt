// Stand-in for MediaPipe's text-to-speech JNI bridge (its native library ships only in a Google-Maven AAR for Android).
// It declares the native entry points TextToSpeech and TtsStream call; the library cannot be had here, so loading is
// only logged (NativeLibraries) and each call throws UnsatisfiedLinkError, as on a device without the library.
package com.google.mediapipe.tasks.audio.texttospeech

import com.google.mediapipe.tasks.core.NativeLibraries

internal object MediaPipeTtsJni {
  init {
    NativeLibraries.load("mediapipe_tts_jni")
  }

  @JvmStatic external fun nativeCreate(
    modelPath: String,
    delegate: Int,
    speakingRate: Float,
    targetBucket: Int,
    defaultVoiceId: String?,
    defaultLocale: String?,
    cacheDirectory: String,
  ): Long

  @JvmStatic external fun nativeComputeWordTimestamps(
    text: String,
    samples: FloatArray,
    sampleRateHz: Int,
    timeOffsetSec: Float,
  ): List<WordTimestamp>

  @JvmStatic external fun nativeListVoices(handle: Long): Array<VoiceInfo>

  @JvmStatic external fun nativeSynthesize(handle: Long, text: String, voiceId: String?, locale: String?): AudioResult

  @JvmStatic external fun nativeStartStream(
    handle: Long,
    text: String,
    voiceId: String?,
    locale: String?,
    finishInput: Boolean,
  ): Long

  @JvmStatic external fun nativeStreamReadNext(streamHandle: Long): AudioChunk?

  @JvmStatic external fun nativeStreamPushText(streamHandle: Long, textDelta: String)

  @JvmStatic external fun nativeStreamFinishInput(streamHandle: Long)

  @JvmStatic external fun nativeStreamCancel(streamHandle: Long)

  @JvmStatic external fun nativeStreamDestroy(streamHandle: Long)

  @JvmStatic external fun nativeCancel(handle: Long)

  @JvmStatic external fun nativeDestroy(handle: Long)
}
