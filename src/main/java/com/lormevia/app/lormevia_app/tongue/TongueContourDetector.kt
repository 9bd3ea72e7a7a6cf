/*
 * Runs a bundled ONNX segmentation model on a 128×128 image and turns its output into a tongue
 * outline. Camera frames come in as raw RGB bytes through preview, and encoded images come in
 * through photo. Both are converted to the same planar float layout, then detect feeds that to the
 * model and passes the scores to TongueMaskOutline. One session is created at construction and
 * reused until close.
 */
package com.lormevia.app.lormevia_app.tongue

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.nio.FloatBuffer

internal class TongueContourDetector(context: Context) : AutoCloseable {
    private val environment = OrtEnvironment.getEnvironment()
    /**
     * Loads the model from app assets into memory and runs it with two intra-op threads; the
     * options are closed once the session exists.
     */
    private val session = OrtSession.SessionOptions().use { options ->
        options.setIntraOpNumThreads(2)
        val bytes = context.assets.open("tongue/tongue_contour.onnx").use { it.readBytes() }
        environment.createSession(bytes, options)
    }

    fun preview(rgb: ByteArray): FloatArray? {
        // Anything but 49152 bytes, one RGB triple per 128×128 pixel, yields null without running
        // the model.
        if (rgb.size != 128 * 128 * 3) return null
        // Interleaved RGB bytes become planar channels in [0, 1].
        val input = FloatArray(128 * 128 * 3)
        // Pixel i is written at i, i + 16384 and i + 32768, the starts of the red, green and blue
        // planes.
        for (index in 0 until 16384) {
            val source = index * 3
            input[index] = rgb[source].toUnit()
            input[index + 16384] = rgb[source + 1].toUnit()
            input[index + 32768] = rgb[source + 2].toUnit()
        }
        return detect(input, live = true)
    }

    fun photo(bytes: ByteArray): FloatArray? {
        if (bytes.isEmpty() || bytes.size > 6 * 1024 * 1024) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val largestSide = maxOf(bounds.outWidth, bounds.outHeight)
        // This decode reads only the header; unreadable data leaves both sizes at -1, so it also
        // fails this range check.
        if (largestSide < 32 || largestSide > 4096) return null

        val decoding = BitmapFactory.Options().apply {
            // A power-of-two subsample keeps the long side near 256 or more: a 3000-pixel side
            // gives 3000 / 256 = 11, rounded down to 8, so about 375 pixels.
            inSampleSize = Integer.highestOneBit(maxOf(1, largestSide / 256))
        }
        val decoded = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            decoding,
        ) ?: return null
        return try {
            val resized = Bitmap.createScaledBitmap(
                decoded,
                128,
                128,
                true,
            )
            val pixels = IntArray(16384)
            try {
                resized.getPixels(pixels, 0, 128, 0, 0, 128, 128)
            } finally {
                // The scaled bitmap can be the decoded one itself, which the outer finally
                // recycles, so only a separate copy is recycled here.
                if (resized !== decoded) resized.recycle()
            }
            val input = FloatArray(128 * 128 * 3)
            // Each ARGB int gives its red, green and blue bytes, and alpha is dropped.
            pixels.forEachIndexed { index, color ->
                input[index] = ((color shr 16) and 0xff) / 255f
                input[index + 16384] = ((color shr 8) and 0xff) / 255f
                input[index + 32768] = (color and 0xff) / 255f
            }
            // The outline is prefixed with the original image size.
            detect(input, live = false)?.let { outline ->
                floatArrayOf(bounds.outWidth.toFloat(), bounds.outHeight.toFloat()) + outline
            }
        } finally {
            decoded.recycle()
        }
    }

    private fun detect(input: FloatArray, live: Boolean): FloatArray? {
        val shape = longArrayOf(1, 3, 128, 128)
        // Builds a 1×3×128×128 tensor named image and reads the first output as per-pixel scores;
        // the tensor and the result are both closed afterwards.
        OnnxTensor.createTensor(environment, FloatBuffer.wrap(input), shape).use { tensor ->
            session.run(mapOf("image" to tensor)).use { result ->
                val values = (result[0] as OnnxTensor).floatBuffer
                return TongueMaskOutline.fromLogits(values, input, live)
            }
        }
    }

    override fun close() = session.close()

    /**
     * Masks the sign so a byte of -1 reads as 255 and maps to 1.0.
     */
    private fun Byte.toUnit(): Float = toInt().and(0xff) / 255f
}
