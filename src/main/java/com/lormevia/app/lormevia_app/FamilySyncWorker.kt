/*
 * Runs a pending family sync in the background. It checks that a sync is pending, takes the native
 * BLE operation lease and promotes itself to foreground. It then runs the Dart
 * "familySyncEntrypoint" in a fresh headless FlutterEngine for up to 95 seconds. Dart reads and
 * acknowledges pending syncs over the runtime channel and reports a status over the worker
 * channel. That status, or "retry" after a timeout or failure, decides between success and retry,
 * and the engine is torn down once by whichever of finish or the cancellation handler runs first.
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
 * Headless family-sync worker.
 *
 * Runs the Dart family-sync entrypoint in a headless FlutterEngine while holding
 * the native BLE operation lease, and maps the reported outcome to a work result.
 */
class FamilySyncWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
  /**
   * Engine creation, channel setup and teardown below all happen on the main thread, which the
   * FlutterEngine requires.
   */
  override suspend fun doWork(): Result = withContext(Dispatchers.Main) {
    // Skip the foreground notification when no family sync is pending.
    if (LormeviaJPushReceiver.peekCurrentFamilySync(applicationContext) == null) {
      return@withContext Result.success()
    }
    // While another operation holds the lease the work is rescheduled. The lease is taken before
    // the try, so the finally only releases a lease this worker acquired.
    if (!NativeBleRuntime.tryAcquireOperationLease()) return@withContext Result.retry()
    try {
      setForeground(createForegroundInfo())
      // A timeout cancels runHeadlessFlutter, whose cancellation handler destroys the engine, and
      // the null result becomes "retry".
      val outcome = withTimeoutOrNull(95_000L) {
        runHeadlessFlutter()
      } ?: "retry"
      // Only "terminal" and "empty" end the work. "more", "retry" or any other string, such as an
      // unknown status from Dart, reschedules it.
      if (outcome == "terminal" || outcome == "empty") {
        Result.success()
      } else {
        Result.retry()
      }
    } catch (_: Throwable) {
      Result.retry()
    } finally {
      // Runs on every exit after the lease was acquired, including exceptions and timeouts.
      NativeBleRuntime.releaseOperationLease()
    }
  }

  /**
   * Suspends until finish resumes it with the outcome string Dart reported, or with "retry" when
   * setup throws.
   */
  private suspend fun runHeadlessFlutter(): String =
    suspendCancellableCoroutine { continuation ->
      val loader = FlutterInjector.instance().flutterLoader()
      // The loader must finish initializing before the engine is built and before
      // findAppBundlePath is called below.
      loader.startInitialization(applicationContext)
      loader.ensureInitializationComplete(applicationContext, null)

      val engine = FlutterEngine(applicationContext)
      var channel: BackgroundBleChannel? = null
      // Ensures the channel and engine are torn down only once. Every access happens on the main
      // thread: in channel handlers, in the setup catch and in the posted cancellation block.
      var completed = false

      fun finish(outcome: String) {
        if (completed) return
        completed = true
        channel?.detach()
        runCatching { engine.destroy() }
        // After cancellation the continuation is no longer active, so no second resume is
        // attempted.
        if (continuation.isActive) continuation.resume(outcome)
      }

      // A timeout or worker stop cancels without calling finish, so the channel and engine are
      // torn down here instead, on the main thread.
      continuation.invokeOnCancellation {
        // The cancellation callback may run on any thread, so teardown is posted to the main
        // looper.
        Handler(Looper.getMainLooper()).post {
          if (completed) return@post
          completed = true
          channel?.detach()
          runCatching { engine.destroy() }
        }
      }

      try {
        GeneratedPluginRegistrant.registerWith(engine)
        EngineScopedHealthDatabasePlugin.install(engine)
        // channel is assigned only after attach returns. If attach throws, finish destroys just
        // the engine.
        channel = BackgroundBleChannel(
          applicationContext,
          NativeBleRuntime.sxr(applicationContext),
        ).also { it.attach(engine) }
        Sr09FlutterBridge.register(
          applicationContext,
          engine.dartExecutor.binaryMessenger,
        )

        MethodChannel(
          engine.dartExecutor.binaryMessenger,
          RUNTIME_CHANNEL,
        ).setMethodCallHandler { call, result ->
          when (call.method) {
            "getPendingFamilySync" -> {
              result.success(LormeviaJPushReceiver.peekCurrentFamilySync(applicationContext))
            }
            "acknowledgePendingFamilySync" -> {
              // A missing eventId is passed on as an empty string.
              val eventId = call.argument<String>("eventId").orEmpty()
              result.success(LormeviaJPushReceiver.acknowledgeFamilySync(applicationContext, eventId))
            }
            "getAccountScope" -> result.success(
              LifeCompanionNativeRuntime.statusPayload() + mapOf(
                "companionCommandsEnabled" to
                  LifeCompanionNativeRuntime.companionCommandsEnabled(applicationContext),
              )
            )
            else -> result.notImplemented()
          }
        }

        MethodChannel(
          engine.dartExecutor.binaryMessenger,
          WORKER_CHANNEL,
        ).setMethodCallHandler { call, result ->
          if (call.method == "complete") {
            // A status that is not a map entry, or is absent, yields an empty string, which
            // ifBlank turns into "retry".
            val requested = (call.arguments as? Map<*, *>)?.get("status")?.toString().orEmpty()
            // The reply is sent before finish destroys the engine.
            result.success(true)
            // A terminal result still reports "more" while another family sync is pending.
            finish(
              if (requested == "terminal" &&
                LormeviaJPushReceiver.peekCurrentFamilySync(applicationContext) != null
              ) {
                "more"
              } else {
                requested
              }.ifBlank { "retry" }
            )
          } else {
            result.notImplemented()
          }
        }

        // The entrypoint runs asynchronously, and the outcome arrives later through the worker
        // channel.
        engine.dartExecutor.executeDartEntrypoint(
          DartExecutor.DartEntrypoint(loader.findAppBundlePath(), "familySyncEntrypoint"),
        )
      } catch (_: Throwable) {
        // Any setup failure tears everything down and resolves as "retry".
        finish("retry")
      }
    }

  private fun createForegroundInfo(): ForegroundInfo {
    val manager = applicationContext.getSystemService(NotificationManager::class.java)
    // The channel is recreated on each run with the same ID and localized texts.
    manager?.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ID,
        NativeAppLocalization.text(
          applicationContext,
          "family.channel",
          NativeAppLocalization.text(applicationContext, "app.name"),
        ),
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = NativeAppLocalization.text(applicationContext, "family.channelDescription")
        setShowBadge(false)
        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
      }
    )
    val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
      .setContentTitle(
        NativeAppLocalization.text(
          applicationContext,
          "sync.title",
          NativeAppLocalization.text(applicationContext, "app.name"),
        )
      )
      .setContentText(NativeAppLocalization.text(applicationContext, "family.body"))
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
    // From Android Q onward, the foreground work declares both the data-sync and connected-device
    // service types.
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

  /**
   * Both channel names must match the names the Dart entrypoint uses.
   */
  companion object {
    private const val CHANNEL_ID = "lormevia_family_sync"
    private const val NOTIFICATION_ID = 2104
    private const val WORKER_CHANNEL = "lormevia/family_sync_worker"
    private const val RUNTIME_CHANNEL = "lormevia/family_sync_runtime"
  }
}
