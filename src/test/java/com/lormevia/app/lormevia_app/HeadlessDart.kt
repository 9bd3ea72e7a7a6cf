package com.lormevia.app.lormevia_app

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The Dart side's reply to one call it made on a channel. */
class Reply : MethodChannel.Result {
    @Volatile var answered = false
    @Volatile var value: Any? = null
    @Volatile var errorCode: String? = null

    override fun success(result: Any?) {
        value = result
        answered = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        answered = true
    }

    override fun notImplemented() {
        errorCode = "notImplemented"
        answered = true
    }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Plays the Dart side: calls [method] on [channel] of this engine and runs what it posts. */
fun FlutterEngine.dartCall(channel: String, method: String, args: Any? = null): Reply {
    val reply = Reply()
    dartExecutor.dartMessenger.call(channel, method, args, reply)
    idleMain()
    return reply
}

fun liveEngine(entrypoint: String): FlutterEngine? =
    FlutterEngine.engines().firstOrNull { it.dartExecutor.entrypoint?.dartEntrypointFunctionName == entrypoint }

/** Runs the main looper until a worker has started its headless engine on [entrypoint]. */
fun awaitEngine(entrypoint: String): FlutterEngine {
    repeat(300) {
        idleMain()
        liveEngine(entrypoint)?.let { return it }
        Thread.sleep(10)
    }
    fail("no engine ran $entrypoint")
    throw AssertionError()
}

/** Runs the main looper until the headless engine on [entrypoint] is gone. */
fun awaitEngineGone(entrypoint: String) {
    repeat(300) {
        idleMain()
        if (liveEngine(entrypoint) == null) return
        Thread.sleep(10)
    }
    fail("engine on $entrypoint still runs")
}
