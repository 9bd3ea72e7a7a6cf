/*
 * Holds an immutable set of transcriber options, plus a builder that collects them. The builder
 * keeps required values in nullable fields and optional ones as Optional. autoBuild checks that
 * every required value was set before calling the private constructor, which is the only way to
 * create an instance. AudioTranscriberOptions.Builder.build wraps autoBuild and adds the
 * sample-rate range check, so autoBuild alone accepts any integer rate.
 */
package com.google.mediapipe.tasks.audio.audiotranscriber;

import com.google.mediapipe.tasks.audio.audiotranscriber.AudioTranscriber.AudioTranscriberOptions;
import com.google.mediapipe.tasks.audio.audiotranscriber.AudioTranscriber.ModelArchitecture;
import com.google.mediapipe.tasks.core.BaseOptions;

import java.util.Optional;

final class AutoValue_AudioTranscriber_AudioTranscriberOptions extends AudioTranscriberOptions {

  private final BaseOptions baseOptions;

  private final int sampleRateHz;

  private final boolean enableInterimResults;

  private final ModelArchitecture modelArchitecture;

  private final Optional<String> prompt;

  private final Optional<String> cacheDir;

  /**
   * Private, so only autoBuild creates instances, after checking that baseOptions and
   * modelArchitecture are non-null; prompt and cacheDir arrive as Optional and are never null.
   */
  private AutoValue_AudioTranscriber_AudioTranscriberOptions(
      BaseOptions baseOptions,
      int sampleRateHz,
      boolean enableInterimResults,
      ModelArchitecture modelArchitecture,
      Optional<String> prompt,
      Optional<String> cacheDir) {
    this.baseOptions = baseOptions;
    this.sampleRateHz = sampleRateHz;
    this.enableInterimResults = enableInterimResults;
    this.modelArchitecture = modelArchitecture;
    this.prompt = prompt;
    this.cacheDir = cacheDir;
  }

  @Override
  public BaseOptions baseOptions() {
    return baseOptions;
  }

  @Override
  public int sampleRateHz() {
    return sampleRateHz;
  }

  @Override
  public boolean enableInterimResults() {
    return enableInterimResults;
  }

  @Override
  public ModelArchitecture modelArchitecture() {
    return modelArchitecture;
  }

  @Override
  public Optional<String> prompt() {
    return prompt;
  }

  @Override
  public Optional<String> cacheDir() {
    return cacheDir;
  }

  @Override
  public String toString() {
    return "AudioTranscriberOptions{"
        + "baseOptions=" + baseOptions + ", "
        + "sampleRateHz=" + sampleRateHz + ", "
        + "enableInterimResults=" + enableInterimResults + ", "
        + "modelArchitecture=" + modelArchitecture + ", "
        + "prompt=" + prompt + ", "
        + "cacheDir=" + cacheDir
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AudioTranscriberOptions and compares it field by field through its accessors,
    // including the two Optionals.
    if (o instanceof AudioTranscriberOptions) {
      AudioTranscriberOptions that = (AudioTranscriberOptions) o;
      return this.baseOptions.equals(that.baseOptions())
          && this.sampleRateHz == that.sampleRateHz()
          && this.enableInterimResults == that.enableInterimResults()
          && this.modelArchitecture.equals(that.modelArchitecture())
          && this.prompt.equals(that.prompt())
          && this.cacheDir.equals(that.cacheDir());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes in the six fields in declaration order, multiplying by 1000003 before XORing each one;
    // the int sample rate is used as is, and the boolean maps to 1231 or 1237.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= baseOptions.hashCode();
    h$ *= 1000003;
    h$ ^= sampleRateHz;
    h$ *= 1000003;
    h$ ^= enableInterimResults ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= modelArchitecture.hashCode();
    h$ *= 1000003;
    h$ ^= prompt.hashCode();
    h$ *= 1000003;
    h$ ^= cacheDir.hashCode();
    return h$;
  }

  static final class Builder extends AudioTranscriberOptions.Builder {
    /**
     * Boxed Integer and Boolean fields let autoBuild tell an unset value (null) from a set one
     * such as 0 or false.
     */
    private BaseOptions baseOptions;
    private Integer sampleRateHz;
    private Boolean enableInterimResults;
    private ModelArchitecture modelArchitecture;
    /**
     * Prompt and cache directory start empty, so they are the only properties autoBuild never
     * reports as missing.
     */
    private Optional<String> prompt = Optional.empty();
    private Optional<String> cacheDir = Optional.empty();
    Builder() {
    }
    @Override
    public AudioTranscriberOptions.Builder setBaseOptions(BaseOptions baseOptions) {
      if (baseOptions == null) {
        throw new NullPointerException("Null baseOptions");
      }
      this.baseOptions = baseOptions;
      return this;
    }
    @Override
    public AudioTranscriberOptions.Builder setSampleRateHz(int sampleRateHz) {
      this.sampleRateHz = sampleRateHz;
      return this;
    }
    @Override
    public AudioTranscriberOptions.Builder setEnableInterimResults(boolean enableInterimResults) {
      this.enableInterimResults = enableInterimResults;
      return this;
    }
    @Override
    public AudioTranscriberOptions.Builder setModelArchitecture(ModelArchitecture modelArchitecture) {
      if (modelArchitecture == null) {
        throw new NullPointerException("Null modelArchitecture");
      }
      this.modelArchitecture = modelArchitecture;
      return this;
    }
    @Override
    public AudioTranscriberOptions.Builder setPrompt(String prompt) {
      // Optional.of throws NullPointerException on null, so a null prompt is refused rather than
      // treated as absent; setCacheDir behaves the same way.
      this.prompt = Optional.of(prompt);
      return this;
    }
    @Override
    public AudioTranscriberOptions.Builder setCacheDir(String cacheDir) {
      this.cacheDir = Optional.of(cacheDir);
      return this;
    }
    @Override
    AudioTranscriberOptions autoBuild() {
      // Collects every unset required property before throwing, so one message names them all. For
      // example, "Missing required properties: baseOptions sampleRateHz" is thrown when both are
      // unset. Through AudioTranscriberOptions.builder() only baseOptions can be missing, since
      // the other three are preset.
      String missing = "";
      if (baseOptions == null) {
        missing += " baseOptions";
      }
      if (sampleRateHz == null) {
        missing += " sampleRateHz";
      }
      if (enableInterimResults == null) {
        missing += " enableInterimResults";
      }
      if (modelArchitecture == null) {
        missing += " modelArchitecture";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AudioTranscriber_AudioTranscriberOptions(
          this.baseOptions,
          this.sampleRateHz,
          this.enableInterimResults,
          this.modelArchitecture,
          this.prompt,
          this.cacheDir);
    }
  }

}
