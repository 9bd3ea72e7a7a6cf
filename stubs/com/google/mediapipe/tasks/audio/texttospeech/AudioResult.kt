// Stand-in for MediaPipe's text-to-speech AudioResult (Google's Maven only): the native synthesizer's whole-text
// output; only the native side, which cannot be had, creates it, so nothing reads a member of it.
package com.google.mediapipe.tasks.audio.texttospeech

class AudioResult
