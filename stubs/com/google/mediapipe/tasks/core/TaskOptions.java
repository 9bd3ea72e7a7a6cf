// Stand-in for MediaPipe Tasks' TaskOptions (tasks-core, Google's Maven only): the base of a task's options.
package com.google.mediapipe.tasks.core;

public abstract class TaskOptions {}
