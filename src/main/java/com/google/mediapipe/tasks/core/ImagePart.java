package com.google.mediapipe.tasks.core;

import android.net.Uri;
import javax.annotation.Nullable;

/** Image part, given by a file path and/or the image bytes. */
public final class ImagePart extends Part {

  /**
   * Null when built from bytes alone.
   */
  private final Uri filePath;

  @Nullable private final byte[] imageBytes;

  /** Creates an {@code ImagePart} from a file path. */
  public ImagePart(Uri filePath) {
    this(filePath, /* imageBytes= */ null);
  }

  /** Creates an {@code ImagePart} from image bytes. */
  public ImagePart(byte[] imageBytes) {
    this(/* filePath= */ null, imageBytes);
  }

  /** Creates an {@code ImagePart} from optional file path and optional image bytes. */
  public ImagePart(Uri filePath, @Nullable byte[] imageBytes) {
    this.filePath = filePath;
    // Stores a copy, so later writes to the caller's array don't change this part.
    this.imageBytes = imageBytes != null ? imageBytes.clone() : null;
  }

  /** Returns the file path of the image, or {@code null} if not set. */
  public Uri getFilePath() {
    return filePath;
  }

  /** Returns the file path of the given image. */
  public Uri filePath() {
    return filePath;
  }

  /** Returns a copy of the bytes of the given image, or {@code null} if not set. */
  @Nullable
  public byte[] imageBytes() {
    // Each call returns a new copy; changing it leaves the stored bytes untouched.
    return imageBytes != null ? imageBytes.clone() : null;
  }
}
