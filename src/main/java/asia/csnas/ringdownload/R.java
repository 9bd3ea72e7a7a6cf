package asia.csnas.ringdownload;

public final class R {
  private R() {}
}
