/*
 * Builds the MediaPipe audio-classifier options from the same asset path that NightSoundClassifier
 * hashes, in clip mode so each classify call takes a whole buffer.
 */
package com.lormevia.app.lormevia_app.sleep

import com.google.mediapipe.tasks.audio.audioclassifier.AudioClassifier
import com.google.mediapipe.tasks.audio.core.RunningMode
import com.google.mediapipe.tasks.core.BaseOptions

object NightSoundClassifierOptions {
  const val ASSET_PATH = "sleep_sound/yamnet-1.tflite"

  fun create(): AudioClassifier.AudioClassifierOptions =
    AudioClassifier.AudioClassifierOptions.builder()
    .setBaseOptions(BaseOptions.builder().setModelAssetPath(ASSET_PATH).build())
    .setRunningMode(RunningMode.AUDIO_CLIPS).build()
}
