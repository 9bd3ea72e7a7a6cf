// Stand-in for MediaPipe's generated BaseOptionsProto (tasks-core, Google's Maven only): plain records with the
// accessors the tasks call. A model comes only as a file name; no GPU/LiteRT acceleration is set.
package com.google.mediapipe.tasks.core.proto;

public final class BaseOptionsProto {
  private BaseOptionsProto() {}

  public static final class BaseOptions {
    private final ExternalFile modelAsset;
    private final Acceleration acceleration;

    public BaseOptions(ExternalFile modelAsset, Acceleration acceleration) {
      this.modelAsset = modelAsset;
      this.acceleration = acceleration;
    }

    public ExternalFile getModelAsset() {
      return modelAsset;
    }

    public Acceleration getAcceleration() {
      return acceleration;
    }
  }

  public static final class ExternalFile {
    private final String fileName;

    public ExternalFile(String fileName) {
      this.fileName = fileName == null ? "" : fileName;
    }

    public boolean hasFileContent() {
      return false;
    }

    public boolean hasFilePointerMeta() {
      return false;
    }

    public boolean hasFileDescriptorMeta() {
      return false;
    }

    public FileDescriptorMeta getFileDescriptorMeta() {
      return new FileDescriptorMeta();
    }

    public String getFileName() {
      return fileName;
    }
  }

  public static final class FileDescriptorMeta {
    public int getFd() {
      // This always gives -1, while a generated proto gives 0 for an unset int field.
      return -1;
    }
  }

  public static final class Acceleration {
    public boolean hasGpu() {
      return false;
    }

    public boolean hasLitert() {
      return false;
    }

    public LiteRt getLitert() {
      return new LiteRt();
    }
  }

  public static final class LiteRt {
    public boolean hasNpu() {
      return false;
    }

    public boolean hasGpu() {
      return false;
    }
  }
}
