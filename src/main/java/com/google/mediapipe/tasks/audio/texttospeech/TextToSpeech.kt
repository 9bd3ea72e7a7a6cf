package com.google.mediapipe.tasks.audio.texttospeech

import com.google.mediapipe.tasks.core.BaseOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * On-device text-to-speech, created with `create(options)` and released with `close()`.
 *
 * Threading: blocking calls ([synthesize]) gate against the synth mutex; concurrent calls
 * block on the lock. Streams ([synthesizeStream], [openStream]) are independent of the
 * blocking-synth lock — coroutine cancellation maps to native [MediaPipeTtsJni.nativeStreamCancel]
 * via [invokeOnCompletion].
 *
 * Cancellation: [synthesizeAsync] honors coroutine cancellation by calling [cancel] on
 * cancellation. Synchronous calls invoked inside an active coroutine are not interrupted —
 * cooperative cancellation is provided by the async path only.
 */
class TextToSpeech private constructor(@Volatile private var nativeHandle: Long) : AutoCloseable {

  private val synthLock = Any()

  companion object {
    /** Test-model sentinel. */
    const val SYNTHETIC_TEST_MODEL_PATH = ":synthetic_test_model:"

    internal fun toNativeDelegate(baseOptions: BaseOptions): Int {
      val acceleration =
        com.google.mediapipe.tasks.core.BaseOptionsUtils.convertBaseOptionsToProto(baseOptions)
          .acceleration
      // GPU is checked first. LiteRT maps to 4 only with NPU, and every other case maps to 0.
      return when {
        acceleration.hasGpu() -> 1
        acceleration.hasLitert() -> when {
          acceleration.litert.hasNpu() -> 4
          else -> 0
        }
        else -> 0
      }
    }

    @JvmStatic
    fun create(options: TextToSpeechOptions): TextToSpeech {
      val proto = com.google.mediapipe.tasks.core.BaseOptionsUtils.convertBaseOptionsToProto(options.baseOptions)
      val handle = MediaPipeTtsJni.nativeCreate(
        proto.modelAsset.fileName,
        toNativeDelegate(options.baseOptions),
        options.speakingRate,
        options.targetBucket,
        options.defaultVoiceId,
        options.defaultLocale,
        options.cacheDirectory,
      )
      return TextToSpeech(handle)
    }

    @JvmStatic
    @JvmOverloads
    fun computeWordTimestamps(
      text: String,
      samples: FloatArray,
      sampleRateHz: Int = 24000,
      timeOffsetSec: Float = 0f,
    ): List<WordTimestamp> {
      // Returns an empty list without a native call.
      if (text.isEmpty() || samples.isEmpty() || sampleRateHz <= 0) return emptyList()
      return MediaPipeTtsJni.nativeComputeWordTimestamps(text, samples, sampleRateHz, timeOffsetSec)
    }
  }

  fun listVoices(): List<VoiceInfo> {
    check(nativeHandle != 0L) { "TextToSpeech is closed." }
    return MediaPipeTtsJni.nativeListVoices(nativeHandle).toList()
  }

  /** Synthesize [text] in a single blocking call. Concurrent calls block on the synth lock. */
  @JvmOverloads
  fun synthesize(text: String, options: SynthesisOptions? = null): AudioResult {
    synchronized(synthLock) {
      check(nativeHandle != 0L) { "TextToSpeech is closed." }
      return MediaPipeTtsJni.nativeSynthesize(
        nativeHandle,
        text,
        options?.voiceId,
        options?.locale,
      )
    }
  }

  /** Cold-flow streaming. Cancellation calls [nativeStreamCancel]; the stream handle is always destroyed. */
  @JvmOverloads
  fun synthesizeStream(
    text: String,
    options: SynthesisOptions? = null,
  ): Flow<AudioChunk> = flow {
    // Read the volatile handle once so the check and the native call use the same value.
    val tts = nativeHandle
    check(tts != 0L) { "TextToSpeech is closed." }
    val streamHandle = MediaPipeTtsJni.nativeStartStream(
      tts,
      text,
      options?.voiceId,
      options?.locale,
      true,
    )
    // Cancelling the collecting job also cancels the native stream, which can interrupt a blocked
    // read. The cause is null on normal completion, so that case skips the cancel.
    @OptIn(InternalCoroutinesApi::class)
    val completionHandle = currentCoroutineContext()[Job]?.invokeOnCompletion(onCancelling = true) { cause ->
      if (cause != null) MediaPipeTtsJni.nativeStreamCancel(streamHandle)
    }
    try {
      while (true) {
        currentCoroutineContext().ensureActive()
        // A null chunk marks the end of the stream.
        val chunk = MediaPipeTtsJni.nativeStreamReadNext(streamHandle) ?: break
        emit(chunk)
      }
    } finally {
      // Dispose the handler before destroying the handle, so a late cancellation never touches a
      // destroyed stream. This runs on every exit path, including an exception from emit.
      completionHandle?.dispose()
      MediaPipeTtsJni.nativeStreamCancel(streamHandle)
      MediaPipeTtsJni.nativeStreamDestroy(streamHandle)
    }
  }

  /** Open a real-time streaming session. */
  @JvmOverloads
  fun openStream(
    initialText: String = "",
    options: SynthesisOptions? = null,
    finishInput: Boolean = false,
  ): TtsStream {
    val tts = nativeHandle
    check(tts != 0L) { "TextToSpeech is closed." }
    val streamHandle = MediaPipeTtsJni.nativeStartStream(
      tts,
      initialText,
      options?.voiceId,
      options?.locale,
      finishInput,
    )
    return TtsStream(streamHandle)
  }

  fun openStream(options: SynthesisOptions): TtsStream = openStream("", options, finishInput = false)

  /** Async alias for [synthesize]. Honors coroutine cancellation by calling [cancel]. */
  suspend fun synthesizeAsync(text: String, options: SynthesisOptions? = null): AudioResult =
    withContext(Dispatchers.Default) {
      // The blocking synthesize never checks the coroutine, so a cancelled job forwards to
      // cancel() instead.
      @OptIn(InternalCoroutinesApi::class)
      val cancellation = currentCoroutineContext()[Job]?.invokeOnCompletion(onCancelling = true) { t ->
        if (t != null) this@TextToSpeech.cancel()
      }
      try {
        synthesize(text, options)
      } finally {
        // Disposing here keeps a cancellation that arrives after returning from stopping some
        // other caller's synthesis.
        cancellation?.dispose()
      }
    }

  /** Cancel an in-flight blocking synthesis. */
  fun cancel() {
    val h = nativeHandle
    if (h != 0L) MediaPipeTtsJni.nativeCancel(h)
  }

  /** Release native resources. Idempotent. */
  override fun close() {
    // Cancel before taking the lock so an in-flight synthesize returns sooner and close is not
    // left waiting on it.
    cancel()
    synchronized(synthLock) {
      val h = nativeHandle
      if (h != 0L) {
        // Zero the handle before destroying it, so later calls fail their closed check and a
        // repeated close does nothing.
        nativeHandle = 0L
        MediaPipeTtsJni.nativeDestroy(h)
      }
    }
  }
}
