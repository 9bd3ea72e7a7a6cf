/*
 * Tests the speech plugin on the "lormevia/tcm_inquiry_speech" channel against Robolectric's
 * shadow SpeechRecognizer. `attach` grants RECORD_AUDIO, turns on-device recognition on and
 * registers the plugin with a fresh engine. Each `listen` creates a recognizer session whose
 * callbacks the test fires by hand, and `call` returns a list that fills only when the plugin
 * answers. An empty list therefore means the call is still waiting.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class TcmInquirySpeechPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var engine: FlutterEngine

    @Before
    fun attach() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        engine = FlutterEngine(app)
        engine.plugins.add(TcmInquirySpeechPlugin())
    }

    /** Calls a method; the returned list gets the answer once it comes. */
    private fun call(method: String, arguments: Any? = null): List<Any?> {
        val answers = mutableListOf<Any?>()
        engine.dartExecutor.dartMessenger.call("lormevia/tcm_inquiry_speech", method, arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) { answers += result }
                override fun error(code: String, message: String?, details: Any?) { answers += "error $code" }
                override fun notImplemented() { answers += "notImplemented" }
            })
        shadowOf(Looper.getMainLooper()).idle()
        return answers
    }

    /**
     * Each `listen` creates a new recognizer, so calling this after a `listen` reaches that
     * session.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    private fun results(vararg texts: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts))
    }

    @Test
    fun listenReturnsTheTopResult() {
        assertEquals(listOf(true), call("available"))
        // The argument is the language tag, passed on as EXTRA_LANGUAGE, and offline recognition
        // is preferred.
        val answer = call("listen", "zh-CN")
        val intent = recognizer().lastRecognizerIntent
        assertEquals("zh-CN", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false))
        // Only one session at a time.
        assertEquals(listOf("error unavailable"), call("listen", "zh-CN"))
        // Only the first entry of the results list is returned.
        recognizer().triggerOnResults(results("舌苔白腻", "舌苔白"))
        assertEquals(listOf("舌苔白腻"), answer)
        // The session is destroyed once it has answered.
        assertTrue(recognizer().isDestroyed)
    }

    @Test
    fun noSpeechErrors() {
        // A blank top result.
        var answer = call("listen", "zh-CN")
        // A top result that is only whitespace is reported as no_speech.
        recognizer().triggerOnResults(results(" "))
        assertEquals(listOf("error no_speech"), answer)

        // Capture is cut at 15 s, then the result gets 4 s.
        answer = call("listen", "zh-CN")
        ShadowLooper.idleMainLooper(15_000, TimeUnit.MILLISECONDS)
        // After 15 000 + 3 900 ms the call is still waiting, and the error comes at the 19 000 ms
        // mark.
        ShadowLooper.idleMainLooper(3_900, TimeUnit.MILLISECONDS)
        assertEquals(emptyList<Any>(), answer)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(listOf("error no_speech"), answer)

        // After the end of speech only the 4 s result wait runs.
        answer = call("listen", "zh-CN")
        recognizer().triggerOnEndOfSpeech()
        // Once the end of speech is signalled, only the 4 s wait runs, so the error arrives at 4
        // 000 ms.
        ShadowLooper.idleMainLooper(4_000, TimeUnit.MILLISECONDS)
        assertEquals(listOf("error no_speech"), answer)

        answer = call("listen", "zh-CN")
        // ERROR_NO_MATCH is also reported as no_speech.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(listOf("error no_speech"), answer)
    }

    @Test
    fun permissionAndLanguageErrors() {
        var answer = call("listen", "zh-CN")
        // The recognizer's permission and language errors are passed through as "permission" and
        // "language_unavailable".
        recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        assertEquals(listOf("error permission"), answer)

        answer = call("listen", "bo-CN")
        recognizer().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
        assertEquals(listOf("error language_unavailable"), answer)

        // Without the permission, `listen` is refused at once and no session waits.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(listOf("error unavailable"), call("listen", "zh-CN"))
    }

    @Test
    fun cancelAnswersTheWaitingCallWithNoText() {
        val answer = call("listen", "zh-CN")
        val session = recognizer()
        // Cancel itself answers null and answers the waiting `listen` with null.
        assertEquals(listOf(null), call("cancel"))
        assertEquals(listOf(null), answer)
        assertTrue(session.isDestroyed)
        // A late result from the destroyed session goes nowhere.
        session.triggerOnResults(results("迟到"))
        assertEquals(listOf(null), answer)
    }

    @Test
    fun unavailableWithoutOnDeviceRecognition() {
        // When on-device recognition is off, `available` reports false and `listen` is refused.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        assertEquals(listOf(false), call("available"))
        assertEquals(listOf("error unavailable"), call("listen", "zh-CN"))
    }
}
