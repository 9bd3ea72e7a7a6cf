// Stand-in for MediaPipe's AudioData container (tasks-core, Google's Maven only): a fixed-size float sample buffer
// with its format; load() appends samples and keeps the newest ones when it is full.
package com.google.mediapipe.tasks.components.containers;

public final class AudioData {
  private final AudioDataFormat format;
  private final float[] buffer;

  private AudioData(AudioDataFormat format, int sampleCounts) {
    this.format = format;
    this.buffer = new float[sampleCounts * format.getNumOfChannels()];
  }

  public static AudioData create(AudioDataFormat format, int sampleCounts) {
    return new AudioData(format, sampleCounts);
  }

  public void load(float[] srcData) {
    if (srcData.length % format.getNumOfChannels() != 0) {
      throw new IllegalArgumentException("The sample count must be a multiple of the channel count.");
    }
    int count = Math.min(srcData.length, buffer.length);
    int keep = buffer.length - count;
    System.arraycopy(buffer, count, buffer, 0, keep);
    System.arraycopy(srcData, srcData.length - count, buffer, keep, count);
  }

  public AudioDataFormat getFormat() {
    return format;
  }

  public float[] getBuffer() {
    return buffer.clone();
  }

  public static final class AudioDataFormat {
    private final int numOfChannels;
    private final float sampleRate;

    private AudioDataFormat(int numOfChannels, float sampleRate) {
      this.numOfChannels = numOfChannels;
      this.sampleRate = sampleRate;
    }

    public static Builder builder() {
      return new Builder();
    }

    public int getNumOfChannels() {
      return numOfChannels;
    }

    public float getSampleRate() {
      return sampleRate;
    }

    public static final class Builder {
      private int numOfChannels = 1;
      private float sampleRate;

      public Builder setNumOfChannels(int value) {
        if (value <= 0) throw new IllegalArgumentException("Number of channels must be positive.");
        numOfChannels = value;
        return this;
      }

      public Builder setSampleRate(float value) {
        if (value <= 0) throw new IllegalArgumentException("Sample rate must be positive.");
        sampleRate = value;
        return this;
      }

      /**
       * A sample rate that was never set stays 0 here, while MediaPipe's build rejects a format
       * without a positive sample rate.
       */
      public AudioDataFormat build() {
        return new AudioDataFormat(numOfChannels, sampleRate);
      }
    }
  }
}
