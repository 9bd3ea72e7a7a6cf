/*
 * Plays the Dart end of the night-sound channel for tests: call sends a method and blocks, pumping
 * the main looper, until its Reply records a success, error or notImplemented, and list and
 * sessions cast the list answer for assertions.
 */
package com.lormevia.app.lormevia_app.sleep

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** The Dart side of `lormevia/night_sound` on an engine the plugin was added to, as MainActivity adds it. */
class NightSoundDart(engine: FlutterEngine) {
    val messenger = engine.dartExecutor.dartMessenger

    class Reply : MethodChannel.Result {
        /**
         * Set by whichever thread delivers the reply and polled by await, hence volatile.
         */
        @Volatile var done = false
        var value: Any? = null
        var code: String? = null
        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; done = true }
        override fun notImplemented() { code = "notImplemented"; done = true }
    }

    fun call(method: String, args: Map<String, Any?>): Reply {
        val reply = Reply()
        messenger.call("lormevia/night_sound", method, args, reply)
        await { reply.done }
        return reply
    }

    @Suppress("UNCHECKED_CAST")
    fun list(owner: String) = call("list", mapOf("owner" to owner)).value as Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    fun sessions(owner: String) = list(owner)["sessions"] as List<Map<String, Any?>>

    companion object {
        /** Runs the main looper until [condition] holds, for replies posted from worker threads. */
        fun await(condition: () -> Boolean) {
            // Fails with IllegalStateException after 10 s; the 5 ms sleep gives worker threads
            // time to post between idles.
            val deadline = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
    }
}
