package com.lormevia.app.lormevia_app

import android.os.Handler
import android.os.Looper
import com.ryanheise.audioservice.AudioServiceActivity
import com.meltelio.sdk.ble.keepfit.client.SampleBleService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class MainActivity : AudioServiceActivity() {
  private val androidLogcatReader = AndroidLogcatReader()
  /**
   * Used only as an identity key when asking NativeBleRuntime about event subscriptions. It
   * carries no state, and a new activity instance gets a new owner.
   */
  private val sxrEventSinkOwner = Any()

  // Routes method-channel calls from Flutter to the native controller and helpers.
  private fun handleSxrMethodCall(controller: SxrBleController, call: MethodCall, result: MethodChannel.Result) {
    // Every call except those allowed before privacy consent is rejected here until consent is
    // accepted, so nothing below runs for a call that is not on that list.
    if (!isPrivacyConsentAccepted() && !isSxrMethodAllowedBeforePrivacy(call.method)) {
      result.error(
        "PRIVACY_NOT_ACCEPTED",
        NativeAppLocalization.text(this, "error.privacyConsent"),
        null,
      )
      return
    }
    // Any method name not listed here answers notImplemented instead of an error.
    when (call.method) {
      "syncBedtimeReminderSchedule" -> {
        BedtimeReminderScheduler.update(
          applicationContext,
          enabled = call.argument<Any>("enabled") == true,
          bedtimeMinutes = call.argument("bedtimeMinutes"),
          title = call.argument("title"),
          content = call.argument("content"),
        )
        result.success(true)
      }
      "syncMensHealthReminderSchedule" -> {
        // The scheduler's result is ignored; this branch always answers true.
        MensHealthReminderScheduler.update(applicationContext, call.argument("plans") ?: emptyList<Any?>())
        result.success(true)
      }
      "syncWellnessReminderSchedule" -> {
        val plans = call.argument<List<Any?>>("plans") ?: emptyList()
        try {
          // Returns false when notifications cannot be posted, even if the schedule was stored. A
          // throwing scheduler is reported as an error rather than crashing the channel.
          result.success(
            MensHealthReminderScheduler.update(
              applicationContext,
              plans,
              call.argument("userId") ?: "",
            ) && canPostNotifications(),
          )
        } catch (e: Exception) {
          result.error("wellness_reminder_unavailable", "Schedule did not complete", null)
        }
      }
      "wellnessNotificationsEnabled" -> result.success(canPostNotifications())
      "setWomensHealthReminderEligibility" -> {
        WomensHealthReminderScheduler.updateEligibility(
          applicationContext,
          call.argument("userId") ?: "",
          call.argument<Any>("allowed") == true,
        )
        result.success(true)
      }
      "syncWomensHealthReminderSchedule" -> {
        WomensHealthReminderScheduler.update(
          applicationContext,
          call.argument("plans") ?: emptyList<Any?>(),
          call.argument("userId") ?: "",
        )
        result.success(true)
      }
      "exportWellnessPdf" -> {
        val lines = call.argument<List<String>>("lines") ?: emptyList()
        // The export runs on a plain thread. Both outcomes are delivered through runOnUiThread,
        // because Flutter expects MethodChannel results on the platform thread.
        Thread {
          try {
            val path = WellnessPdfExporter.export(applicationContext, lines)
            runOnUiThread { result.success(path) }
          } catch (e: Exception) {
            runOnUiThread { result.error("wellness_pdf_unavailable", "Export did not complete", null) }
          }
        }.start()
      }
      "listChargingReminderNotices" -> {
        val userId = call.argument<String>("userId") ?: ""
        result.success(NativeChargingReminder.pending(applicationContext, userId))
      }
      "acknowledgeChargingReminderNotice" -> {
        val userId = call.argument<String>("userId") ?: ""
        val id = call.argument<String>("id") ?: ""
        NativeChargingReminder.acknowledge(applicationContext, userId, id)
        result.success(null)
      }
      "handleChargingReminderEvent" -> {
        val event = call.argument<Map<String, Any?>>("event") ?: emptyMap()
        val userId = call.argument<String>("userId") ?: ""
        NativeChargingReminder.handleEvent(applicationContext, event, userId)
        // After the event is applied, answers whether any charging notices are now pending for
        // this user.
        result.success(NativeChargingReminder.pending(applicationContext, userId).isNotEmpty())
      }
      "listBloodPressureReminderNotices" -> {
        result.success(NativeBloodPressureReminderRuntime.notices(applicationContext, call.argument("userId") ?: ""))
      }
      "acknowledgeBloodPressureReminderNotice" -> {
        result.success(NativeBloodPressureReminderRuntime.acknowledgeNotice(
          applicationContext,
          call.argument("userId") ?: "",
          call.argument("id") ?: "",
        ))
      }
      "clearBloodPressureReminderData" -> {
        // userId is passed through as nullable here, unlike the other blood pressure calls. Only a
        // literal true for "all" widens the clear.
        result.success(NativeBloodPressureReminderRuntime.clearData(
          applicationContext,
          call.argument("userId"),
          call.argument<Any>("all") == true,
        ))
      }
      "resumeBloodPressureReminders" -> {
        NativeBloodPressureReminderRuntime.resume(applicationContext, call.argument("userId") ?: "")
        result.success(true)
      }
      "handleBloodPressureReminderEvent" -> {
        NativeBloodPressureReminderRuntime.handleEvent(
          applicationContext,
          call.argument("event") ?: emptyMap(),
          call.argument("userId") ?: "",
        )
        result.success(true)
      }
      "onPrivacyConsentAccepted" -> {
        // Consent unlocks the gated calls above, so foreground state, the BLE service and push
        // setup are started in that order right away.
        controller.setAppInForeground(true)
        ensureBleServiceStarted()
        ensureJPushReady()
        result.success(true)
      }
      "scan" -> {
        // With no timeout argument the scan runs for 7000 ms.
        val timeoutMs = call.argument<Number>("timeoutMs")?.toLong() ?: 7000L
        if (!ensureF01PrerequisitesForUserAction(F01BlePermissionGate.Operation.SCAN)) {
          result.error("BLE_PREREQUISITES_REQUIRED", NativeAppLocalization.text(this, "permission.prerequisiteError"), null)
          return
        }
        controller.runOnBackground {
          val devices = controller.scan(timeoutMs)
          runOnUiThread { result.success(devices) }
        }
      }
      "connect" -> {
        val id = call.argument<String>("id") ?: ""
        val name = call.argument<String>("name") ?: ""
        // Computed before the blank-id check. An omitted addressHint falls back to id, so a blank
        // id gives a blank hint too, but the check below still rejects it.
        val resolvedId = resolveBleConnectId(id, call.argument("addressHint") ?: id)
        if (id.isBlank()) {
          result.error("BLE_CONNECT_INVALID", NativeAppLocalization.text(this, "permission.connectInvalid"), null)
          return
        }
        if (!ensureF01PrerequisitesForUserAction(F01BlePermissionGate.Operation.CONNECT)) {
          result.error("BLE_PREREQUISITES_REQUIRED", NativeAppLocalization.text(this, "permission.prerequisiteError"), null)
          return
        }
        // The active vendor is persisted as "f01" before the service starts, so anything that
        // reads this preference during startup already sees the F01 path.
        getSharedPreferences("lormevia_ble", MODE_PRIVATE).edit().putString("active_vendor", "f01").apply()
        ensureBleServiceStarted()
        // The reply is sent before connectAsync is queued. A true result means the request was
        // accepted, not that the device connected; the outcome has to come from another channel.
        runOnUiThread { result.success(true) }
        controller.runUserConnectWork {
          controller.connectAsync(resolvedId, name, userInitiated = true)
        }
      }
      "prepareBleUserConnect" -> {
        getSharedPreferences("lormevia_ble", MODE_PRIVATE).edit().putString("active_vendor", "f01").apply()
        ensureBleServiceStarted()
        // The reply is sent only when runUserConnectWork runs this block. Flutter's await
        // therefore finishes at that point, not right after the service-start request.
        controller.runUserConnectWork {
          runOnUiThread { result.success(true) }
        }
      }
      "rememberPreferredDevice" -> {
        val id = call.argument<String>("id") ?: ""
        val name = call.argument<String>("name") ?: ""
        val vendor = call.argument<String>("vendor") ?: ""
        val addressHint = call.argument<String>("addressHint") ?: id
        if (id.isBlank()) {
          result.error("BLE_CONNECT_INVALID", NativeAppLocalization.text(this, "permission.connectInvalid"), null)
          return
        }
        controller.runOnBackground {
          result.success(controller.rememberPreferredDevice(id, name, vendor, addressHint))
        }
      }
      "listKnownDevices" -> {
        result.success(controller.listKnownDevices())
      }
      "setPairingScanMode" -> {
        val active = call.argument<Any>("active") == true
        controller.runOnBackground {
          controller.setPairingScanMode(active)
          result.success(true)
        }
      }
      "ensureAutoReconnect" -> {
        result.success(controller.ensureAutoReconnect())
      }
      "clearManualDisconnectHoldForAppOpen" -> {
        result.success(controller.clearManualDisconnectHoldForAppOpen())
      }
      "ensureInteractiveConnection" -> {
        // The "reason" argument is used as the target tag, defaulting to "ui".
        val target = call.argument<String>("reason") ?: "ui"
        // The defaults are a 90 s hold and a 12 s wait. The wait applies only when waitReady is
        // literally true.
        val holdMs = call.argument<Number>("holdMs")?.toLong() ?: 90_000L
        val waitReady = call.argument<Any>("waitReady") == true
        val waitTimeoutMs = call.argument<Number>("waitTimeoutMs")?.toLong() ?: 12_000L
        // userInitiated defaults to true. Only an explicit false marks the request as background.
        val userInitiated = call.argument<Any>("userInitiated") != false
        controller.runOnBackground {
          result.success(
            if (waitReady) controller.ensureInteractiveConnectionAndWait(
              target,
              holdMs,
              waitTimeoutMs,
              userInitiated,
            ) else controller.ensureInteractiveConnection(target, holdMs, userInitiated)
          )
        }
      }
      "disconnect" -> {
        val id = call.argument<String>("id") ?: ""
        controller.runOnBackground {
          controller.disconnect(id)
          result.success(true)
        }
      }
      "disconnectForSwitching" -> {
        val id = call.argument<String>("id") ?: ""
        controller.runOnBackground {
          // Unlike "disconnect", the connection state is kept so that a switch to another device
          // can follow.
          controller.disconnect(id, resetConnectionState = false)
          result.success(true)
        }
      }
      "stopScan" -> {
        controller.runOnBackground {
          controller.stopScan()
          result.success(true)
        }
      }
      "getTodaySummary" -> result.success(controller.getTodaySummary())
      "getFirmwareUpdateState" -> controller.runOnBackground {
        val state = controller.getFirmwareUpdateState()
        runOnUiThread { result.success(state) }
      }
      "checkFirmwareUpdate" -> {
        val deviceId = call.argument<String>("deviceId")
        controller.runOnBackground {
          val update = controller.checkFirmwareUpdate(deviceId)
          runOnUiThread { result.success(update) }
        }
      }
      "requestFirmwareVersion" -> {
        val deviceId = call.argument<String>("deviceId")
        controller.runOnBackground {
          val version = controller.requestFirmwareVersion(deviceId)
          runOnUiThread { result.success(version) }
        }
      }
      "startFirmwareUpdate" -> {
        val deviceId = call.argument<String>("deviceId")
        val url = call.argument<String>("url")
        val version = call.argument<String>("version")
        val accessToken = call.argument<String>("accessToken")
        controller.runOnBackground {
          val started = controller.startFirmwareUpdate(deviceId, url, version, accessToken)
          runOnUiThread { result.success(started) }
        }
      }
      "getSpO2Series" -> result.success(controller.getSpO2Series(call.argument<Int>("hoursBack") ?: 24))
      "isBluetoothEnabled" -> result.success(controller.isBluetoothEnabled())
      "needsBatteryOptimizationDisabled" ->
        result.success(controller.needsBatteryOptimizationDisabled(this))
      "getHeartRateSeries" -> result.success(controller.getHeartRateSeries(call.argument<Int>("hoursBack") ?: 24))
      "requestBluetoothEnable" -> requestSystemBluetoothEnable(result)
      "findRing" -> controller.runOnBackground { runOnUiThread { result.success(controller.findRing()) } }
      "findRingSignalStrength" -> controller.runOnBackground {
        val signal = controller.findRingSignalStrength()
        runOnUiThread { result.success(signal) }
      }
      "peekFindRingSignalStrength" -> controller.runOnBackground {
        runOnUiThread { result.success(controller.peekFindRingSignalStrength()) }
      }
      "setVerboseDeviceProtocolLog" -> result.success(
        controller.setVerboseDeviceProtocolLog(call.argument<Any>("enabled") == true)
      )
      "openAppNotificationSettings" ->
        result.success(controller.openAppNotificationSettings())
      "simulateNotificationSound" -> {
        // The type is trimmed and lowercased with Locale.ROOT, so "Critical " still matches, and
        // device locales with special casing rules (such as Turkish i) cannot change the
        // comparison. Any other value, or none, is treated as normal.
        val requestedType = call.argument<String>("type")?.trim()?.lowercase(Locale.ROOT)
        val critical = requestedType == "critical"
        // The delay is clamped to 0–30 seconds; a negative or missing value posts immediately.
        val delaySeconds = (call.argument<Int>("delaySeconds") ?: 0).coerceIn(0, 30)
        // The base is 8901 for normal or 8902 for critical, plus the current millisecond within
        // the second. For example, a clock ending in 437 gives 9338 normal or 9339 critical. The
        // ranges 8901–9900 and 8902–9901 overlap, so the id alone does not identify the type.
        val notificationId = (if (critical) 8902 else 8901) +
          (System.currentTimeMillis() % 1000L).toInt()
        val title = call.argument<String>("title")?.trim().orEmpty()
          .ifBlank {
            // This fallback text is used when the title is missing or only whitespace.
            if (critical) "异常报警测试" else "普通提醒测试"
          }
        val content = call.argument<String>("content")?.trim().orEmpty()
          .ifBlank {
            if (critical) "这是一条模拟健康异常报警。" else "这是一条模拟健康提醒。"
          }
        // On the delayed path, the playback service is started now with the same delay, and only
        // the notification post waits on the main looper. "posted" is reported true at scheduling
        // time, even though no notification exists yet.
        val delivery = if (delaySeconds > 0) {
          val started = HealthAlertPlaybackService.start(
            applicationContext,
            critical,
            delaySeconds * 1000L,
          )
          Handler(Looper.getMainLooper()).postDelayed({
            postHealthReminderNotification(
              notificationId,
              title,
              content,
              critical,
              soundStarted = started,
            )
          }, delaySeconds * 1000L)
          // The path string tells Flutter whether the background playback service accepted the
          // start. If it did not, only the delayed post was scheduled.
          NotificationDeliveryResult(true, if (started) "background_service_scheduled" else "scheduled_${delaySeconds}s")
        } else {
          // Only the immediate path returns the real delivery outcome, including sound, vibration
          // and blockers.
          postHealthReminderNotification(notificationId, title, content, critical)
        }
        result.success(
          mapOf(
            "posted" to delivery.posted,
            "type" to if (critical) "critical" else "normal",
            "deliveryPath" to delivery.path,
            "soundStarted" to delivery.soundStarted,
            "vibrationStarted" to delivery.vibrationStarted,
            "attentionBlockers" to delivery.blockers,
            "diagnostics" to HealthNotificationSoundManager.diagnostics(applicationContext),
          ),
        )
      }
      "postHealthReminderNotification" -> {
        // A missing id becomes 0.
        val id = call.argument<Int>("id") ?: 0
        val title = call.argument<String>("title")?.trim().orEmpty()
        val content = call.argument<String>("content")?.trim().orEmpty()
        val critical = call.argument<Any>("critical") == true
        val soundMode = call.argument<String>("soundMode")
        val soundProfile = call.argument<String>("soundProfile")
        // Title and content are trimmed first, so whitespace-only text is rejected. It returns
        // false instead of an error.
        if (title.isEmpty() || content.isEmpty()) {
          result.success(false)
        } else {
          val delivery = postHealthReminderNotification(
            id = id,
            title = title,
            content = content,
            critical = critical,
            soundMode = soundMode,
            soundProfile = soundProfile,
          )
          result.success(delivery.posted)
        }
      }
      "postFamilyCriticalAlertNotification" -> {
        val id = call.argument<Int>("id") ?: 0
        val title = call.argument<String>("title")?.trim().orEmpty()
        val content = call.argument<String>("content")?.trim().orEmpty()
        val soundMode = call.argument<String>("soundMode")
        if (title.isEmpty() || content.isEmpty()) {
          result.success(false)
        } else {
          result.success(
            postFamilyCriticalAlertNotification(
              id = id,
              title = title,
              content = content,
              soundMode = soundMode,
            ).posted,
          )
        }
      }
      "isHealthEventSubscriptionActive" -> {
        result.success(
          NativeBleRuntime.hasSxrEventSubscription(
            sxrEventSinkOwner,
            call.argument<String>("subscriptionId"),
          ),
        )
      }
      "getEcgSeries" -> controller.runOnBackground {
        val sessions = controller.getEcgSeries(
          deviceId = call.argument<String>("deviceId"),
          hoursBack = call.argument<Number>("hoursBack")?.toInt() ?: 24,
        )
        runOnUiThread { result.success(sessions) }
      }
      "getTemperatureSeries" -> result.success(controller.getTemperatureSeries(call.argument<Int>("hoursBack") ?: 24))
      "getSleepHistory" -> controller.runOnBackground {
        val sessions = controller.getSleepHistory(
          days = call.argument<Number>("days")?.toInt() ?: 30,
          deviceId = call.argument<String>("deviceId"),
        )
        runOnUiThread { result.success(sessions) }
      }
      "getStepsHistory" -> controller.runOnBackground {
        val days = controller.getStepsHistory(
          days = call.argument<Number>("days")?.toInt() ?: 180,
          deviceId = call.argument<String>("deviceId"),
        )
        runOnUiThread { result.success(days) }
      }
      "getStepsHourlyHistory" -> result.success(
        controller.getStepsHourlyHistory(call.argument<Int>("hoursBack") ?: 24),
      )
      "requestCurrentHourSteps" -> result.success(
        controller.requestCurrentHourSteps(call.argument<String>("reason") ?: "flutter"),
      )
      "getStandHistory" -> controller.runOnBackground {
        val days = controller.getStandHistory(
          days = call.argument<Number>("days")?.toInt() ?: 180,
          deviceId = call.argument<String>("deviceId"),
        )
        runOnUiThread { result.success(days) }
      }
      "getLastNightSleep" -> controller.runOnBackground {
        result.success(controller.getLastNightSleep())
      }
      "getBloodPressureSeries" -> result.success(controller.getBloodPressureSeries(call.argument<Int>("hoursBack") ?: 24))
      "getHrvSeries" -> controller.runOnBackground {
        val points = controller.getHrvSeries(
          deviceId = call.argument<String>("deviceId"),
          hoursBack = call.argument<Number>("hoursBack")?.toInt() ?: 24,
        )
        runOnUiThread { result.success(points) }
      }
      "getEmotionStressSeries" -> controller.runOnBackground {
        val points = controller.getEmotionStressSeries(
          deviceId = call.argument<String>("deviceId"),
          hoursBack = call.argument<Number>("hoursBack")?.toInt() ?: 24,
        )
        runOnUiThread { result.success(points) }
      }
      "deleteEmotionStressHistory" -> result.success(controller.deleteEmotionStressHistory())
      "startRealtimeHeartRate" -> result.success(controller.startRealtimeHeartRate())
      "startRealtimeSpO2" -> result.success(controller.startRealtimeSpO2())
      "startRealtimeBloodPressure" -> result.success(controller.startRealtimeBloodPressure())
      "startRealtimeTemperature" -> result.success(controller.startRealtimeTemperature())
      "startRealtimeEmotionStress" -> result.success(controller.startRealtimeEmotionStress())
      "isRealtimeMeasurementSupported" -> {
        // Every measurement name except "hrv" is reported as supported, including an empty or
        // unknown name.
        result.success((call.argument<String>("measurement") ?: "") != "hrv")
      }
      "stopRealtimeHeartRate" -> result.success(controller.stopRealtimeHeartRate())
      "stopRealtimeSpO2" -> result.success(controller.stopRealtimeSpO2())
      "stopRealtimeBloodPressure" -> result.success(controller.stopRealtimeBloodPressure())
      "stopRealtimeTemperature" -> result.success(controller.stopRealtimeTemperature())
      "stopRealtimeEmotionStress" -> result.success(controller.stopRealtimeEmotionStress())
      "getActiveRealtimeMeasurements" -> result.success(controller.getActiveRealtimeMeasurements())
      "getDeviceManufacturer" -> result.success(controller.getDeviceManufacturer())
      "getDeviceBrand" -> result.success(controller.getDeviceBrand())
      "isResidentStatusBarNotificationActive" -> {
        result.success(
          SampleBleService.isResidentNotificationActive(this)
        )
      }
      "setResidentStatusBarNotificationEnabled" -> {
        // The resident notification is enabled unless "enabled" is explicitly false.
        val enabled = call.argument<Any>("enabled") != false
        SampleBleService.setResidentEnabled(this, enabled)
        // The alert engine runs only while both the resident notification and a health-guard
        // session are active. Turning the resident notification on outside a session still stops
        // the engine.
        if (enabled && HealthGuardSessionState.isActive(this)) {
          NativeHealthAlertEngine.start(this)
        } else {
          NativeHealthAlertEngine.stop(this)
        }
        result.success(true)
      }
      "setHealthGuardSessionActive" -> {
        val active = call.argument<Any>("active") == true
        HealthGuardSessionState.update(
          applicationContext,
          active,
          call.argument<Boolean>("activitySleepOnly")
            ?: HealthGuardSessionState.isActivitySleepOnly(applicationContext),
        )
        result.success(true)
      }
      "setLaunchAppOnBleConnect" -> {
        controller.setLaunchAppOnBleConnect(
          call.argument<Any>("enabled") != false,
        )
        result.success(true)
      }
      "setAggressiveBleKeepAlive" -> {
        controller.setAggressiveBleKeepAlive(call.argument<Any>("enabled") == true)
        result.success(true)
      }
      "getAndroidLogcat" -> result.success(
        androidLogcatReader.read(call.argument<Int>("limit") ?: 500),
      )
      "getUnifiedDiagnosticTrace" -> result.success(
        controller.getUnifiedDiagnosticTrace(call.argument<Int>("limit") ?: 4000)
      )
      "copyBleDiagnosticText" -> result.success(
        controller.copyTextToSystemClipboard(call.argument<String>("text") ?: "")
      )
      "shareBleDiagnosticFile" -> {
        result.success(shareBleDiagnosticFile(call.argument<String>("path")?.trim().orEmpty()))
      }
      "appendFlutterError" -> {
        controller.appendFlutterError(call.argument<String>("message") ?: "")
        result.success(true)
      }
      "getHistorySyncSnapshot" -> result.success(controller.getHistorySyncSnapshot())
      "openBluetoothSettings" -> result.success(controller.openBluetoothSettings())
      "openLocationSettings" -> result.success(controller.openLocationSettings())
      "openNotificationAccessSettings" ->
        result.success(controller.openNotificationAccessSettings())
      "openAutoStartSettings" -> result.success(controller.openAutoStartSettings())
      "openBatteryOptimizationSettings" ->
        result.success(controller.openBatteryOptimizationSettings(this))
      "openAppDetailsSettings" -> result.success(controller.openAppDetailsSettings())
      "openNotificationSoundSettings" -> result.success(
        HealthNotificationSoundManager.openNotificationSettings(
          applicationContext,
          call.argument<String>("type"),
        ),
      )
      "getNotificationSoundDiagnostics" -> result.success(
        HealthNotificationSoundManager.diagnostics(applicationContext),
      )
      "refreshLocalizedNotificationChannels" -> {
        NativeAppLocalization.refreshExistingChannels(this)
        LormeViaHealthWidgetProvider.requestUpdate(applicationContext)
        result.success(null)
      }
      "previewCriticalAlertSound" -> result.success(
        previewCriticalAlertSound(call.argument<String>("soundMode")),
      )
      "getNativeCapabilities" -> result.success(controller.getNativeCapabilities())
      "setSmartVideoControlEnabled" -> {
        val enabled = call.argument<Any>("enabled") == true
        controller.runOnBackground {
          result.success(controller.setSmartVideoControlEnabled(enabled))
        }
      }
      "getSmartVideoControlDiagnostics" -> result.success(controller.getSmartVideoControlDiagnostics())
      "getSmartVideoControlEnabled" -> result.success(controller.getSmartVideoControlEnabled())
      "startDeviceGuardian" -> result.success(controller.startDeviceGuardian())
      "refreshDeviceGuardian" -> result.success(controller.refreshDeviceGuardian())
      "stopDeviceGuardian" -> result.success(controller.stopDeviceGuardian())
      "restoreFactorySettings" -> result.success(
        controller.sendDeviceControlCommand("0507", call.argument<String>("deviceId")),
      )
      "powerOffDevice" -> result.success(
        controller.sendDeviceControlCommand("0602", call.argument<String>("deviceId")),
      )
      "triggerDeveloperFullSync" -> result.success(controller.triggerDeveloperFullSync())
      "sendSleep0403ForEmptyFlash" -> {
        result.success(
          controller.sendSleep0403ForEmptyFlash(
            call.argument<String>("reason") ?: "empty_flash",
            recoveryDecisionContext(call),
          )
        )
      }
      "sendSleep0405" -> {
        result.success(
          controller.sendSleep0405(
            call.argument<String>("reason") ?: "regenerate",
            recoveryDecisionContext(call),
          )
        )
      }
      "triggerSleepRecoveryPull" -> result.success(
        controller.triggerSleepRecoveryPull()
      )
      "triggerHistorySync" -> result.success(
        controller.triggerHistorySync(call.argument<Any>("userInitiated") == true)
      )
      "completeHistoryInboxReceipt" -> result.success(
        controller.completeHistoryInboxReceipt(call.argument<String>("receiptId") ?: "")
      )
      "deferHistoryInboxReceipt" -> result.success(
        controller.deferHistoryInboxReceipt(call.argument<String>("receiptId") ?: "")
      )
      "bindF01StepsEvidenceScope" -> result.success(
        controller.bindF01StepsEvidenceScope(
          call.argument<String>("userId") ?: "",
          call.argument<String>("deviceId") ?: "",
          call.argument<Any>("migrate") == true,
        )
      )
      "getF01StepsEvidence" -> result.success(
        controller.getF01StepsEvidence(
          call.argument<String>("userId") ?: "",
          call.argument<String>("deviceId") ?: "",
        )
      )
      "clearF01StepsEvidence" -> {
        controller.clearF01StepsEvidence(
          call.argument<String>("userId") ?: "",
          call.argument<String>("deviceId") ?: "",
        )
        result.success(true)
      }
      "ensureStepsCalendarRollover" -> result.success(controller.ensureStepsCalendarRollover())
      "captureSleepRawForDiagnostics" -> {
        // The timeout is read as an Int and widened; the default is 3000 ms.
        val timeoutMs = call.argument<Int>("timeoutMs")?.toLong() ?: 3_000L
        controller.runDiagnosticCaptureOnBackground {
          result.success(controller.captureSleepRawForDiagnostics(timeoutMs))
        }
      }
      "requestSleepDeviceClearAfterPersisted" -> result.success(
        controller.requestSleepDeviceClearAfterPersisted(),
      )
      "hasPendingAutoDetectIntervalChange" -> result.success(
        controller.hasPendingAutoDetectIntervalChange(),
      )
      "clearSleepRegeneratePending" -> {
        controller.clearSleepRegeneratePending(
          call.argument<String>("reason") ?: "flutter_skip",
          recoveryDecisionContext(call),
        )
        result.success(true)
      }
      "getSleepDebugSnapshot" -> result.success(controller.getSleepDebugSnapshot())
      "getLocalInstallId" -> result.success(localInstallId())
      "recoverF01TemperatureJournal" -> {
        result.success(
          controller.recoverF01TemperatureJournal(
            userId = call.argument<String>("userId") ?: "",
            deviceId = call.argument<String>("deviceId") ?: "",
            eligible = call.argument<Any>("eligible") == true,
            dayStartMs = call.argument<Number>("dayStartMs")?.toLong() ?: 0L,
          )
        )
      }
      "clearF01TemperatureJournalRecovery" -> {
        controller.clearF01TemperatureJournalRecovery(
          call.argument<String>("userId") ?: "",
          call.argument<String>("deviceId") ?: "",
        )
        result.success(true)
      }
      "recordF01HealthRecoveryDecision" -> {
        controller.recordF01HealthRecoveryDecision(
          call.argument<String>("message") ?: "",
          recoveryDecisionContext(call),
        )
        result.success(true)
      }
      "resumePendingF01HealthRecovery" -> result.success(
        controller.resumePendingF01HealthRecovery(
          call.argument<String>("reason") ?: "health_consumer_ready",
          call.argument<String>("deviceId") ?: "",
        )
      )
      "setMetricIntervalMinutes" -> {
        result.success(
          controller.setMetricIntervalMinutes(
            call.argument<String>("metricType") ?: "",
            call.argument<Int>("minutes") ?: 60,
            call.argument<Any>("enabled") != false,
          ),
        )
      }
      "setAutoDetectIntervalMinutes" -> {
        result.success(controller.setAutoDetectIntervalMinutes(call.argument<Int>("minutes") ?: 60))
      }
      "getAutoDetectIntervalMinutes" -> {
        result.success(controller.getAutoDetectIntervalMinutes())
      }
      "getConfirmedAutoDetectIntervalMinutes" -> {
        result.success(controller.getConfirmedAutoDetectIntervalMinutes())
      }
      "getMetricIntervalMinutes" -> {
        result.success(controller.getMetricIntervalMinutes(call.argument<String>("metricType") ?: ""))
      }
      "calibrateBloodPressure" -> {
        // Missing readings fall back to 120/80 before calibration is sent.
        val systolic = call.argument<Int>("systolic") ?: 120
        val diastolic = call.argument<Int>("diastolic") ?: 80
        controller.runOnBackground {
          result.success(
            controller.calibrateBloodPressure(
              systolic,
              diastolic,
            ),
          )
        }
      }
      "setActiveVendor" -> {
        // The vendor is normalised with trim and a Locale.ROOT lowercase, and it is stored even
        // when empty.
        val activeVendor = call.argument<String>("vendor")
          ?.trim()
          ?.lowercase(Locale.ROOT)
          .orEmpty()
        val prefs = getSharedPreferences("lormevia_ble", MODE_PRIVATE)
        prefs.edit().putString("active_vendor", activeVendor).apply()
        // Each branch stops the guardians that are not listed for the chosen vendor: "f01" stops
        // sr09, "rw" stops both, and "sr09" stops this controller's. Any other value, including
        // empty, stops all guardians.
        when (activeVendor) {
          "f01" -> {
            NativeBleRuntime.sr09(applicationContext).stopDeviceGuardian()
          }
          "rw" -> {
            controller.stopDeviceGuardian()
            NativeBleRuntime.sr09(applicationContext).stopDeviceGuardian()
          }
          "sr09" -> {
            controller.stopDeviceGuardian()
          }
          else -> {
            NativeBleRuntime.stopGuardians()
          }
        }
        result.success(true)
      }
      "getConnectionTrace" -> result.success(
        controller.getConnectionTrace(call.argument<Int>("limit") ?: 500)
      )
      "getYcNativeTrace" -> result.success(
        controller.getYcNativeTrace(call.argument<Int>("limit") ?: 200)
      )
      "getNativeTrace" -> result.success(
        controller.getNativeTrace(call.argument<Int>("limit") ?: 200)
      )
      "getStepsProtocolTrace" -> result.success(
        controller.getStepsProtocolTrace(call.argument<Int>("limit") ?: 400)
      )
      "clearConnectionTrace" -> result.success(controller.clearConnectionTrace())
      "clearNativeTrace" -> result.success(controller.clearNativeTrace())
      "clearYcNativeTrace" -> result.success(controller.clearYcNativeTrace())
      "clearAllPersistedBleState" -> controller.runOnBackground {
        // Teardown runs in this order on the background path: reset live BLE state, forget the
        // last and launch devices, drop the vendor preference, then stop guardians. Flutter is
        // answered only after all steps finish.
        controller.panicResetBleState()
        controller.clearLastDevice()
        controller.clearLaunchDevice()
        getSharedPreferences("lormevia_ble", MODE_PRIVATE)
          .edit()
          .remove("active_vendor")
          .apply()
        NativeBleRuntime.stopGuardians()
        runOnUiThread { result.success(true) }
      }
      "resetFirmwareUpdateState" -> {
        val deviceId = call.argument<String>("deviceId")
        controller.runOnBackground {
          controller.resetFirmwareUpdateState(deviceId)
          runOnUiThread { result.success(true) }
        }
      }
      "updateBleNotificationState" -> result.success(
        controller.applyNotificationStateOverride(
          call.argument<String>("id"),
          call.argument<String>("status"),
          call.argument<Int>("batteryPercent"),
          call.argument<Boolean>("batteryCharging"),
          call.argument<Boolean>("measurementCharging"),
          call.argument<Boolean>("notWorn"),
          call.argument<String>("modelCode"),
          call.argument<String>("iconAssetPath"),
        ),
      )
      "getUiConnectionSnapshot" -> result.success(controller.getUiConnectionSnapshot())
      else -> result.notImplemented()
    }
  }

}
