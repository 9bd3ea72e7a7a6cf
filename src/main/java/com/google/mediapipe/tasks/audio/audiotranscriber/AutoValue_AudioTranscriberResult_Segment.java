/*
 * Stores one segment's text, finality flag and start and end timestamps. Segments are compared and
 * hashed by all four fields, so any Segment with the same values counts as equal.
 */
package com.google.mediapipe.tasks.audio.audiotranscriber;

import com.google.mediapipe.tasks.audio.audiotranscriber.AudioTranscriberResult.Segment;

final class AutoValue_AudioTranscriberResult_Segment extends Segment {

  private final String transcript;

  private final boolean isFinal;

  private final long fromTimestampMs;

  private final long toTimestampMs;

  AutoValue_AudioTranscriberResult_Segment(
      String transcript,
      boolean isFinal,
      long fromTimestampMs,
      long toTimestampMs) {
    // A non-null transcript is required here, which lets getText call isEmpty and charAt on it
    // without a null check.
    if (transcript == null) {
      throw new NullPointerException("Null transcript");
    }
    this.transcript = transcript;
    this.isFinal = isFinal;
    this.fromTimestampMs = fromTimestampMs;
    this.toTimestampMs = toTimestampMs;
  }

  @Override
  public String transcript() {
    return transcript;
  }

  @Override
  public boolean isFinal() {
    return isFinal;
  }

  @Override
  public long fromTimestampMs() {
    return fromTimestampMs;
  }

  @Override
  public long toTimestampMs() {
    return toTimestampMs;
  }

  @Override
  public String toString() {
    return "Segment{"
        + "transcript=" + transcript + ", "
        + "isFinal=" + isFinal + ", "
        + "fromTimestampMs=" + fromTimestampMs + ", "
        + "toTimestampMs=" + toTimestampMs
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Segment) {
      Segment that = (Segment) o;
      return this.transcript.equals(that.transcript())
          && this.isFinal == that.isFinal()
          && this.fromTimestampMs == that.fromTimestampMs()
          && this.toTimestampMs == that.toTimestampMs();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying the running hash by 1000003 and XORing in the field's
    // hash, so field order affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= transcript.hashCode();
    h$ *= 1000003;
    // Booleans hash to 1231 or 1237, the same values Boolean.hashCode uses.
    h$ ^= isFinal ? 1231 : 1237;
    h$ *= 1000003;
    // Long timestamps fold their high 32 bits into the low 32 before the cast, so the upper bits
    // still affect the hash.
    h$ ^= (int) ((fromTimestampMs >>> 32) ^ fromTimestampMs);
    h$ *= 1000003;
    h$ ^= (int) ((toTimestampMs >>> 32) ^ toTimestampMs);
    return h$;
  }

}
