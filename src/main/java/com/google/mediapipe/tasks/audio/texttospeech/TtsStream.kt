package com.google.mediapipe.tasks.audio.texttospeech

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Bidirectional streaming TTS session.
 *
 * Feed text deltas with [pushText], call [finishInput] when done, then call
 * [readNext] in a loop to receive the synthesized audio.
 */
class TtsStream internal constructor(
  @Volatile private var streamHandle: Long,
) : AutoCloseable {

  private val lock = Any()

  // Native calls hold the read lock; destroy holds the write lock, so it waits for them to return.
  private val handleLock = ReentrantReadWriteLock()

  /** Pushes a streaming text delta to the synthesis pipeline. */
  fun pushText(textDelta: String) = handleLock.read {
    // The volatile field is read once, so the check and the native call use the same handle.
    val h = streamHandle
    check(h != 0L) { "TtsStream is closed." }
    MediaPipeTtsJni.nativeStreamPushText(h, textDelta)
  }

  /** Signals that no more text deltas will be sent. */
  fun finishInput() = handleLock.read {
    val h = streamHandle
    check(h != 0L) { "TtsStream is closed." }
    MediaPipeTtsJni.nativeStreamFinishInput(h)
  }

  /** Reads the next PCM chunk from the stream. */
  fun readNext(): AudioChunk? = handleLock.read {
    val h = streamHandle
    check(h != 0L) { "TtsStream is closed." }
    MediaPipeTtsJni.nativeStreamReadNext(h)
  }

  /** Requests cancellation of the stream; does nothing once it is closed. */
  fun cancel() = handleLock.read {
    val h = streamHandle
    if (h != 0L) MediaPipeTtsJni.nativeStreamCancel(h)
  }

  override fun close() {
    cancel()
    handleLock.write {
      // The lock makes the check-and-clear atomic, so concurrent close calls destroy the handle at
      // most once.
      synchronized(lock) {
        val h = streamHandle
        if (h != 0L) {
          // Cleared before destroying, so later calls fail their closed check instead of using the
          // freed handle.
          streamHandle = 0L
          MediaPipeTtsJni.nativeStreamDestroy(h)
        }
      }
    }
  }
}
