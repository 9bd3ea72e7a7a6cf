/*
 * Drives LifeCompanionNativeRuntime through the lormevia/life_companion_runtime channel,
 * registered as MainActivity does. Its status emitter posts each status map back over that channel
 * to a Dart-side handler that stores it in statuses. The runtime is configured against a loopback
 * HTTP server, so a test scripts the /companion/events answer, configures, starts, then idles the
 * main looper until the expected status appears. The runtime is reached through its type, not an
 * instance, so tearDown stops it and clears the emitter before the next test.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.CopyOnWriteArrayList

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LifeCompanionNativeRuntimeTest {
    private val channel = "lormevia/life_companion_runtime"
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = LoopbackHttpServer()
    private val engine = FlutterEngine(context)
    /**
     * Every status map the emitter delivers, in arrival order.
     */
    private val statuses = CopyOnWriteArrayList<Map<*, *>>()

    @Before
    fun setUp() {
        // Registered as MainActivity registers the runtime channel and its status emitter.
        val runtimeChannel = MethodChannel(engine.dartExecutor.binaryMessenger, channel)
        val main = Handler(Looper.getMainLooper())
        LifeCompanionNativeRuntime.setStatusEmitter { status ->
            main.post { runtimeChannel.invokeMethod("onRuntimeStatus", status) }
        }
        runtimeChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getSnapshot" -> result.success(LifeCompanionNativeRuntime.statusSnapshot())
                "start" -> result.success(LifeCompanionNativeRuntime.start(context))
                "stop" -> result.success(LifeCompanionNativeRuntime.stop(context))
                "requestRefresh" -> result.success(
                    LifeCompanionNativeRuntime.requestRefresh(context, call.argument<String>("reason") ?: "dart-request"),
                )
                "completeRefresh" -> result.success(
                    LifeCompanionNativeRuntime.completeRefresh(
                        call.argument<String>("status") ?: "success",
                        call.argument<Number>("durationMs")?.toLong() ?: 0L,
                        call.argument<String>("reason"),
                    ),
                )
                else -> result.notImplemented()
            }
        }
        // Stands in for Dart: it keeps onRuntimeStatus arguments and answers every call with null
        // so each invokeMethod completes.
        engine.dartExecutor.dartMessenger.setDartHandler { name, call, reply ->
            if (name == channel && call.method == "onRuntimeStatus") statuses += call.arguments as Map<*, *>
            reply.success(null)
        }
    }

    @After
    fun tearDown() {
        LifeCompanionNativeRuntime.stop(context)
        LifeCompanionNativeRuntime.setStatusEmitter(null)
        engine.destroy()
        server.close()
    }

    /**
     * Every handler here answers inline with a map, so the reply is read without idling the
     * looper.
     */
    private fun call(method: String, args: Map<String, Any?>? = null): Map<*, *> {
        val reply = DartReply()
        engine.dartExecutor.dartMessenger.call(channel, method, args, reply)
        return reply.value as Map<*, *>
    }

    /**
     * The token is token-<userId>, so the Authorization header shows which account opened the
     * stream.
     */
    private fun configure(userId: String, commands: Boolean = true) = LifeCompanionNativeRuntime.configure(
        contextValue = context,
        enabled = true,
        companionEnabled = commands,
        baseUrl = server.baseUrl,
        userId = userId,
        generation = 3L,
        accessToken = "token-$userId",
    )

    @Test
    fun serverEventAsksDartForARefreshThatDartCompletes() {
        // A comment line, then one data event whose type becomes the pending refresh reason.
        server.answer(
            "/companion/events",
            200,
            ": hello\n\ndata: {\"type\":\"LIFE_COMPANION_SYNC_REQUEST\"}\n\n",
            "text/event-stream",
        )
        configure("user-a")
        call("start")
        idleMainUntil { statuses.any { it["pendingRefreshReason"] == "LIFE_COMPANION_SYNC_REQUEST" } }
        val request = server.requests.first()
        // Header names are lowercased by the loopback server.
        assertEquals("Bearer token-user-a", request.headers["authorization"])
        assertEquals("text/event-stream", request.headers["accept"])
        assertTrue(statuses.any { it["state"] == "connected" && it["userId"] == "user-a" })

        // durationMs goes out as an Int and reads back as Long 420; completing clears the pending
        // reason.
        val done = call("completeRefresh", mapOf("status" to "success", "durationMs" to 420, "reason" to "sync"))
        assertEquals(null, done["pendingRefreshReason"])
        assertEquals("success" to 420L, done["lastRefreshStatus"] to done["lastRefreshDurationMs"])
    }

    @Test
    fun failingServerBacksOffLongerEachTimeUntilStopped() {
        server.answer("/companion/events", 503, "")
        configure("user-b")
        call("start")
        idleMainUntil { statuses.any { it["state"] == "backoff" } }
        val first = statuses.first { it["state"] == "backoff" }
        // The first 503 is reported as failure 1, with a 1000 ms backoff and lastError http_503.
        assertEquals(listOf(1, 1_000L, "http_503"), listOf(first["failures"], first["backoffMs"], first["lastError"]))
        idleMainUntil { statuses.any { it["failures"] == 2 && it["state"] == "backoff" } }
        // The second failure doubles the wait to 2000 ms; by then exactly two requests have been
        // made.
        assertEquals(2_000L, statuses.last { it["failures"] == 2 }["backoffMs"])
        assertEquals(2, server.requests.size)

        val stopped = call("stop")
        assertEquals("stopped" to false, stopped["state"] to stopped["active"])
        // 2.3 s is longer than the 2 s backoff, so a third request would have arrived if stop had
        // not ended the loop.
        Thread.sleep(2_300L)
        assertEquals(2, server.requests.size)
    }

    @Test
    fun commandsGateTheRuntimeAndCredentialsFollowTheScopedAccount() {
        configure("user-c", commands = false)
        // With commands off, start reports disabled and inactive, and a refresh request sets no
        // pending reason.
        assertFalse(LifeCompanionNativeRuntime.companionCommandsEnabled(context))
        val idle = call("start")
        assertEquals("disabled" to false, idle["state"] to idle["active"])
        assertEquals(null, call("requestRefresh", mapOf("reason" to "pull"))["pendingRefreshReason"])

        // Another account's token is refused; the scoped account's token is taken.
        assertFalse(LifeCompanionNativeRuntime.updateCredentials(context, "user-x", "other"))
        assertTrue(LifeCompanionNativeRuntime.updateCredentials(context, "user-c", "fresh"))
        assertEquals("fresh", LifeCompanionNativeRuntime.currentScope(context).accessToken)

        server.answer("/companion/events", 200, "", "text/event-stream")
        // Turning commands on starts the runtime without a start call, using the token taken just
        // above.
        LifeCompanionNativeRuntime.setCompanionCommandsEnabled(context, true)
        assertTrue(LifeCompanionNativeRuntime.companionCommandsEnabled(context))
        idleMainUntil { server.requests.isNotEmpty() }
        assertEquals("Bearer fresh", server.requests.first().headers["authorization"])
        assertTrue(LifeCompanionNativeRuntime.isRuntimeActive())
    }
}
