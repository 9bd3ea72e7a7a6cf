package com.google.mediapipe.tasks.audio.core;

/** The running modes of an audio task. */
public enum RunningMode {
  /**
   * Reordering these constants changes their ordinal() values and compareTo order.
   */
  AUDIO_CLIPS,
  AUDIO_STREAM
}
