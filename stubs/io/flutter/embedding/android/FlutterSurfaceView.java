// Stand-in for the Flutter engine's io.flutter.embedding.android.FlutterSurfaceView (a host no registry
// serves): the surface Flutter renders into; nothing renders here.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

public class FlutterSurfaceView extends SurfaceView {
    public FlutterSurfaceView(Context context) {
        super(context);
    }
}
