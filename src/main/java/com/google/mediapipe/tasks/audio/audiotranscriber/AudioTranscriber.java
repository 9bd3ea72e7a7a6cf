/*
 * Wraps a native speech-to-text engine in a Java object. createFromOptions turns the options into
 * arguments for nativeCreateAudioTranscriber and keeps the returned handle, and each later call
 * passes that handle back to the native side. Callers feed float sample arrays through transcribe,
 * may end the stream with finishStream, and release the engine with close. After close, every
 * public instance method except close throws IllegalStateException. Options come from the nested
 * builder, which fills in defaults and rejects a non-positive sample rate.
 */
package com.google.mediapipe.tasks.audio.audiotranscriber;

import android.content.Context;

import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.BaseOptionsUtils;
import com.google.mediapipe.tasks.core.TaskOptions;

import java.util.Optional;

public final class AudioTranscriber implements AutoCloseable {

  /**
   * Delegate codes handed to the native create call; toNativeDelegate picks one of them from the
   * acceleration settings.
   */
  private static final int DELEGATE_CPU = 0;
  private static final int DELEGATE_GPU = 1;
  private static final int DELEGATE_LITERT_NPU = 4;

  /**
   * Default applied by AudioTranscriberOptions.builder(), so an instance made by createFromFile
   * runs at 16000 Hz.
   */
  private static final int DEFAULT_SAMPLE_RATE_HZ = 16000;

  /**
   * Set once by close and checked by checkNotClosed; nativeHandle is kept after close, so this
   * flag is what stops the released handle from being reused.
   */
  private boolean isClosed = false;
  private final long nativeHandle;

  static {
    // A failed library load is only reported on standard error, so the class still loads and the
    // failure shows up on the first native call as UnsatisfiedLinkError.
    try {
      System.loadLibrary("mediapipe_tasks_audio_jni");
    } catch (UnsatisfiedLinkError e) {
      System.err.println("Failed to load mediapipe_tasks_audio_jni: " + e.getMessage());
    }
  }

  private AudioTranscriber(long nativeHandle) {
    this.nativeHandle = nativeHandle;
  }

  /**
   * Builds options that hold just the model path; sample rate, interim results and architecture
   * take the builder defaults.
   */
  public static AudioTranscriber createFromFile(Context context, String modelPath) {
    BaseOptions baseOptions = BaseOptions.builder()
        .setModelAssetPath(modelPath)
        .build();
    return createFromOptions(
        context, AudioTranscriberOptions.builder().setBaseOptions(baseOptions).build());
  }

  public static AudioTranscriber createFromOptions(
      Context context, AudioTranscriberOptions options) {
    com.google.mediapipe.tasks.core.proto.BaseOptionsProto.BaseOptions baseOptionsProto =
        BaseOptionsUtils.convertBaseOptionsToProto(options.baseOptions());

    // In-memory model buffers are not supported; only a path or a file descriptor is.
    if (baseOptionsProto.getModelAsset().hasFileContent()
        || baseOptionsProto.getModelAsset().hasFilePointerMeta()) {
      throw new IllegalArgumentException(
          "AudioTranscriber does not support in-memory model buffers; provide a model path or "
              + "file descriptor instead.");
    }

    // An empty file name becomes null so the native side gets no path rather than an empty one;
    // modelFd stays -1 when no descriptor was given.
    String modelPath =
        baseOptionsProto.getModelAsset().getFileName().isEmpty()
            ? null
            : baseOptionsProto.getModelAsset().getFileName();
    int modelFd = -1;
    if (baseOptionsProto.getModelAsset().hasFileDescriptorMeta()) {
      modelFd = baseOptionsProto.getModelAsset().getFileDescriptorMeta().getFd();
    }

    int delegate = toNativeDelegate(baseOptionsProto);
    String appId = BaseOptionsUtils.getAppId(context);
    String appVersion = BaseOptionsUtils.getAppVersion(context);

    // A prompt or cache directory that is absent is passed to the native side as null.
    long handle =
        nativeCreateAudioTranscriber(
            modelPath,
            modelFd,
            options.sampleRateHz(),
            options.enableInterimResults(),
            delegate,
            options.modelArchitecture().value(),
            options.prompt().orElse(null),
            options.cacheDir().orElse(null),
            appId,
            appVersion);
    return new AudioTranscriber(handle);
  }

  /**
   * Same as transcribe(samples, false), which leaves the stream open for more chunks.
   */
  public AudioTranscriberResult transcribe(float[] audioSamples) {
    return transcribe(audioSamples, /* endOfStream= */ false);
  }

