/*
 * Runs a bundled audio-classification model on fixed-size frames of mono 16-bit PCM and turns the
 * category scores into frame scores. The constructor first hashes the model asset with SHA-256 and
 * fails with model_integrity on a mismatch. Only after that check does it build the MediaPipe
 * classifier from NightSoundClassifierOptions. Callers pass exactly SAMPLES samples per call and
 * close the instance to release the classifier.
 */
package com.lormevia.app.lormevia_app.sleep

import android.content.Context
import com.google.mediapipe.tasks.audio.audioclassifier.AudioClassifier
import com.google.mediapipe.tasks.components.containers.AudioData
import java.security.MessageDigest

internal class NightSoundClassifier(context: Context) : AutoCloseable {
  private val classifier = createVerified(context)

  fun classify(pcm: ShortArray): NightSoundFrameScores {
    // Any other frame length throws IllegalArgumentException.
    require(pcm.size == SAMPLES)
    val data = AudioData.create(
      AudioData.AudioDataFormat.builder().setNumOfChannels(1).setSampleRate(RATE.toFloat()).build(),
      pcm.size,
    )
    // Scales signed 16-bit samples into [-1, 1), so -32768 becomes -1.0.
    data.load(FloatArray(pcm.size) { pcm[it] / 32768f })
    val scores = classifier.classify(data).classificationResults()
      .flatMap { it.classifications() }.flatMap { it.categories() }.associate { it.categoryName() to it.score() }
    return NightSoundFrameScores.fromCategories(scores, pcm)
  }

  override fun close() = classifier.close()

  internal companion object {
    const val MODEL = "yamnet-1"
    const val HASH = "4d8b4a53282dc83ef04e3e7dbc4fbc98082e34e44ed798e16c3a0cdd4c584faf"
    const val RATE = 16000
    // At RATE this is 0.975 seconds of audio per frame.
    const val SAMPLES = 15600
    const val HOP = 7680
    const val ALGORITHM = "night-sound-2"

    // Verifies the bundled model's SHA-256 before building the classifier.
    private fun createVerified(context: Context): AudioClassifier {
      fun hash(stream: java.io.InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = ByteArray(8192)
        while (true) {
          val count = stream.read(bytes)
          if (count < 0) break
          digest.update(bytes, 0, count)
        }
        // Lowercase hex with two digits per byte, the same form as HASH.
        return digest.digest().joinToString(separator = "") { b -> "%02x".format(b) }
      }
      check(
        context.assets.open(NightSoundClassifierOptions.ASSET_PATH)
          .use(::hash) == HASH,
      ) { "model_integrity" }
      return AudioClassifier.createFromOptions(
        context,
        NightSoundClassifierOptions.create(),
      )
    }
  }
}
