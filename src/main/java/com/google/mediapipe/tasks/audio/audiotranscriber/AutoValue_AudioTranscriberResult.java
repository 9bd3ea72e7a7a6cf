/*
 * Stores the segments and timestamp of a result and gives it value semantics: it equals any
 * AudioTranscriberResult with equal segments and timestamp.
 */
package com.google.mediapipe.tasks.audio.audiotranscriber;

import java.util.List;

final class AutoValue_AudioTranscriberResult extends AudioTranscriberResult {

  private final List<AudioTranscriberResult.Segment> segments;

  private final long timestampMs;

  AutoValue_AudioTranscriberResult(
      List<AudioTranscriberResult.Segment> segments,
      long timestampMs) {
    // Null segments are rejected; the list is kept as given, and AudioTranscriberResult.create is
    // where it gets copied.
    if (segments == null) {
      throw new NullPointerException("Null segments");
    }
    this.segments = segments;
    this.timestampMs = timestampMs;
  }

  @Override
  public List<AudioTranscriberResult.Segment> segments() {
    return segments;
  }

  @Override
  public long timestampMs() {
    return timestampMs;
  }

  @Override
  public String toString() {
    return "AudioTranscriberResult{"
        + "segments=" + segments + ", "
        + "timestampMs=" + timestampMs
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AudioTranscriberResult) {
      AudioTranscriberResult that = (AudioTranscriberResult) o;
      return this.segments.equals(that.segments())
          && this.timestampMs == that.timestampMs();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= segments.hashCode();
    h$ *= 1000003;
    // Folds the long into an int by XORing its high half into its low half: 2^32 + 5 gives 1 ^
    // (2^32 + 5) = 2^32 + 4, which truncates to 4.
    h$ ^= (int) ((timestampMs >>> 32) ^ timestampMs);
    return h$;
  }

}
