// Stand-in for the native side of MediaPipe Tasks (libmediapipe_tasks_audio_jni.so, libmediapipe_tts_jni.so, shipped
// only inside Google-Maven AARs for Android): loads a task library if one is on the library path, else logs it.
// None can be had on this JVM, so the tasks built on them fail with UnsatisfiedLinkError, as on a device without them.
package com.google.mediapipe.tasks.core;

import java.util.HashMap;
import java.util.Map;

public final class NativeLibraries {
  private static final Map<String, Boolean> loaded = new HashMap<>();

  private NativeLibraries() {}

  public static synchronized boolean load(String name) {
    return loaded.computeIfAbsent(name, library -> {
      try {
        System.loadLibrary(library);
        return true;
      } catch (UnsatisfiedLinkError e) {
        System.err.println("Failed to load " + library + ": " + e.getMessage());
        return false;
      }
    });
  }

  /** Throws UnsatisfiedLinkError unless the task's library loaded. */
  public static void require(String name) {
    if (!load(name)) {
      throw new UnsatisfiedLinkError("lib" + name + ".so is not available");
    }
  }
}
