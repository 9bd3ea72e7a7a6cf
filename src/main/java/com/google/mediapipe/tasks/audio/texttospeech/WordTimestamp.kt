package com.google.mediapipe.tasks.audio.texttospeech

/**
 * Word-level alignment information.
 *
 * @param word Plain-text word extracted from input text.
 * @param startChar Start character offset in input text.
 * @param endChar End character offset in input text.
 * @param startSec Word start time in seconds.
 * @param endSec Word end time in seconds.
 */
data class WordTimestamp(
  val word: String,
  val startChar: Int,
  val endChar: Int,
  val startSec: Float,
  val endSec: Float,
)
