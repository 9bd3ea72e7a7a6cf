/*
 * Connects one Flutter engine to the native BLE controller and to the notification and reminder
 * runtimes. attach registers two event channels and one method channel on the engine's messenger.
 * Native events and UI statuses reach Dart through sinks registered with NativeBleRuntime, and
 * each is posted to the main handler before delivery. Most method calls are answered at once on
 * the main thread; slow ones run through controller.runOnBackground and post their reply back. A
 * connection id recorded from ensure-connection results is shared state, consumed once by
 * releaseTaskConnectionIfOwned from disconnectBackgroundSync or detach.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.meltelio.sdk.ble.keepfit.client.SampleBleService

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.util.UUID

/**
 * The two owner tokens let this instance register and later clear its own sinks by passing the
 * same object to both calls.
 */
class BackgroundBleChannel(
  appContext: Context,
  private val controller: SxrBleController,
) {
  /**
   * Keeps the application context rather than the given one, so a long-lived channel never holds
   * an Activity.
   */
  private val appContext = appContext.applicationContext
  /**
   * EventSink and MethodChannel.Result must be used on the platform main thread, so events and
   * background replies are posted through this handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * The same object is passed when the event sink is set and when it is cleared.
   */
  private val eventSinkOwner = Any()
  private val uiSinkOwner = Any()
  /**
   * Used only in log lines to tell instances apart: "background-" followed by the first 8
   * characters of a random UUID.
   */
  private val eventChannelOwnerId = "background-${UUID.randomUUID().toString().take(8)}"
  /**
   * Id of a connection that a call through this instance started; written under the instance lock
   * and taken and cleared by releaseTaskConnectionIfOwned.
   */
  @Volatile private var taskStartedConnectionId: String? = null

  /**
   * Records ownership only when startedConnection is exactly Boolean true. For example,
   * {startedConnection=true, id=" AA:BB "} stores "AA:BB", while the String "true" is ignored. A
   * blank id leaves any earlier id in place.
   */
  private fun rememberTaskStartedConnection(result: Map<String, Any?>) {
    if (result["startedConnection"] != true) return
    val id = result["id"]?.toString()?.trim().orEmpty()
    if (id.isNotBlank()) {
      synchronized(this) { taskStartedConnectionId = id }
      Log.i("BackgroundBleChannel", "task_connection_owned id=$id")
    }
  }

  /**
   * Sets handlers by channel name on this engine's messenger, so a later attach on the same engine
   * replaces these handlers.
   */
  fun attach(flutterEngine: FlutterEngine) {
    val messenger = flutterEngine.dartExecutor.binaryMessenger
    EventChannel(messenger, "sxr_ble_events").setStreamHandler(
      object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
          Log.i("BleEventChain", "event_channel stage=on_listen vendor=f01 owner=$eventChannelOwnerId")
          // Null when the listen arguments are not a map or hold no String under subscriptionId.
          val subscriptionId = (arguments as? Map<*, *>)?.get("subscriptionId") as? String
          NativeBleRuntime.setSxrEventSink(appContext, eventSinkOwner, { event ->
            mainHandler.post {
              val type = event["type"]?.toString().orEmpty()
              // Catches any failure so that one undeliverable event is logged and never thrown out
              // of the posted runnable onto the main looper.
              try {
                events.success(event)
                // Only the event types accepted by shouldTraceNativeBleEventDelivery are logged,
                // so that delivery does not log every event.
                if (shouldTraceNativeBleEventDelivery(type)) {
                  Log.i(
                    "BleEventChain",
                    "event_channel stage=delivered vendor=f01 owner=$eventChannelOwnerId eventId=${event["eventId"]} eventSession=${event["eventSessionId"]} type=$type",
                  )
                }
              } catch (error: Throwable) {
                Log.w(
                  "BleEventChain",
                  "event_channel stage=delivery_error vendor=f01 owner=$eventChannelOwnerId eventId=${event["eventId"]} type=$type",
                  error,
                )
              }
            }
          }, subscriptionId)
        }

        override fun onCancel(arguments: Any?) {
          val subscriptionId = (arguments as? Map<*, *>)?.get("subscriptionId") as? String
          // When an id is given and the runtime reports no subscription for it under this owner,
          // the cancel returns without clearing the sink. A cancel without an id always clears.
          if (subscriptionId != null && !NativeBleRuntime.hasSxrEventSubscription(eventSinkOwner, subscriptionId)) {
            return
          }
          Log.i("BleEventChain", "event_channel stage=on_cancel vendor=f01 owner=$eventChannelOwnerId")
          NativeBleRuntime.setSxrEventSink(appContext, eventSinkOwner, null)
        }
      },
    )
    EventChannel(messenger, "ble_ui_status").setStreamHandler(
      object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
          // Unlike the event sink, this path passes no subscription id and has no try/catch around
          // delivery.
          NativeBleRuntime.setSxrUiSink(appContext, uiSinkOwner) { status ->
            mainHandler.post { events.success(status) }
          }
        }

        override fun onCancel(arguments: Any?) {
          NativeBleRuntime.setSxrUiSink(appContext, uiSinkOwner, null)
        }
      },
    )
    // Unknown method names get notImplemented. Every branch that uses runOnBackground replies
    // later through mainHandler, and every other branch replies before returning.
    MethodChannel(messenger, "sxr_ble").setMethodCallHandler { call, result ->
      when (call.method) {
        "isHealthEventSubscriptionActive" -> {
          result.success(
            NativeBleRuntime.hasSxrEventSubscription(
              eventSinkOwner,
              call.argument<String>("subscriptionId"),
            ),
          )
        }

        "disconnectBackgroundSync" -> {
          releaseTaskConnectionIfOwned()
          result.success(true)
        }

        "ensureBackgroundSyncConnection" -> {
          // Defaults are reason "background_sync" and a 25 000 ms wait. The value is read as
          // Number, so a Dart int arriving as Integer or Long is accepted.
          val reason = call.argument<String>("reason") ?: "background_sync"
          val waitTimeoutMs = (call.argument<Number>("waitTimeoutMs"))?.toLong() ?: 25_000L
          // Runs off the main thread because the connect may wait up to waitTimeoutMs. Ownership
          // is recorded before the reply is posted, so by the time Dart's await completes, a later
          // disconnectBackgroundSync can see the id.
          controller.runOnBackground {
            val connectResult = controller.ensureBackgroundSyncConnection(reason, waitTimeoutMs)
            rememberTaskStartedConnection(connectResult)
            mainHandler.post { result.success(connectResult) }
          }
        }

        "getF01StepsEvidence" -> {
          val userId = call.argument<String>("userId").orEmpty()
          val deviceId = call.argument<String>("deviceId").orEmpty()
          result.success(controller.getF01StepsEvidence(userId, deviceId))
        }

        "isRealtimeMeasurementSupported" -> {
          val measurement = call.argument<String>("measurement").orEmpty()
          // True for every value other than "hrv", including an empty or missing measurement.
          result.success(measurement != "hrv")
        }

        "isBluetoothEnabled" -> {
          val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
          // Reports false when the Bluetooth service or its adapter is unavailable, as well as
          // when the adapter is off.
          val enabled = manager?.adapter?.isEnabled == true
          result.success(enabled)
        }

        "recoverF01TemperatureJournal" -> {
          val userId = call.argument<String>("userId").orEmpty()
          val deviceId = call.argument<String>("deviceId").orEmpty()
          // Only an explicit true counts as eligible. A missing dayStartMs becomes 0.
          val eligible = call.argument<Boolean>("eligible") == true
          val periodStartUtcMs = (call.argument<Number>("dayStartMs"))?.toLong() ?: 0L
          result.success(controller.recoverF01TemperatureJournal(userId, deviceId, eligible, periodStartUtcMs))
        }

        "triggerHistorySync" -> result.success(controller.triggerHistorySync())
        "requestBackgroundHistorySync" -> result.success(controller.requestBackgroundHistorySync())
        "listKnownDevices" -> result.success(controller.listKnownDevices())
        "getActiveRealtimeMeasurements" -> result.success(controller.getActiveRealtimeMeasurements())
        "resumePendingF01HealthRecovery" -> {
          result.success(controller.resumePendingF01HealthRecovery(
            call.argument<String>("reason") ?: "background_consumer_ready",
            call.argument<String>("deviceId").orEmpty(),
          ))
        }
        "resumeBloodPressureReminders" -> {
          NativeBloodPressureReminderRuntime.resume(appContext, call.argument<String>("userId").orEmpty())
          result.success(true)
        }
        "listBloodPressureReminderNotices" -> result.success(
          NativeBloodPressureReminderRuntime.notices(appContext, call.argument<String>("userId").orEmpty()),
        )
        "acknowledgeBloodPressureReminderNotice" -> result.success(
          NativeBloodPressureReminderRuntime.acknowledgeNotice(
            appContext,
            call.argument<String>("userId").orEmpty(),
            call.argument<String>("id").orEmpty(),
          ),
        )
        "clearBloodPressureReminderData" -> result.success(
          NativeBloodPressureReminderRuntime.clearData(
            appContext,
            call.argument<String>("userId"),
            call.argument<Boolean>("all") == true,
          ),
        )
        "getHistorySyncSnapshot" -> result.success(controller.getHistorySyncSnapshot())
        "bindF01StepsEvidenceScope" -> {
          result.success(controller.bindF01StepsEvidenceScope(
            call.argument<String>("userId").orEmpty(),
            call.argument<String>("deviceId").orEmpty(),
            call.argument<Boolean>("migrate") == true,
          ))
        }
        "sendSleep0405" -> result.success(controller.sendSleep0405(call.argument<String>("reason") ?: "background"))
        "sendSleep0403ForEmptyFlash" -> result.success(controller.sendSleep0403ForEmptyFlash(call.argument<String>("reason") ?: "empty_flash"))
        "startRealtimeHeartRate" -> result.success(controller.startRealtimeHeartRate())
        "stopRealtimeHeartRate" -> result.success(controller.stopRealtimeHeartRate())
        "startRealtimeBloodPressure" -> result.success(controller.startRealtimeBloodPressure())
        "stopRealtimeBloodPressure" -> result.success(controller.stopRealtimeBloodPressure())
        "startRealtimeSpO2" -> result.success(controller.startRealtimeSpO2())
        "stopRealtimeSpO2" -> result.success(controller.stopRealtimeSpO2())
        "startRealtimeEmotionStress" -> result.success(controller.startRealtimeEmotionStress())
        "stopRealtimeEmotionStress" -> result.success(controller.stopRealtimeEmotionStress())
        "startRealtimeTemperature" -> result.success(controller.startRealtimeTemperature())
        "stopRealtimeTemperature" -> result.success(controller.stopRealtimeTemperature())
        "startRealtimeHrv" -> result.success(false)
        "stopRealtimeHrv" -> result.success(false)
        "requestSleepDeviceClearAfterPersisted" -> result.success(controller.requestSleepDeviceClearAfterPersisted())
        "requestCurrentHourSteps" -> result.success(controller.requestCurrentHourSteps(call.argument<String>("reason") ?: "background"))
        "getBloodPressureSeries" -> result.success(controller.getBloodPressureSeries(call.argument<Int>("hoursBack") ?: 24))
        "getHrvSeries" -> result.success(controller.getHrvSeries(call.argument<Int>("hoursBack") ?: 24))
        "getTemperatureSeries" -> result.success(controller.getTemperatureSeries(call.argument<Int>("hoursBack") ?: 24))
        "getSpO2Series" -> result.success(controller.getSpO2Series(call.argument<Int>("hoursBack") ?: 24))
        "getStepsHourlyHistory" -> result.success(controller.getStepsHourlyHistory(call.argument<Int>("hoursBack") ?: 24))
        "getStepsHistory" -> controller.runOnBackground {
          val historyResult = controller.getStepsHistory(call.argument<Int>("daysBack") ?: 30)
          mainHandler.post { result.success(historyResult) }
        }
        "getHeartRateSeries" -> result.success(controller.getHeartRateSeries(call.argument<Int>("hoursBack") ?: 24))
        "getEmotionStressSeries" -> result.success(controller.getEmotionStressSeries(call.argument<Int>("hoursBack") ?: 24))
        "getSleepHistory" -> controller.runOnBackground {
          val historyResult = controller.getSleepHistory(call.argument<Int>("daysBack") ?: 7)
          mainHandler.post { result.success(historyResult) }
        }
        "getLastNightSleep" -> controller.runOnBackground {
          val personalResult = controller.getLastNightSleep()
          mainHandler.post { result.success(personalResult) }
        }
        "getStandHistory" -> controller.runOnBackground {
          val standResult = controller.getStandHistory(call.argument<Int>("daysBack") ?: 30)
          mainHandler.post { result.success(standResult) }
        }
        "getAutoDetectIntervalMinutes" -> result.success(controller.getAutoDetectIntervalMinutes())
        "getConfirmedAutoDetectIntervalMinutes" -> result.success(controller.getConfirmedAutoDetectIntervalMinutes())
        "hasPendingAutoDetectIntervalChange" -> result.success(controller.hasPendingAutoDetectIntervalChange())
        "ensureStepsCalendarRollover" -> result.success(controller.ensureStepsCalendarRollover())
        "clearSleepRegeneratePending" -> {
          controller.clearSleepRegeneratePending(call.argument<String>("reason") ?: "background_skip")
          result.success(true)
        }
        "getMetricIntervalMinutes" -> result.success(controller.getMetricIntervalMinutes(call.argument<String>("metricType").orEmpty()))
        "ensureInteractiveConnection" -> {
          // Uses the same controller call and ownership recording as
          // ensureBackgroundSyncConnection, with the default reason "background_standby". Dart
          // receives only whether connected is exactly true.
          val reason = call.argument<String>("reason") ?: "background_standby"
          val waitTimeoutMs = (call.argument<Number>("waitTimeoutMs"))?.toLong() ?: 25_000L
          controller.runOnBackground {
            val connectResult = controller.ensureBackgroundSyncConnection(reason, waitTimeoutMs)
            rememberTaskStartedConnection(connectResult)
            mainHandler.post {
              result.success(connectResult["connected"] == true)
            }
          }
        }
        "triggerSleepRecoveryPull" -> result.success(controller.triggerSleepRecoveryPull())
        "completeHistoryInboxReceipt" -> result.success(controller.completeHistoryInboxReceipt(call.argument<String>("receiptId").orEmpty()))
        "deferHistoryInboxReceipt" -> result.success(controller.deferHistoryInboxReceipt(call.argument<String>("receiptId").orEmpty()))
        "getNativeCapabilities" -> result.success(controller.getNativeCapabilities())
        "getTodaySummary" -> result.success(controller.getTodaySummary())
        "getSleepDebugSnapshot" -> result.success(controller.getSleepDebugSnapshot())
        "appendFlutterError" -> {
          val msg = call.argument<String>("message").orEmpty()
          controller.appendFlutterError(msg)
          result.success(true)
        }
        "getBackgroundPersistenceState" -> result.success(controller.getBackgroundPersistenceState(call.argument<String>("deviceId").orEmpty()))
        "setHealthGuardSessionActive" -> {
          val active = call.argument<Boolean>("active") == true
          // When activitySleepOnly is omitted, the currently stored value is kept, so a caller can
          // toggle active alone.
          val activitySleepOnly = call.argument<Boolean>("activitySleepOnly")
            ?: HealthGuardSessionState.isActivitySleepOnly(appContext)
          HealthGuardSessionState.update(appContext, active, activitySleepOnly)
          result.success(true)
        }
        "setResidentStatusBarNotificationEnabled" -> {
          // Only an explicit false disables the resident notification.
          val enabled = call.argument<Boolean>("enabled") != false
          // The alert engine runs only when the resident notification is enabled and a
          // health-guard session is active; in every other case it is stopped.
          SampleBleService.setResidentEnabled(appContext, enabled)
          if (enabled && HealthGuardSessionState.isActive(appContext)) {
            NativeHealthAlertEngine.start(appContext)
          } else {
            NativeHealthAlertEngine.stop(appContext)
          }
          result.success(true)
        }
        "handleBloodPressureReminderEvent" -> {
          @Suppress("UNCHECKED_CAST")
          val event = call.argument<Map<String, Any?>>("event") ?: emptyMap()
          NativeBloodPressureReminderRuntime.handleEvent(appContext, event, call.argument<String>("userId").orEmpty())
          result.success(true)
        }
        "handleChargingReminderEvent" -> {
          @Suppress("UNCHECKED_CAST")
          val event = call.argument<Map<String, Any?>>("event") ?: emptyMap()
          NativeChargingReminder.handleEvent(appContext, event, call.argument<String>("userId").orEmpty())
          // Replies with null instead of a Boolean, unlike the blood-pressure reminder branch
          // above.
          result.success(null)
        }
        "isResidentStatusBarNotificationActive" -> {
          result.success(SampleBleService.isResidentNotificationActive(appContext))
        }
        "postHealthReminderNotification" -> {
          // A missing id becomes 0, which the posting method raises to its floor of 2001.
          val id = call.argument<Int>("id") ?: 0
          val title = call.argument<String>("title")?.trim().orEmpty()
          val content = call.argument<String>("content")?.trim().orEmpty()
          val critical = call.argument<Boolean>("critical") == true
          // A title or content that is blank after trimming posts nothing and answers false.
          if (title.isEmpty() || content.isEmpty()) {
            result.success(false)
          } else {
            result.success(postHealthReminderNotification(id, title, content, critical))
          }
        }
        "postFamilyCriticalAlertNotification" -> {
          val id = call.argument<Int>("id") ?: 0
          val title = call.argument<String>("title")?.trim().orEmpty()
          val content = call.argument<String>("content")?.trim().orEmpty()
          if (title.isEmpty() || content.isEmpty()) {
            result.success(false)
          } else {
            result.success(postFamilyCriticalAlertNotification(id, title, content))
          }
        }
        else -> result.notImplemented()
      }
    }
  }

  /**
   * Returns false without posting in three cases: a critical reminder while activity-sleep-only
   * mode is set, a missing POST_NOTIFICATIONS grant on Android 13 and later, or no
   * NotificationManager. In every other case it posts and returns true.
   */
  private fun postHealthReminderNotification(
    id: Int,
    title: String,
    content: String,
    critical: Boolean,
  ): Boolean {
    if (critical && HealthGuardSessionState.isActivitySleepOnly(appContext)) {
      return false
    }
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(
        appContext,
        Manifest.permission.POST_NOTIFICATIONS,
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }
    // Makes sure the channel exists before building, since on Android 8 and later a notification
    // is posted to a channel by id; the ensure call returns that id.
    val channelId =
      if (critical) {
        HealthNotificationSoundManager.ensureHealthCriticalAlertChannel(appContext)
      } else {
        HealthNotificationSoundManager.ensureHealthReminderChannel(appContext)
      }
    val manager = appContext.getSystemService(NotificationManager::class.java) ?: return false
    // Falls back to an explicit MainActivity intent when the package has no launcher intent.
    val launchIntent =
      appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        ?: Intent(appContext, MainActivity::class.java)
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. FLAG_UPDATE_CURRENT
    // refreshes an existing intent that has the same request code.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val pendingIntent =
      PendingIntent.getActivity(appContext, id.coerceAtLeast(2001), launchIntent, flags)
    val sound =
      if (critical) {
        HealthNotificationSoundManager.criticalSoundUri(appContext)
      } else {
        HealthNotificationSoundManager.normalSoundUri(appContext)
      }
    val notification =
      NotificationCompat.Builder(appContext, channelId)
        .setSmallIcon(
          if (critical) {
            android.R.drawable.stat_sys_warning
          } else {
            android.R.drawable.stat_notify_more
          },
        )
        .setContentTitle(title)
        .setContentText(content)
        .setStyle(NotificationCompat.BigTextStyle().bigText(content))
        .setAutoCancel(true)
        .setSound(sound)
        .setContentIntent(pendingIntent)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setCategory(
          if (critical) {
            NotificationCompat.CATEGORY_EVENT
          } else {
            NotificationCompat.CATEGORY_STATUS
          },
        )
        .setPriority(
          if (critical) {
            NotificationCompat.PRIORITY_MAX
          } else {
            NotificationCompat.PRIORITY_HIGH
          },
        )
        .build()
    // Uses the same floored id as the PendingIntent, so posting again with an id at or below 2001
    // replaces the earlier notification.
    manager.notify(id.coerceAtLeast(2001), notification)
    return true
  }

  /**
   * Family alerts are suppressed whenever activity-sleep-only mode is set, with no critical flag
   * to check. Otherwise it follows the same permission and manager checks as health reminders.
   */
  private fun postFamilyCriticalAlertNotification(id: Int, title: String, content: String): Boolean {
    if (HealthGuardSessionState.isActivitySleepOnly(appContext)) {
      return false
    }
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(
        appContext,
        Manifest.permission.POST_NOTIFICATIONS,
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }
    val channelId = HealthNotificationSoundManager.ensureFamilyCriticalAlertChannel(appContext)
    val manager = appContext.getSystemService(NotificationManager::class.java) ?: return false
    val launchIntent =
      appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        ?: Intent(appContext, MainActivity::class.java)
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val pendingIntent =
      PendingIntent.getActivity(appContext, id.coerceAtLeast(5200), launchIntent, flags)
    val notification =
      NotificationCompat.Builder(appContext, channelId)
        .setSmallIcon(android.R.drawable.stat_sys_warning)
        .setContentTitle(title)
        .setContentText(content)
        .setStyle(NotificationCompat.BigTextStyle().bigText(content))
        .setAutoCancel(true)
        .setSound(HealthNotificationSoundManager.criticalSoundUri(appContext))
        .setContentIntent(pendingIntent)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setCategory(NotificationCompat.CATEGORY_EVENT)
        .setVibrate(longArrayOf(0, 600, 200, 600, 200, 900))
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .build()
    manager.notify(id.coerceAtLeast(5200), notification)
    return true
  }

  /**
   * Clears both sinks and releases any owned connection, but leaves the channel handlers
   * registered on the messenger.
   */
  fun detach() {
    NativeBleRuntime.setSxrEventSink(appContext, eventSinkOwner, null)
    NativeBleRuntime.setSxrUiSink(appContext, uiSinkOwner, null)
    releaseTaskConnectionIfOwned()
  }

  /**
   * The id is taken and cleared under the lock, so two concurrent calls cannot both act on the
   * same connection.
   */
  private fun releaseTaskConnectionIfOwned() {
    val trackedConnectionId = synchronized(this) {
      val current = taskStartedConnectionId?.trim().orEmpty()
      taskStartedConnectionId = null
      current
    }
    // No recorded id means this instance started nothing, so nothing is released.
    if (trackedConnectionId.isBlank()) return
    val capabilities = controller.getNativeCapabilities()
    val appForeground = capabilities["appInForeground"] == true
    // Reads the shared_preferences plugin's store, where Dart-side keys carry the "flutter."
    // prefix; the keep-alive policy defaults to false.
    val prefs = appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    val keepAlive = prefs.getBoolean("flutter.general.keep_alive", false)
    // The release policy itself is decided by shouldReleaseF01TaskConnection from foreground state
    // and the keep-alive setting.
    val shouldDisconnect = shouldReleaseF01TaskConnection(
      taskStartedConnection = true,
      appInForeground = appForeground,
      generalResidentPolicy = keepAlive,
    )
    val connectedMac = capabilities["connectedMac"]?.toString()?.trim().orEmpty()
    val connectingId = capabilities["connectingId"]?.toString()?.trim().orEmpty()
    // Disconnects only if the tracked id still matches the connected MAC or the connecting id,
    // ignoring case, so "aa:bb" matches "AA:BB". Otherwise the current link is left alone. The id
    // is already cleared, so a skipped release is never retried.
    if (shouldDisconnect &&
      (trackedConnectionId.equals(connectedMac, ignoreCase = true) ||
        trackedConnectionId.equals(connectingId, ignoreCase = true))
    ) {
      Log.i("BackgroundBleChannel", "release_task_connection id=$trackedConnectionId connected=$connectedMac connecting=$connectingId")
      controller.runOnBackground {
        // The disconnect runs on the background executor, so detach and the method-channel reply
        // do not wait for it.
        controller.disconnect(trackedConnectionId, true, false)
      }
    } else if (shouldDisconnect) {
      Log.i("BackgroundBleChannel", "skip releasing stale task connection id=$trackedConnectionId connected=$connectedMac connecting=$connectingId")
    }
  }
}
