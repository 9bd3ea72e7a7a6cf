// Stand-in for MediaPipe Tasks' Part (tasks-core, Google's Maven only): the base of a prompt part.
package com.google.mediapipe.tasks.core;

public abstract class Part {}
