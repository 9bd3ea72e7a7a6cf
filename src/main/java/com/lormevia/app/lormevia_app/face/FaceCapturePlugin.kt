/*
 * Receives encoded image bytes from Flutter, decodes them to a bitmap, runs ML Kit face detection
 * on it and replies with one map per detected face. Each map holds the bounding box, the three
 * head angles, and pass/fail flags for open eyes, located landmarks and a non-smiling face. The
 * detector field starts empty, is built on the first valid frame, is reused for later frames and
 * is closed on detach. Each reply is sent later from the detection task's listeners, not from
 * onMethodCall itself.
 */
package com.lormevia.app.lormevia_app.face

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Answers "available" and "inspectFrame" on the "lormevia/face_capture" channel; the detector is
 * built on first use and released on detach.
 */
class FaceCapturePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    /**
     * Null until the first decodable frame; detach closes it and resets it to null, so a call
     * after a later attach builds a new client.
     */
    private var detector: FaceDetector? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "lormevia/face_capture")
        channel?.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Reports true without building or checking the detector.
        if (call.method == "available") {
            result.success(true)
            return
        }
        if (call.method != "inspectFrame") {
            result.notImplemented()
            return
        }
        // Any argument that is not a ByteArray becomes null here and ends in the invalid_frame
        // error.
        val bytes = call.arguments as? ByteArray
        // Only arrays of 1 to 350,000 bytes are decoded, so a 350,001-byte frame is rejected
        // without decoding; decodeByteArray returns null for data it cannot decode, which also
        // gives invalid_frame.
        val bitmap = bytes
            ?.takeIf { it.isNotEmpty() && it.size < 350_001 }
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (bitmap == null) {
            result.error("invalid_frame", null, null)
            return
        }
        val face = detector ?: FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setMinFaceSize(0.1f)
                .build()
        ).also { detector = it }
        // Rotation 0 means the bitmap is analysed exactly as decoded. Success and failure each
        // answer the call once, and the complete listener recycles the bitmap only after detection
        // has finished with it.
        face.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { faces ->
                result.success(
                    faces.map { detection ->
                        val box = detection.boundingBox
                        // The box is sent as [left, top, right, bottom] in bitmap pixels. A
                        // missing eye probability counts as 0, so eyesOpen is false unless both
                        // eyes reach 0.55. A missing smile probability makes neutral false,
                        // because only a value below 0.85 counts.
                        mapOf(
                            "box" to listOf(
                                box.left, box.top,
                                box.right, box.bottom,
                            ),
                            "yaw" to detection.headEulerAngleY,
                            "pitch" to detection.headEulerAngleX,
                            "roll" to detection.headEulerAngleZ,
                            "eyesOpen" to (
                                (detection.leftEyeOpenProbability ?: 0f) >= 0.55f
                                    && (detection.rightEyeOpenProbability ?: 0f) >= 0.55f
                                ),
                            // Eyes, nose base and both mouth corners must all be located.
                            "hasParts" to listOf(
                                FaceLandmark.LEFT_EYE,
                                FaceLandmark.RIGHT_EYE,
                                FaceLandmark.NOSE_BASE,
                                FaceLandmark.MOUTH_LEFT,
                                FaceLandmark.MOUTH_RIGHT,
                            ).all { detection.getLandmark(it) != null },
                            "neutral" to (detection.smilingProbability?.let { it < 0.85f } == true),
                        )
                    },
                )
            }
            .addOnFailureListener { result.error("detector_unavailable", null, null) }
            .addOnCompleteListener { bitmap.recycle() }
    }

    /**
     * The handler is removed before the detector is closed, so no new frame can reach a closed
     * client.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        detector?.close()
        detector = null
        channel = null
    }
}
