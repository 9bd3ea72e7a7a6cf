// Stand-in for the Flutter engine's io.flutter.embedding.android.FlutterSurfaceView (a host no registry
// serves): the surface Flutter renders into; nothing renders here. Its holder always has a Surface, as on a
// device (Robolectric's holder has none); that Surface never gets a buffer, so it stays invalid.
package io.flutter.embedding.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class FlutterSurfaceView extends SurfaceView {
    private final Surface surface = new Surface();
    private SurfaceHolder holder;

    public FlutterSurfaceView(Context context) {
        super(context);
    }

    @Override
    public SurfaceHolder getHolder() {
        if (holder == null) {
            SurfaceHolder host = super.getHolder();
            holder = new SurfaceHolder() {
                @Override public void addCallback(Callback callback) { host.addCallback(callback); }
                @Override public void removeCallback(Callback callback) { host.removeCallback(callback); }
                @Override public boolean isCreating() { return host.isCreating(); }
                @Override public void setType(int type) { host.setType(type); }
                @Override public void setFixedSize(int width, int height) { host.setFixedSize(width, height); }
                @Override public void setSizeFromLayout() { host.setSizeFromLayout(); }
                @Override public void setFormat(int format) { host.setFormat(format); }
                @Override public void setKeepScreenOn(boolean screenOn) { host.setKeepScreenOn(screenOn); }
                @Override public Canvas lockCanvas() { return host.lockCanvas(); }
                @Override public Canvas lockCanvas(Rect dirty) { return host.lockCanvas(dirty); }
                @Override public void unlockCanvasAndPost(Canvas canvas) { host.unlockCanvasAndPost(canvas); }
                @Override public Rect getSurfaceFrame() { return host.getSurfaceFrame(); }
                @Override public Surface getSurface() { return surface; }
            };
        }
        return holder;
    }
}
