/*
 * Runs one queued remote measurement in the background by booting a headless Flutter engine and
 * waiting for its Dart entrypoint to report a status. doWork first checks three things: there is a
 * pending command, companion commands are enabled, and the shared BLE operation lease is free. It
 * then makes BLE tasks a foreground service and bounds the Dart run by the per-metric budget.
 * runHeadlessFlutter wires plugins, the BLE bridge and two method channels into the engine, then
 * suspends until Dart calls complete or startup fails. Only a terminal or empty status ends the
 * work, and every other outcome asks WorkManager to retry.
 */
package com.lormevia.app.lormevia_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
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

/**
 * The seven metric types that get the 60-second budget skip BLE, while null, blank or unknown
 * types are treated as needing it.
 */
internal fun remoteTaskRequiresBle(metricType: String?): Boolean {
    return when (metricType?.trim()?.uppercase()) {
        "STEPS", "SEDENTARY", "BATTERY", "DEVICE", "DEVICE_STATUS",
        "SLEEP", "STAND" -> false

        else -> true
    }
}

class RemoteMeasurementWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    companion object {
        private const val TAG = "RemoteMeasurementWorker"
        private const val WORKER_CHANNEL = "lormevia/remote_measurement_worker"
        private const val RUNTIME_CHANNEL = "lormevia/life_companion_runtime"
        private const val CHANNEL_ID = "lormevia_remote_measurement"
        private const val NOTIFICATION_ID = 2103
    }

    /**
     * Runs on the main thread because the Flutter engine and its channels are created and driven
     * from there.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Main) {
        val command = LormeviaJPushReceiver.peekCurrentMeasurement(applicationContext)
        if (command == null) {
            Log.i(TAG, "finish status=empty reason=no_pending_measurement")
            return@withContext Result.success()
        }
        // Disabled companion commands drop the whole pending queue and report success, so
        // WorkManager does not keep rescheduling work it may not run.
        if (!LifeCompanionNativeRuntime.companionCommandsEnabled(applicationContext)) {
            LormeviaJPushReceiver.clearCurrentMeasurements(applicationContext)
            Log.i(TAG, "finish status=unauthorized reason=companion_commands_disabled")
            return@withContext Result.success()
        }
        // Returned before the try block, so a lease that was never acquired is never released by
        // the finally below.
        if (!NativeBleRuntime.tryAcquireOperationLease()) {
            Log.w(TAG, "retry reason=operation_lease_busy")
            return@withContext Result.retry()
        }
        try {
            Log.i(TAG, "start pendingMeasurement=true")
            // Only BLE-bound tasks become a foreground service, and the rest run as ordinary
            // background work.
            if (remoteTaskRequiresBle(command["metricType"]?.toString())) {
                setForeground(createForegroundInfo())
            }
            val budgetMs = remoteTaskExecutionBudgetMs(command["metricType"]?.toString())
            // withTimeoutOrNull cancels the Dart run once the budget elapses and yields null,
            // which becomes timeout, because runHeadlessFlutter itself never returns null. For an
            // HRV task the limit is 255,000 ms.
            val status = withTimeoutOrNull(budgetMs) { runHeadlessFlutter() } ?: "timeout"
            // Any other status, including more, retry and timeout, falls through to Result.retry.
            if (status == "terminal" || status == "empty") {
                Log.i(TAG, "finish status=$status")
                return@withContext Result.success()
            }
            Log.w(TAG, "retry status=$status")
            return@withContext Result.retry()
        } catch (error: Throwable) {
            Log.e(TAG, "retry reason=worker_exception", error)
            return@withContext Result.retry()
        } finally {
            // Releases the lease on the success, retry and exception paths alike, so the next run
            // can acquire it.
            NativeBleRuntime.releaseOperationLease()
        }
    }

    /**
     * WorkManager asks for this when it must run the work as a foreground service, such as
     * expedited work on older Android versions.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = createForegroundInfo()

    private suspend fun runHeadlessFlutter(): String = suspendCancellableCoroutine { continuation ->
        val loader = FlutterInjector.instance().flutterLoader()
        // ensureInitializationComplete blocks until the loader is ready, which the engine
        // constructor and findAppBundlePath below rely on.
        loader.startInitialization(applicationContext)
        loader.ensureInitializationComplete(applicationContext, null)

        val engine = FlutterEngine(applicationContext)
        val backgroundBleHost = NativeBleRuntime.sxr(applicationContext)
        val backgroundBleChannel = BackgroundBleChannel(applicationContext, backgroundBleHost)
        // resumed makes completion single-shot, so a second complete call, a late start failure or
        // a cancellation after finish does nothing. Every reader and writer runs on the main
        // thread, so a plain var is enough.
        var resumed = false
        fun finish(status: String) {
            if (resumed) return
            resumed = true
            backgroundBleChannel.detach()
            runCatching { engine.destroy() }
            // The isActive check skips resuming a continuation that timeout or cancellation has
            // already completed.
            if (continuation.isActive) continuation.resume(status)
        }

        // Cancellation skips finish: the continuation is already cancelled, so only the channel
        // and engine are released here, on the main thread.
        continuation.invokeOnCancellation {
            Handler(Looper.getMainLooper()).post {
                if (resumed) return@post
                resumed = true
                backgroundBleChannel.detach()
                runCatching { engine.destroy() }
            }
        }

        // Plugins, bridges and both channel handlers are installed before the Dart entrypoint
        // starts, so its first platform calls find a handler.
        try {
            GeneratedPluginRegistrant.registerWith(engine)
            EngineScopedHealthDatabasePlugin.install(engine)
            NativeBleRuntime.sxr(applicationContext)
            backgroundBleChannel.attach(engine)
            Sr09FlutterBridge.register(applicationContext, engine.dartExecutor.binaryMessenger)

            MethodChannel(engine.dartExecutor.binaryMessenger, RUNTIME_CHANNEL)
                .setMethodCallHandler { call, result ->
                    when (call.method) {
                        "getAccountScope" -> result.success(
                            LifeCompanionNativeRuntime.statusPayload(),
                        )
                        "updateMeasurementExecutionState" -> result.success(true)
                        "acknowledgePendingMeasurement" -> {
                            // A missing eventId is passed on as an empty string rather than
                            // rejected.
                            val eventId = call.argument<String>("eventId").orEmpty()
                            result.success(
                                LormeviaJPushReceiver.acknowledgeMeasurement(
                                    applicationContext,
                                    eventId,
                                ),
                            )
                        }
                        "getPendingMeasurement" -> result.success(
                            LormeviaJPushReceiver.peekCurrentMeasurement(applicationContext),
                        )
                        "setCompanionCommandsEnabled" -> {
                            // Anything but an explicit true, including a missing argument, turns
                            // companion commands off.
                            LifeCompanionNativeRuntime.setCompanionCommandsEnabled(
                                applicationContext,
                                call.argument<Boolean>("enabled") == true,
                            )
                            result.success(true)
                        }
                        else -> result.notImplemented()
                    }
                }

            MethodChannel(engine.dartExecutor.binaryMessenger, WORKER_CHANNEL)
                .setMethodCallHandler { call, result ->
                    if (call.method == "complete") {
                        // Non-map arguments or a missing status give an empty string, which finish
                        // receives as retry.
                        val requestedStatus = (call.arguments as? Map<*, *>)
                            ?.get("status")
                            ?.toString()
                            .orEmpty()
                        // Dart gets its reply before finish destroys the engine that carries it.
                        result.success(true)
                        // A finished task with another measurement still queued asks for another run.
                        val status = if (
                            requestedStatus == "terminal" &&
                            LormeviaJPushReceiver.peekCurrentMeasurement(applicationContext) != null
                        ) {
                            "more"
                        } else {
                            requestedStatus
                        }
                        finish(status.ifBlank { "retry" })
                    } else {
                        result.notImplemented()
                    }
                }

            engine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    loader.findAppBundlePath(),
                    "remoteMeasurementEntrypoint",
                ),
            )
        } catch (error: Throwable) {
            Log.e(TAG, "headless_engine_start_failed", error)
            // A failure while wiring or starting the engine still releases the channel and engine
            // and reports retry, so doWork schedules another attempt.
            finish("retry")
        }
    }

    /**
     * Android accepts re-creating a channel with an existing ID and only refreshes its name and
     * description, so this registers the channel on every call without checking first.
     */
    private fun createForegroundInfo(): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        // If the NotificationManager is null, channel creation is skipped and the notification is
        // still built.
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                NativeAppLocalization.text(
                    applicationContext,
                    "remote.channel",
                    NativeAppLocalization.text(applicationContext, "app.name"),
                ),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = NativeAppLocalization.text(
                    applicationContext,
                    "remote.channelDescription",
                )
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(
                NativeAppLocalization.text(
                    applicationContext,
                    "remote.title",
                    NativeAppLocalization.text(applicationContext, "app.name"),
                ),
            )
            .setContentText(NativeAppLocalization.text(applicationContext, "remote.body"))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // From Android Q the foreground service types are declared as data sync plus connected
        // device, and earlier versions take no type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }
}
