/*
 * Holds a transcription result as a list of timed segments plus a timestamp, and joins the segment
 * texts into one string on demand.
 */
package com.google.mediapipe.tasks.audio.audiotranscriber;

import com.google.mediapipe.tasks.core.TaskResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AudioTranscriberResult implements TaskResult {

  public abstract List<Segment> segments();

  @Override
  public abstract long timestampMs();

  public abstract static class Segment {
    public abstract String transcript();
    public abstract boolean isFinal();
    public abstract long fromTimestampMs();
    public abstract long toTimestampMs();

    public static Segment create(String transcript, boolean isFinal,
        long fromTimestampMs, long toTimestampMs) {
      return new AutoValue_AudioTranscriberResult_Segment(
          transcript, isFinal, fromTimestampMs, toTimestampMs);
    }
  }

  /**
   * Skips empty transcripts and inserts a single space only when neither the text so far nor the
   * next transcript has whitespace at the join. ["Hello", "", "world"] gives "Hello world", and
   * ["Hello ", "world"] also gives "Hello world" with one space.
   */
  public String getText() {
    StringBuilder builder = new StringBuilder();
    for (Segment segment : segments()) {
      String transcript = segment.transcript();
      if (transcript.isEmpty()) {
        continue;
      }
      if (builder.length() > 0 && !Character.isWhitespace(builder.charAt(builder.length() - 1))
          && !Character.isWhitespace(transcript.charAt(0))) {
        builder.append(' ');
      }
      builder.append(transcript);
    }
    return builder.toString();
  }

  /**
   * Copies the list into an unmodifiable one, so later changes to the caller's list don't show in
   * the result.
   */
  public static AudioTranscriberResult create(List<Segment> segments, long timestampMs) {
    return new AutoValue_AudioTranscriberResult(
        Collections.unmodifiableList(new ArrayList<>(segments)), timestampMs);
  }
}
