// Stand-in for MediaPipe's text-to-speech AudioChunk (Google's Maven only): one streamed piece of the native
// synthesizer's output; only the native side, which cannot be had, creates it, so nothing reads a member of it.
package com.google.mediapipe.tasks.audio.texttospeech

class AudioChunk
