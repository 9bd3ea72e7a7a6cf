// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceLandmark (Google Maven only): a located face part.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public final class FaceLandmark {
    /**
     * Only five of ML Kit's landmark types are defined here, with ML Kit's values.
     */
    public static final int LEFT_EYE = 4;
    public static final int MOUTH_LEFT = 5;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_EYE = 10;
    public static final int MOUTH_RIGHT = 11;

    private final int landmarkType;
    private final PointF position;

    public FaceLandmark(int landmarkType, PointF position) {
        this.landmarkType = landmarkType;
        this.position = position;
    }

    public int getLandmarkType() {
        return landmarkType;
    }

    public PointF getPosition() {
        return position;
    }
}
