/*
 * Connects a Flutter method channel to Android's on-device speech recognizer, and each "listen"
 * call gets back one transcript. The plugin keeps one pending channel result and the current
 * recognizer. listen sets both, and finish is the only place that clears them, cancels the timers,
 * destroys the recognizer and answers the call. Main-thread timers bound each session: a 15-second
 * capture deadline stops listening. After end of speech or a stop, a 4-second result deadline
 * fails the call with "no_speech". The ending flag records that the result deadline is already
 * armed.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class TcmInquirySpeechPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null
    private var recognizer: SpeechRecognizer? = null
    /**
     * The Dart call waiting for a transcript; while it is non-null a session is active and further
     * listen calls are refused.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * Set by awaitResult so that a later stop or onEndOfSpeech does not rearm the result deadline;
     * finish resets it.
     */
    private var ending = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The runnables are kept as fields so removeCallbacks can cancel the exact instances that were
     * posted.
     */
    private val captureDeadline = Runnable { stopListening() }
    private val resultDeadline = Runnable { finish(error = "no_speech") }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        val channel = MethodChannel(binding.binaryMessenger, "lormevia/tcm_inquiry_speech")
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "available" -> result.success(available(context))
                "listen" -> listen(context, call.arguments as? String, result)
                "stop" -> { stopListening(); result.success(null) }
                "cancel" -> { finish(); result.success(null) }
                else -> result.notImplemented()
            }
        }
        this.channel = channel
    }

    private fun available(context: Context): Boolean {
        // The short-circuit means isOnDeviceRecognitionAvailable is only called on Android 12 (API
        // S) or later.
        @Suppress("NewApi")
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
    }

    private fun listen(context: Context, locale: String?, result: MethodChannel.Result) {
        // A busy plugin reports the same "unavailable" error as a missing recognizer.
        if (!available(context) || pending != null) {
            result.error("unavailable", null, null)
            return
        }
        @Suppress("NewApi")
        val required = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        // RECORD_AUDIO must already be granted; this code checks the permission but never requests
        // it.
        @Suppress("NewApi")
        if (!required || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            result.error("unavailable", null, null)
            return
        }
        // Stored before the recognizer is created, so the catch block's finish can still answer
        // this call and reset state.
        pending = result
        try {
            @Suppress("NewApi")
            val replacement = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            recognizer = replacement
            replacement.setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle) {
                    // The identity check makes callbacks from a recognizer that finish has cleared
                    // or replaced do nothing.
                    if (recognizer !== replacement) return
                    val text = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                    // Only the first hypothesis is used, and null or blank text becomes a
                    // "no_speech" error instead of an empty success.
                    finish(text, if (text.isNullOrBlank()) "no_speech" else null)
                }

                override fun onError(error: Int) {
                    if (recognizer !== replacement) return
                    finish(
                        error = when (error) {
                            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission"
                            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                                "language_unavailable"
                            else -> "no_speech"
                        },
                    )
                }

                override fun onEndOfSpeech() {
                    // When speech ends, the session switches from the capture deadline to the
                    // shorter result wait.
                    if (recognizer === replacement && !ending) awaitResult()
                }
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                )
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            }
            replacement.startListening(intent)
            // If no result arrives within 15 seconds, stopListening runs just as if Dart had
            // called "stop".
            handler.postDelayed(captureDeadline, 15_000L)
        } catch (e: RuntimeException) {
            // A RuntimeException while creating or starting the recognizer fails the call with
            // "unavailable" and releases everything.
            finish(error = "unavailable")
        }
    }

    private fun stopListening() {
        // Does nothing when no session is active, or when awaitResult has already run for this
        // one.
        val active = recognizer ?: return
        if (ending) return
        // The result deadline is armed first, so the call still fails after 4 seconds if the
        // recognizer never reports back.
        awaitResult()
        try {
            active.stopListening()
        } catch (e: RuntimeException) {
            finish(error = "unavailable")
        }
    }

    private fun awaitResult() {
        ending = true
        handler.removeCallbacks(captureDeadline)
        // Fail the pending call if no result or error arrives in time.
        handler.postDelayed(resultDeadline, 4_000L)
    }

    private fun finish(text: String? = null, error: String? = null) {
        // Returns early when nothing is pending, so a late timer or a second cancel does nothing.
        val result = pending ?: return
        pending = null
        ending = false
        handler.removeCallbacks(captureDeadline)
        handler.removeCallbacks(resultDeadline)
        val finished = recognizer
        // Cleared before destroy so that any callback arriving late fails the identity checks
        // above.
        recognizer = null
        finished?.destroy()
        if (error == null) result.success(text) else result.error(error, null, null)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Detaching completes any outstanding listen with null and releases the recognizer.
        finish()
        channel?.setMethodCallHandler(null)
        channel = null
    }
}
