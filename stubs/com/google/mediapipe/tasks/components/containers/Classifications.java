// Stand-in for MediaPipe's Classifications container (tasks-core, Google's Maven only): one head's categories.
package com.google.mediapipe.tasks.components.containers;

import java.util.List;

public final class Classifications {
  private final List<Category> categories;

  public Classifications(List<Category> categories) {
    this.categories = categories;
  }

  public List<Category> categories() {
    return categories;
  }
}
