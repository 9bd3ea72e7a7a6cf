package com.lormevia.app.lormevia_app.tongue

import android.content.res.AssetManager
import android.graphics.Bitmap
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The real model asset can't be had. src/test/resources/tongue/tongue_contour.onnx stands in for it: made
 * once with Debian's python3-onnx, one 1×1 Conv from input `image` [1,3,128,128] to [1,1,128,128] with
 * weights (10, -10, 0) and bias -1, so the logit is 10·(red − green) − 1: reddish pixels form the mask.
 * The test adds it to the app's assets under tongue/tongue_contour.onnx.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TongueContourPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var engine: FlutterEngine

    @Before
    fun attach() {
        engine = FlutterEngine(app)
        engine.plugins.add(TongueContourPlugin())
    }

    private fun installModel() {
        val apk = File(app.cacheDir, "tongue-model.zip")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/tongue/tongue_contour.onnx"))
            zip.write(javaClass.getResourceAsStream("/tongue/tongue_contour.onnx")!!.readBytes())
            zip.closeEntry()
        }
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(app.assets, apk.path)
    }

    private fun call(method: String, arguments: Any?): Any? {
        val done = CountDownLatch(1)
        var answer: Any? = "no answer"
        engine.dartExecutor.dartMessenger.call("lormevia/tongue_contour", method, arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result; done.countDown() }
                override fun error(code: String, message: String?, details: Any?) {
                    answer = "error $code"; done.countDown()
                }
                override fun notImplemented() { answer = "notImplemented"; done.countDown() }
            })
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return answer
    }

    /** Grey face, an optional dark open-mouth band, and a red ellipse centred at (64, 70), 22 × 26 radii. */
    private fun mouth(darkBand: Boolean, tongue: (Int, Int) -> Boolean = ::inTongue): IntArray =
        IntArray(128 * 128) { index ->
            val x = index % 128
            val y = index / 128
            when {
                tongue(x, y) -> 0xd95966
                darkBand && y in 36..43 && x in 30..98 -> 0x0d0d0d
                else -> 0x808080
            }
        }

    private fun inTongue(x: Int, y: Int): Boolean {
        val dx = (x - 64) / 22.0
        val dy = (y - 70) / 26.0
        return dx * dx + dy * dy <= 1.0
    }

    private fun rgb(pixels: IntArray) = ByteArray(pixels.size * 3).also { bytes ->
        pixels.forEachIndexed { index, color ->
            bytes[index * 3] = (color shr 16).toByte()
            bytes[index * 3 + 1] = (color shr 8).toByte()
            bytes[index * 3 + 2] = color.toByte()
        }
    }

    /** Each of the 40 points lies on the ellipse's edge, in coordinates normalised to the frame. */
    private fun assertOutlinesTongue(points: FloatArray) {
        assertEquals(80, points.size)
        for (point in 0 until 40) {
            val x = points[point * 2] * 128 - 0.5
            val y = points[point * 2 + 1] * 128 - 0.5
            val radius = hypot((x - 64) / 22.0, (y - 70) / 26.0)
            assertTrue("point $point at ($x, $y) is off the edge", radius in 0.85..1.1)
        }
    }

    @Test
    fun previewOutlinesATongueInAnOpenMouth() {
        installModel()
        assertEquals(true, call("prepare", null))
        assertOutlinesTongue(call("preview", rgb(mouth(darkBand = true))) as FloatArray)
    }

    @Test
    fun previewRefusesMasksThatAreNoTongue() {
        installModel()
        // The same tongue with no dark open mouth above it, as a red lip or cheek would show.
        assertNull(call("preview", rgb(mouth(darkBand = false))))
        // A red band from edge to edge.
        assertNull(call("preview", rgb(mouth(darkBand = true) { _, y -> y in 60..90 })))
        // A red speck below the minimum area.
        assertNull(call("preview", rgb(mouth(darkBand = true) { x, y -> x in 60..70 && y in 60..70 })))
        // Anything but 128 × 128 RGB bytes.
        assertNull(call("preview", ByteArray(100)))
    }

    @Test
    fun photoDecodesScalesAndPrefixesTheOriginalSize() {
        installModel()
        val opaque = mouth(darkBand = false).map { it or 0xff000000.toInt() }.toIntArray()
        val small = Bitmap.createBitmap(opaque, 128, 128, Bitmap.Config.ARGB_8888)
        val photo = Bitmap.createScaledBitmap(small, 512, 512, false)
        val png = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val answer = call("photo", png.toByteArray()) as FloatArray
        assertEquals(512f, answer[0])
        assertEquals(512f, answer[1])
        assertOutlinesTongue(answer.copyOfRange(2, answer.size))
        assertNull(call("photo", byteArrayOf(1, 2, 3)))
    }

    @Test
    fun answersNullWhileTheModelIsMissing() {
        assertNull(call("prepare", null))
        assertEquals("notImplemented", call("segment", null))
    }
}
