// Stand-in for MediaPipe Tasks' TaskResult (tasks-core, Google's Maven only): a result with its timestamp.
package com.google.mediapipe.tasks.core;

public interface TaskResult {
  long timestampMs();
}
