// Stand-in for MediaPipe's AudioClassifier (tasks-audio, Google's Maven only). The real task runs a TFLite model in
// MediaPipe's native graph (libmediapipe_tasks_audio_jni.so), which cannot be had here: createFromOptions opens the
// model asset and then fails with UnsatisfiedLinkError for the missing graph runtime.
package com.google.mediapipe.tasks.audio.audioclassifier;

import android.content.Context;
import com.google.mediapipe.tasks.audio.core.RunningMode;
import com.google.mediapipe.tasks.components.containers.AudioData;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.NativeLibraries;
import com.google.mediapipe.tasks.core.TaskOptions;
import java.io.IOException;
import java.io.InputStream;

public final class AudioClassifier implements AutoCloseable {
  private AudioClassifier() {}

  public static AudioClassifier createFromOptions(Context context, AudioClassifierOptions options) {
    try (InputStream model = context.getAssets().open(options.baseOptions().modelAssetPath())) {
      model.read();
    } catch (IOException e) {
      throw new IllegalArgumentException("Unable to open the model asset", e);
    }
    NativeLibraries.require("mediapipe_tasks_audio_jni");
    throw new UnsatisfiedLinkError("The MediaPipe audio graph has no entry point here");
  }

  /**
   * This always throws, whereas MediaPipe's classify runs the model on the samples and returns
   * their classification results.
   */
  public AudioClassifierResult classify(AudioData audioData) {
    throw new IllegalStateException("AudioClassifier is not available.");
  }

  @Override
  public void close() {}

  public static final class AudioClassifierOptions extends TaskOptions {
    private final BaseOptions baseOptions;
    private final RunningMode runningMode;

    private AudioClassifierOptions(BaseOptions baseOptions, RunningMode runningMode) {
      this.baseOptions = baseOptions;
      this.runningMode = runningMode;
    }

    public static Builder builder() {
      return new Builder();
    }

    public BaseOptions baseOptions() {
      return baseOptions;
    }

    public RunningMode runningMode() {
      return runningMode;
    }

    public static final class Builder {
      private BaseOptions baseOptions;
      private RunningMode runningMode = RunningMode.AUDIO_CLIPS;

      public Builder setBaseOptions(BaseOptions value) {
        baseOptions = value;
        return this;
      }

      public Builder setRunningMode(RunningMode value) {
        runningMode = value;
        return this;
      }

      public AudioClassifierOptions build() {
        // This throws IllegalArgumentException, while MediaPipe's generated options builder throws
        // IllegalStateException for a missing required property.
        if (baseOptions == null) {
          throw new IllegalArgumentException("Missing required properties: baseOptions");
        }
        return new AudioClassifierOptions(baseOptions, runningMode);
      }
    }
  }
}
