// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetection (Google Maven only). ML Kit's bundled face
// model can't be had, so no engine is set by default and process() fails, as the real client does when its
// model is unavailable; a test sets an engine to feed faces.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.util.List;

public final class FaceDetection {
    /** Finds the faces in a bitmap taken at that rotation. */
    public interface Engine {
        List<Face> detect(Bitmap bitmap, int rotationDegrees) throws Exception;
    }

    public static volatile Engine engine;

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector() {
            private boolean closed;

            @Override
            public Task<List<Face>> process(InputImage image) {
                Engine current = engine;
                if (closed || current == null) {
                    return Tasks.forException(new IllegalStateException("Face detection model is unavailable"));
                }
                try {
                    return Tasks.forResult(current.detect(image.getBitmapInternal(), image.getRotationDegrees()));
                } catch (Exception e) {
                    return Tasks.forException(e);
                }
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