  public AudioTranscriberResult transcribe(float[] audioSamples, boolean endOfStream) {
    // The closed check runs first, so a closed instance given null throws IllegalStateException,
    // not IllegalArgumentException.
    checkNotClosed();
    if (audioSamples == null) {
      throw new IllegalArgumentException("audioSamples must not be null.");
    }
    return nativeTranscribe(nativeHandle, audioSamples, endOfStream);
  }

  public AudioTranscriberResult finishStream() {
    checkNotClosed();
    return nativeFinishStream(nativeHandle);
  }

  public void prewarm() {
    checkNotClosed();
    nativePrewarm(nativeHandle);
  }

  @Override
  public void close() {
    // A second call to close returns here, so the native handle is released at most once.
    if (isClosed) {
      return;
    }
    isClosed = true;
    nativeCloseAudioTranscriber(nativeHandle);
  }

  private void checkNotClosed() {
    if (isClosed) {
      throw new IllegalStateException("AudioTranscriber has already been closed.");
    }
  }

  /**
   * Maps acceleration settings to a delegate code in a fixed order: a top-level GPU setting wins,
   * then LiteRT NPU, then LiteRT GPU. Anything else, including LiteRT with neither set, falls back
   * to CPU. For example, LiteRT with both NPU and GPU set yields DELEGATE_LITERT_NPU.
   */
  private static int toNativeDelegate(
      com.google.mediapipe.tasks.core.proto.BaseOptionsProto.BaseOptions proto) {
    if (proto.getAcceleration().hasGpu()) {
      return DELEGATE_GPU;
    }
    if (proto.getAcceleration().hasLitert()) {
      if (proto.getAcceleration().getLitert().hasNpu()) {
        return DELEGATE_LITERT_NPU;
      }
      if (proto.getAcceleration().getLitert().hasGpu()) {
        return DELEGATE_GPU;
      }
    }
    return DELEGATE_CPU;
  }

  private static native long nativeCreateAudioTranscriber(
      String modelPath,
      int modelFd,
      int sampleRateHz,
      boolean enableInterimResults,
      int delegate,
      int modelArchitecture,
      String prompt,
      String cacheDir,
      String appId,
      String appVersion);

  private static native AudioTranscriberResult nativeTranscribe(
      long handle, float[] audioSamples, boolean endOfStream);

  private static native AudioTranscriberResult nativeFinishStream(long handle);

  private static native void nativePrewarm(long handle);

  private static native void nativeCloseAudioTranscriber(long handle);

  public enum ModelArchitecture {
    AUTO(0),
    OMNI(1);

    private final int value;

    ModelArchitecture(int value) {
      this.value = value;
    }

    /**
     * Integer code passed as modelArchitecture to the native create call.
     */
    int value() {
      return value;
    }
  }

  public abstract static class AudioTranscriberOptions extends TaskOptions {

    public abstract BaseOptions baseOptions();

    public abstract int sampleRateHz();

    public abstract boolean enableInterimResults();

    public abstract ModelArchitecture modelArchitecture();

    public abstract Optional<String> prompt();

    public abstract Optional<String> cacheDir();

    /**
     * Presets sample rate, interim results and architecture, which leaves baseOptions as the one
     * property a caller must set before build.
     */
    public static Builder builder() {
      return new AutoValue_AudioTranscriber_AudioTranscriberOptions.Builder()
          .setSampleRateHz(DEFAULT_SAMPLE_RATE_HZ)
          .setEnableInterimResults(false)
          .setModelArchitecture(ModelArchitecture.AUTO);
    }

    public abstract static class Builder {

      public abstract Builder setBaseOptions(BaseOptions value);

      public abstract Builder setSampleRateHz(int value);

      public abstract Builder setEnableInterimResults(boolean value);

      public abstract Builder setModelArchitecture(ModelArchitecture value);

      public abstract Builder setPrompt(String value);

      public abstract Builder setCacheDir(String value);

      abstract AudioTranscriberOptions autoBuild();

      /**
       * Runs the required-property check in autoBuild first and then rejects a sample rate of zero
       * or below; for example, setSampleRateHz(0) fails here with IllegalArgumentException.
       */
      public final AudioTranscriberOptions build() {
        AudioTranscriberOptions options = autoBuild();
        if (options.sampleRateHz() <= 0) {
          throw new IllegalArgumentException(
              "sampleRateHz must be positive, got: " + options.sampleRateHz());
        }
        return options;
      }
    }
  }
}
