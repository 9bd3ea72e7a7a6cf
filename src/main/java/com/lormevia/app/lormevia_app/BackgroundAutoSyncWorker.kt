/*
 * Runs a WorkManager background sync by starting a headless Flutter engine and waiting for its
 * Dart code to report a status. doWork runs a series of early exits covering the enabled flag,
 * auto-start consent, the owner value, foreground state and the BLE operation lease. It then
 * promotes the work to a foreground service and waits up to twelve minutes for
 * runHeadlessFlutterSync. That method registers plugins and channels on a fresh engine, starts the
 * Dart entrypoint, and suspends until Dart calls "complete", setup throws or the coroutine is
 * cancelled. The BLE lease is released in every outcome once taken.
 */
package com.lormevia.app.lormevia_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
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

class BackgroundAutoSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    companion object {
        private const val WORKER_CHANNEL = "lormevia/background_sync_worker"
        private const val CHANNEL_ID = "lormevia_background_sync"
        private const val NOTIFICATION_ID = 2102
    }

    /**
     * Runs on the main dispatcher because the Flutter engine and its channels are created and used
     * on the main thread. Result.retry asks WorkManager to run the work again later, while
     * Result.success ends this run without that.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Main) {
        if (!BackgroundAutoSyncScheduler.isEnabled(applicationContext)) {
            return@withContext Result.success()
        }
        if (!BackgroundAutoSyncScheduler.isAutoStartConsentAccepted(applicationContext)) {
            // Without consent the schedule is cancelled so the work stops recurring, and success
            // avoids a retry loop.
            BackgroundAutoSyncScheduler.cancel(applicationContext)
            return@withContext Result.success()
        }
        // An empty owner value ends the run as success without syncing.
        if (BackgroundSyncControl.currentOwner(applicationContext).isEmpty()) {
            return@withContext Result.success()
        }
        val cloudOnly = inputData.getBoolean("cloudOnly", false)
        // Only device runs wait while the app is in the foreground; cloudOnly runs go ahead
        // regardless.
        if (!cloudOnly && HealthNotificationSoundManager.isAppInForeground()) {
            return@withContext Result.retry()
        }
        // If the lease can't be taken now, the run is retried instead of starting a second BLE
        // operation.
        if (!NativeBleRuntime.tryAcquireOperationLease()) {
            return@withContext Result.retry()
        }
        try {
            setForeground(createForegroundInfo())
            // 720_000 ms is 12 minutes; on timeout the sync coroutine is cancelled, which destroys
            // the engine, and the null becomes "timeout".
            val status = withTimeoutOrNull(720_000L) {
                runHeadlessFlutterSync()
            } ?: "timeout"
            // Only "ok" and "skipped" count as success, so "failed", "timeout" or any unknown
            // status from Dart leads to a retry.
            when (status) {
                "ok", "skipped" -> Result.success()
                else -> Result.retry()
            }
        } finally {
            // Releasing here covers every exit after the lease was acquired, including a throw
            // from setForeground.
            NativeBleRuntime.releaseOperationLease()
        }
    }

    private suspend fun runHeadlessFlutterSync(): String = suspendCancellableCoroutine { cont ->
        val loader = FlutterInjector.instance().flutterLoader()
        loader.startInitialization(applicationContext)
        loader.ensureInitializationComplete(applicationContext, null)

        val engine = FlutterEngine(applicationContext)
        var bleChannel: BackgroundBleChannel? = null
        // The completed and disposed flags make finish and disposal run at most once when
        // completion, a setup failure and cancellation overlap.
        var completed = false
        var disposed = false
        val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
        fun disposeEngineOnMain() {
            if (disposed) return
            disposed = true
            bleChannel?.detach()
            // The channel is detached before the engine is destroyed, and any error from destroy
            // is swallowed so cleanup can't throw.
            runCatching { engine.destroy() }
        }
        fun disposeEngine() {
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                disposeEngineOnMain()
            } else {
                // invokeOnCancellation can run off the main thread, so disposal is posted to the
                // main looper.
                mainHandler.post { disposeEngineOnMain() }
            }
        }
        fun finish(status: String) {
            if (completed) return
            completed = true
            disposeEngine()
            // After a timeout cancels the coroutine, resume is skipped and only the cleanup
            // happens.
            if (cont.isActive) cont.resume(status)
        }
        cont.invokeOnCancellation { disposeEngine() }
        try {
            GeneratedPluginRegistrant.registerWith(engine)
            EngineScopedHealthDatabasePlugin.install(engine)
            val controller = NativeBleRuntime.sxr(applicationContext)
            val nextBleChannel = BackgroundBleChannel(
                appContext = applicationContext,
                controller = controller,
            )
            nextBleChannel.attach(engine)
            // bleChannel is set only after attach succeeds, so disposal never detaches a channel
            // that was never attached.
            bleChannel = nextBleChannel
            BackgroundSyncControl.register(applicationContext, engine.dartExecutor.binaryMessenger)
            Sr09FlutterBridge.register(applicationContext, engine.dartExecutor.binaryMessenger)
            // Dart reads "configuration" for cloudOnly and the trigger, defaulting to "periodic".
            // It then calls "complete" with a status map.
            MethodChannel(
                engine.dartExecutor.binaryMessenger,
                WORKER_CHANNEL,
            ).setMethodCallHandler { call, result ->
                when (call.method) {
                    "configuration" -> result.success(
                        mapOf(
                            "cloudOnly" to inputData.getBoolean("cloudOnly", false),
                            "trigger" to (inputData.getString("trigger") ?: "periodic"),
                        ),
                    )
                    "complete" -> {
                        val payload = call.arguments as? Map<*, *>
                        // The reply is sent before finish destroys the engine, so the Dart call
                        // still receives its answer.
                        result.success(true)
                        // A missing or blank status becomes "failed". For example, {"status": " "}
                        // gives "failed" and then a retry.
                        finish((payload?.get("status")?.toString() ?: "").ifBlank { "failed" })
                    }
                    else -> result.notImplemented()
                }
            }
            // The entrypoint starts only after every handler is registered, so Dart's first
            // channel calls find them.
            engine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    loader.findAppBundlePath(),
                    "backgroundAutoSyncEntrypoint",
                ),
            )
        } catch (_: Throwable) {
            // Any setup error ends the run as "failed", which disposes the engine and resumes the
            // worker, giving a retry.
            finish("failed")
        }
    }

    private fun createForegroundInfo(): ForegroundInfo {
        val notification = buildNotification()
        // From API 29 a foreground service type is required: data sync for cloudOnly runs,
        // connected device for BLE runs.
        return if (Build.VERSION.SDK_INT >= 29) {
            ForegroundInfo(
                NOTIFICATION_ID,
                notification,
                if (inputData.getBoolean("cloudOnly", false)) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                },
            )
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    private fun buildNotification(): Notification {
        // The channel is created on every run. The result of getSystemService is null-checked, and
        // if it is null no channel is created.
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                NativeAppLocalization.text(
                    applicationContext,
                    "sync.channel",
                    NativeAppLocalization.text(applicationContext, "app.name"),
                ),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = NativeAppLocalization.text(applicationContext, "sync.channelDescription")
                setShowBadge(false)
                // Private visibility hides the notification content on a secure lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
        // The notification is ongoing, low priority and alerts once, so it stays quiet for the
        // whole sync.
        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(
                NativeAppLocalization.text(
                    applicationContext,
                    "sync.title",
                    NativeAppLocalization.text(applicationContext, "app.name"),
                ),
            )
            .setContentText(NativeAppLocalization.text(applicationContext, "sync.body"))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
