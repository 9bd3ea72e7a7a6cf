// Stand-in for MediaPipe's AudioClassifierResult (tasks-audio, Google's Maven only): the classification results of
// one classify call.
package com.google.mediapipe.tasks.audio.audioclassifier;

import com.google.mediapipe.tasks.components.containers.ClassificationResult;
import com.google.mediapipe.tasks.core.TaskResult;
import java.util.List;

public final class AudioClassifierResult implements TaskResult {
  private final List<ClassificationResult> classificationResults;
  private final long timestampMs;

  /**
   * The stub has a public constructor, whereas MediaPipe's class is abstract and built by the
   * library itself.
   */
  public AudioClassifierResult(List<ClassificationResult> classificationResults, long timestampMs) {
    this.classificationResults = classificationResults;
    this.timestampMs = timestampMs;
  }

  public List<ClassificationResult> classificationResults() {
    return classificationResults;
  }

  @Override
  public long timestampMs() {
    return timestampMs;
  }
}
