package com.lormevia.app.lormevia_app

import android.os.Looper

import java.time.Duration

import io.flutter.plugin.common.MethodChannel

import org.robolectric.Shadows.shadowOf

/** What the Dart side gets back from one channel call. */
class DartReply : MethodChannel.Result {
    @Volatile var done = false
    @Volatile var value: Any? = null
    @Volatile var errorCode: String? = null
    @Volatile var errorMessage: String? = null

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        done = true
    }

    override fun notImplemented() {
        errorCode = "notImplemented"
        done = true
    }
}

/**
 * Runs the main looper, as the app's platform thread would, until [condition] holds; its clock
 * moves on with real time, so delayed posts come due.
 */
fun idleMainUntil(timeoutMs: Long = 10_000L, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L))
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        Thread.sleep(20L)
    }
}
