// Stand-in for MediaPipe's text-to-speech SynthesisOptions (Google's Maven only): the voice and locale of one call.
package com.google.mediapipe.tasks.audio.texttospeech

data class SynthesisOptions(val voiceId: String? = null, val locale: String? = null)
