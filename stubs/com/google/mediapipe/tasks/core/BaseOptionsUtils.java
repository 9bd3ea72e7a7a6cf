// Stand-in for MediaPipe Tasks' BaseOptionsUtils (tasks-core, Google's Maven only): turns BaseOptions into the
// options record the tasks read (a model file name, CPU acceleration) and reads the app id and version.
package com.google.mediapipe.tasks.core;

import android.content.Context;
import android.content.pm.PackageManager;
import com.google.mediapipe.tasks.core.proto.BaseOptionsProto;

public final class BaseOptionsUtils {
  private BaseOptionsUtils() {}

  public static BaseOptionsProto.BaseOptions convertBaseOptionsToProto(BaseOptions options) {
    return new BaseOptionsProto.BaseOptions(
        new BaseOptionsProto.ExternalFile(options.modelAssetPath()),
        new BaseOptionsProto.Acceleration());
  }

  public static String getAppId(Context context) {
    return context.getPackageName();
  }

  public static String getAppVersion(Context context) {
    try {
      String name =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      return name == null ? "" : name;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }
}
