// Stand-in for MediaPipe Tasks' BaseOptions (com.google.mediapipe:tasks-core, served only by Google's Maven):
// holds the model asset path the callers set; compared by value.
package com.google.mediapipe.tasks.core;

import java.util.Objects;

public final class BaseOptions {
  private final String modelAssetPath;

  private BaseOptions(String modelAssetPath) {
    this.modelAssetPath = modelAssetPath;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String modelAssetPath() {
    return modelAssetPath;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof BaseOptions
        && Objects.equals(modelAssetPath, ((BaseOptions) other).modelAssetPath);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(modelAssetPath);
  }

  public static final class Builder {
    private String modelAssetPath;

    public Builder setModelAssetPath(String value) {
      modelAssetPath = value;
      return this;
    }

    public BaseOptions build() {
      if (modelAssetPath == null) {
        throw new IllegalArgumentException("Model asset path is not set.");
      }
      return new BaseOptions(modelAssetPath);
    }
  }
}
