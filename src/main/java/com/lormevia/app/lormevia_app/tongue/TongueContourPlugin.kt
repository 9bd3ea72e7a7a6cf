/*
 * Exposes the contour detector to Dart on a method channel for prepare, preview and photo. Each
 * call runs on one background thread. On first use that thread creates the detector, so prepare
 * only forces the model load and replies true. Detection replies with the outline, and any failure
 * replies null.
 */
@file:JvmName("TongueContourPluginKt")

package com.lormevia.app.lormevia_app.tongue

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.Executors

class TongueContourPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * A single thread keeps calls in arrival order and never lets two calls use the detector at
     * once.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var detector: TongueContourDetector? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "lormevia/tongue_contour")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method !in setOf("prepare", "preview", "photo")) {
            result.notImplemented()
            return
        }
        // A non-byte-array argument becomes null, so preview and photo then reply null without
        // touching the model.
        val payload = call.arguments as? ByteArray
        worker.execute {
            // Any failure is reported to Dart as a null result.
            val value = try {
                val instance = detector ?: TongueContourDetector(context).also {
                    detector = it
                }
                when (call.method) {
                    "prepare" -> true
                    "preview" -> payload?.let(instance::preview)
                    else -> payload?.let(instance::photo)
                }
            } catch (error: Exception) {
                null
            } catch (error: LinkageError) {
                null
            }
            result.success(value)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // The close is queued behind pending calls, and shutdown still runs queued tasks, so
        // in-flight requests finish before the session is released.
        worker.execute {
            detector?.close()
            detector = null
        }
        worker.shutdown()
    }
}

private const val INPUT_SIZE = 128

private const val PLANE = INPUT_SIZE * INPUT_SIZE
