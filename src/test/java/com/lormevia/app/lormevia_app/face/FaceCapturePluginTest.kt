/*
 * Drives the face-capture channel the way Dart would, with the plugin added to a real
 * FlutterEngine and detection swapped through the static FaceDetection.engine hook. Each test
 * installs a fake Engine that records the bitmap it is handed and returns prepared Face values,
 * sends encoded frames through call, and checks the maps or error codes that come back. Native
 * graphics mode lets the PNG frames really encode and decode, so the plugin's decoding runs as it
 * would on a device.
 */
package com.lormevia.app.lormevia_app.face

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.os.Looper
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceLandmark
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceCapturePluginTest {
    private lateinit var engine: FlutterEngine
    private val seen = mutableListOf<Bitmap>()

    @Before
    fun attach() {
        // A fresh engine and plugin for each test, so no channel handler from an earlier test
        // answers.
        engine = FlutterEngine(RuntimeEnvironment.getApplication())
        engine.plugins.add(FaceCapturePlugin())
    }

    @After
    fun clearEngine() {
        // FaceDetection.engine is static, so a fake left in place would answer the next test's
        // frames.
        FaceDetection.engine = null
    }

    private fun call(method: String, arguments: Any?): Any? {
        // The placeholder survives only if no callback ran, so a reply that never comes fails the
        // assertion visibly instead of reading as null.
        var answer: Any? = "no answer"
        engine.dartExecutor.dartMessenger.call("lormevia/face_capture", method, arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(code: String, message: String?, details: Any?) { answer = "error $code" }
                override fun notImplemented() { answer = "notImplemented" }
            })
        // Runs whatever the call posted to the main looper before the answer is read.
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    private fun frame(): ByteArray {
        // A 64×48 grey frame encoded as lossless PNG; the detection test checks the width of 64 to
        // show the plugin decoded it at full size.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun parts(vararg types: Int) = types.map { FaceLandmark(it, PointF(1f, 1f)) }

    @Test
    fun inspectFrameReportsEachFace() {
        assertEquals(true, call("available", null))
        // Traced through the expected maps, the second Face value comes out as pitch, the third as
        // yaw and the fourth as roll.
        FaceDetection.engine = FaceDetection.Engine { bitmap, rotation ->
            seen += bitmap
            assertEquals(0, rotation)
            assertEquals(64, bitmap.width)
            listOf(
                Face(Rect(4, 5, 40, 44), 3f, -12f, 7f, 0.9f, 0.6f, 0.2f,
                    parts(FaceLandmark.LEFT_EYE, FaceLandmark.RIGHT_EYE, FaceLandmark.NOSE_BASE,
                        FaceLandmark.MOUTH_LEFT, FaceLandmark.MOUTH_RIGHT)),
                // One eye below 0.55, no nose found, smile unknown.
                Face(Rect(1, 2, 3, 4), 0f, 0f, 0f, 0.9f, 0.5f, null,
                    parts(FaceLandmark.LEFT_EYE, FaceLandmark.RIGHT_EYE,
                        FaceLandmark.MOUTH_LEFT, FaceLandmark.MOUTH_RIGHT)),
            )
        }
        // One map per Face, in the order the engine returned them.
        val faces = call("inspectFrame", frame()) as List<*>
        // eyesOpen holds with eye values 0.9 and 0.6, neutral with smile 0.2, and hasParts with
        // both eyes, the nose base and both mouth corners present.
        assertEquals(
            mapOf("box" to listOf(4, 5, 40, 44), "yaw" to -12f, "pitch" to 3f, "roll" to 7f,
                "eyesOpen" to true, "hasParts" to true, "neutral" to true),
            faces[0],
        )
        assertEquals(
            mapOf("box" to listOf(1, 2, 3, 4), "yaw" to 0f, "pitch" to 0f, "roll" to 0f,
                "eyesOpen" to false, "hasParts" to false, "neutral" to false),
            faces[1],
        )
        // The decoded frame is released once detection completes.
        assertTrue(seen.single().isRecycled)
    }

    @Test
    fun inspectFrameErrors() {
        FaceDetection.engine = FaceDetection.Engine { bitmap, _ -> seen += bitmap; emptyList() }
        // Three refusals, all made before detection: bytes that do not decode, a decodable PNG
        // over the size limit, and an argument that is not a byte array; seen staying empty
        // afterwards shows the engine never ran.
        assertEquals("error invalid_frame", call("inspectFrame", byteArrayOf(1, 2, 3)))
        // A frame that decodes, padded past 350,000 bytes.
        assertEquals("error invalid_frame", call("inspectFrame", frame() + ByteArray(350_001)))
        assertEquals("error invalid_frame", call("inspectFrame", "not bytes"))
        assertTrue(seen.isEmpty())
        // A decodable frame in which no face is found gives an empty list, not an error.
        assertEquals(emptyList<Any>(), call("inspectFrame", frame()))
        // Without a detection model the detector fails.
        FaceDetection.engine = null
        assertEquals("error detector_unavailable", call("inspectFrame", frame()))
    }
}
