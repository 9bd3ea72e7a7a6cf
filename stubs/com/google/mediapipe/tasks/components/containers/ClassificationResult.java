// Stand-in for MediaPipe's ClassificationResult container (tasks-core, Google's Maven only).
package com.google.mediapipe.tasks.components.containers;

import java.util.List;

public final class ClassificationResult {
  private final List<Classifications> classifications;

  public ClassificationResult(List<Classifications> classifications) {
    this.classifications = classifications;
  }

  public List<Classifications> classifications() {
    return classifications;
  }
}
