/*
 * Runs a WorkManager job that starts a headless Flutter engine, runs a Dart entrypoint and lets
 * Dart call back over a method channel to update credentials and report completion. doWork waits
 * up to 45 seconds: a reported "success" gives Result.success, while any other status, a setup
 * failure or a timeout gives Result.retry. The engine is destroyed once, whichever of completion,
 * setup failure or cancellation comes first.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class PushCredentialRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * The engine is created and driven on the main thread, as Flutter requires.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Main) {
        // On timeout the coroutine is cancelled, which triggers the invokeOnCancellation cleanup
        // below.
        val status = withTimeoutOrNull(45_000L) { runHeadlessFlutter() } ?: "retry"
        if (status == "success") Result.success() else Result.retry()
    }

    private suspend fun runHeadlessFlutter(): String = suspendCancellableCoroutine { continuation ->
        val loader = FlutterInjector.instance().flutterLoader()
        loader.startInitialization(applicationContext)
        // Initialization must finish before the engine is built and the bundle path is read.
        loader.ensureInitializationComplete(applicationContext, null)
        val engine = FlutterEngine(applicationContext)
        // Shared by finish and the cancellation handler; both run on the main thread, so a plain
        // var suffices.
        var completed = false

        // Destroys the engine and resumes the caller once only.
        fun finish(status: String) {
            if (completed) return
            completed = true
            runCatching { engine.destroy() }
            // Skips resuming once the continuation has been cancelled by the timeout.
            if (continuation.isActive) continuation.resume(status)
        }

        continuation.invokeOnCancellation {
            // Posted to the main thread so the engine is destroyed there and the completed check
            // cannot race finish.
            Handler(Looper.getMainLooper()).post {
                if (!completed) {
                    completed = true
                    runCatching { engine.destroy() }
                }
            }
        }

        runCatching {
            GeneratedPluginRegistrant.registerWith(engine)
            // Plugins and the channel handler are installed before the entrypoint runs, so Dart
            // can call them as soon as it starts.
            EngineScopedHealthDatabasePlugin.install(engine)
            MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler { call, result ->
                when (call.method) {
                    "updateCredentials" -> result.success(
                        LifeCompanionNativeRuntime.updateCredentials(
                            applicationContext,
                            call.argument<String>("userId") ?: "",
                            call.argument<String>("accessToken") ?: ""
                        )
                    )
                    "complete" -> {
                        // A non-map argument or a missing status falls back to "retry", and a
                        // blank one is also treated as "retry".
                        val status = (call.arguments as? Map<*, *>)?.get("status")?.toString()
                            ?: "retry"
                        // The reply is sent before finish destroys the engine.
                        result.success(true)
                        finish(status.ifBlank { "retry" })
                    }
                    else -> result.notImplemented()
                }
            }
            engine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    loader.findAppBundlePath(),
                    "pushCredentialRefreshEntrypoint"
                )
            )
        }.onFailure { finish("retry") }
    }

    companion object {
        /**
         * This name must match the channel used by the Dart entrypoint.
         */
        private const val CHANNEL = "lormevia/push_credential_worker"
    }
}
