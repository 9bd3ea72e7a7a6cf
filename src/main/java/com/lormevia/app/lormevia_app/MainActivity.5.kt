package com.lormevia.app.lormevia_app

import android.content.Context
import android.util.Log
import cn.jpush.android.api.JPushInterface
import com.alipay.sdk.app.PayTask
import com.ryanheise.audioservice.AudioServiceActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AudioServiceActivity() {
    private val appUpgradeInstaller = AppUpgradeInstaller(this)

    // Registers the payment, upgrade, gallery, Bluetooth, widget, push registration and scope channels.
    private fun registerChannels(flutterEngine: FlutterEngine, activity: MainActivity) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, paymentChannel).setMethodCallHandler { call, result ->
            if (call.method != "pay") {
                result.notImplemented()
                return@setMethodCallHandler
            }

            // A null, missing or whitespace-only orderInfo becomes empty. It is rejected here,
            // before any payment thread starts.
            val orderInfo = call.argument<String>("orderInfo")?.trim().orEmpty()
            if (orderInfo.isEmpty()) {
                result.error(
                    "ALIPAY_INVALID_ORDER",
                    NativeAppLocalization.text(activity, "error.paymentOrderMissing"),
                    null,
                )
                return@setMethodCallHandler
            }

            // PayTask.payV2 blocks until the Alipay flow finishes, so it runs on its own thread.
            // The Dart reply is then posted back with runOnUiThread, because MethodChannel results
            // must be delivered on the main thread.
            thread(name = "alipay-pay") {
                // runCatching turns any exception from the SDK into ALIPAY_PAY_FAILED. Without it
                // the worker thread would die and the Dart future would never complete.
                val payloadOrError = runCatching {
                    PayTask(activity).payV2(orderInfo, true)
                }
                runOnUiThread {
                    payloadOrError
                        .onSuccess(result::success)
                        .onFailure { error ->
                            result.error(
                                "ALIPAY_PAY_FAILED",
                                error.message ?: error.javaClass.simpleName,
                                null,
                            )
                        }
                }
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, upgradeChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "clearCachedDownloadedApk" -> result.success(true)
                "getCachedDownloadedApk" -> result.success(null)
                "installApk" -> appUpgradeInstaller.install(call.argument<String>("path").orEmpty(), result)
                "openInstallPermissionSettings" -> appUpgradeInstaller.openPermissionSettings(result)
                else -> result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, saveImageChannel).setMethodCallHandler { call, result ->
            if (call.method != "saveImageToGallery") {
                result.notImplemented()
                return@setMethodCallHandler
            }

            val path = call.argument<String>("path")?.trim().orEmpty()
            val displayName = call.argument<String>("displayName")?.trim().orEmpty()
            // Only path is required. An empty displayName is passed through unchanged.
            if (path.isEmpty()) {
                result.error(
                    "MEDIA_PATH_EMPTY",
                    NativeAppLocalization.text(activity, "error.imagePathEmpty"),
                    null,
                )
                return@setMethodCallHandler
            }

            // Saving runs off the main thread, and the reply is posted back to it. Any exception
            // is reported as MEDIA_SAVE_FAILED with the message or the class name.
            thread(name = "save-gallery-image") {
                val savedOrError = runCatching {
                    saveImageToGallery(File(path), displayName)
                }
                runOnUiThread {
                    savedOrError
                        .onSuccess(result::success)
                        .onFailure {
                            result.error("MEDIA_SAVE_FAILED", it.message ?: it.javaClass.simpleName, null)
                        }
                }
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, bluetoothChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "isBluetoothEnabled" -> result.success(activity.isSystemBluetoothEnabled())
                "requestBluetoothEnable" -> activity.requestSystemBluetoothEnable(result)
                "openBluetoothSettings" -> result.success(activity.openSystemBluetoothSettings())
                else -> result.error(
                    "RW_LEGACY_RETIRED",
                    NativeAppLocalization.text(activity, "error.legacyPath"),
                    null,
                )
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, widgetSnapshotChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "updateSnapshot" -> {
                        // A null or non-map argument gives an empty map instead of a
                        // ClassCastException.
                        val payload = call.arguments as? Map<String, Any?> ?: emptyMap()
                        val snapshot = HomeWidgetStore.snapshotFromMap(payload)
                        // The snapshot is saved before the widget update is requested, so the
                        // refresh reads the new data.
                        HomeWidgetStore.saveSnapshot(applicationContext, snapshot)
                        LormeViaHealthWidgetProvider.requestUpdate(applicationContext)
                        result.success(true)
                    }

                    else -> result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, registrationChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "getRegistration" -> {
                    // Without privacy consent the handler replies null before ensureJPushReady.
                    // The push SDK is then neither initialized nor queried.
                    if (!activity.isPrivacyConsentAccepted()) {
                        result.success(null)
                        return@setMethodCallHandler
                    }
                    ensureJPushReady()
                    // Prefer the live JPush id and fall back to the cached one.
                    val registrationId = runCatching {
                        JPushInterface.getRegistrationID(applicationContext)?.trim().orEmpty()
                    }.getOrDefault("")
                    val cachedRegistrationId = getSharedPreferences("lormevia_push_prefs", Context.MODE_PRIVATE)
                        .getString("jpush_registration_id", null)
                        ?.trim()
                        .orEmpty()
                    // The live id wins when it is non-blank. If both ids are blank, pushToken is
                    // "" and registrationIdPresent is false.
                    val effectiveRegistrationId = registrationId.ifBlank { cachedRegistrationId }
                    // pushStopped is null, not false, when the SDK call throws. The Dart side must
                    // accept a null here.
                    val pushStopped = runCatching {
                        JPushInterface.isPushStopped(applicationContext)
                    }.getOrNull()
                    // Only presence flags and the length are logged, never the registration id
                    // itself.
                    Log.i(
                        "LormeviaJPush",
                        "getRegistration livePresent=${registrationId.isNotBlank()} " +
                            "cachedPresent=${cachedRegistrationId.isNotBlank()} " +
                            "length=${effectiveRegistrationId.length} pushStopped=$pushStopped",
                    )
                    result.success(
                        mapOf(
                            "pushToken" to effectiveRegistrationId,
                            "platform" to "ANDROID",
                            "vendor" to "JPUSH",
                            "registrationIdPresent" to effectiveRegistrationId.isNotBlank(),
                            "liveRegistrationIdPresent" to registrationId.isNotBlank(),
                            "cachedRegistrationIdPresent" to cachedRegistrationId.isNotBlank(),
                            "registrationIdLength" to effectiveRegistrationId.length,
                            "pushStopped" to pushStopped,
                        ),
                    )
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, scopeChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "configureAccountScope" -> {
                        LifeCompanionNativeRuntime.configure(
                            contextValue = applicationContext,
                            enabled = call.argument<Boolean>("enabled") == true,
                            companionEnabled = call.argument<Boolean>("companionEnabled") == true,
                            baseUrl = call.argument<String>("baseUrl").orEmpty(),
                            userId = call.argument<String>("userId").orEmpty(),
                            generation = (call.argument<Number>("generation") ?: 0).toLong(),
                            accessToken = call.argument<String>("accessToken").orEmpty(),
                        )
                        result.success(true)
                    }
                    "syncNutritionMealReminderState" -> {
                        NutritionMealReminderState.sync(
                            applicationContext,
                            userId = call.argument<String>("userId").orEmpty(),
                            enabled = call.argument<Boolean>("enabled") == true,
                            completed = call.argument<List<String>>("completed") ?: emptyList(),
                        )
                        result.success(null)
                    }
                    "getPendingPush" -> result.success(LormeviaJPushReceiver.peekCurrent(activity))
                    "getPendingAppUpgrade" -> result.success(
                        LormeviaJPushReceiver.peekPendingAppUpgrade(activity),
                    )
                    "acknowledgePendingAppUpgrade" -> result.success(
                        LormeviaJPushReceiver.acknowledgePendingAppUpgrade(
                            activity,
                            call.argument<String>("eventId").orEmpty(),
                        ),
                    )
                    "acknowledgePendingPush" -> result.success(
                        LormeviaJPushReceiver.acknowledgeCurrent(
                            activity,
                            call.argument<String>("eventId").orEmpty(),
                        ),
                    )
                    else -> result.notImplemented()
                }
            }

    }

    private fun startInteractiveScan(
        ble: SxrBleController,
        timeoutMs: Long,
        result: MethodChannel.Result,
        activity: MainActivity,
    ) {
        ble.requestInteractiveScan(timeoutMs) { scanResult ->
            if (scanResult.ok) {
                result.success(
                    mapOf(
                        "started" to true,
                        "sessionId" to scanResult.sessionId,
                    ),
                )
            } else {
                // The localized text is the error message, and scanResult.reason travels in the
                // error details.
                result.error(
                    "BLE_SCAN_FAILED",
                    NativeAppLocalization.text(activity, "permission.scanFailed"),
                    scanResult.reason,
                )
            }
        }
    }

    private fun applyPairingScanMode(
        ble: SxrBleController,
        enabled: Boolean,
        activity: MainActivity,
        result: MethodChannel.Result,
    ) {
        // The reply goes through runOnUiThread, so this helper may be called from a worker thread.
        // It always answers true once setPairingScanMode returns.
        ble.setPairingScanMode(enabled)
        activity.runOnUiThread { result.success(true) }
    }

    private fun prepareUserConnect(
        ble: SxrBleController,
        activity: MainActivity,
        result: MethodChannel.Result,
    ) {
        val prepared = ble.prepareForUserConnect()
        activity.runOnUiThread { result.success(prepared) }
    }

    private fun rememberDevice(
        ble: SxrBleController,
        deviceId: String,
        deviceName: String?,
        deviceAddress: String?,
        deviceModel: String?,
        activity: MainActivity,
        result: MethodChannel.Result,
    ) {
        ble.rememberPreferredDevice(deviceId, deviceName, deviceAddress, deviceModel)
        activity.runOnUiThread { result.success(true) }
    }

    private fun connectInteractively(
        ble: SxrBleController,
        deviceId: String,
        timeoutMs: Long,
        retry: Boolean,
        retryDelayMs: Long,
        force: Boolean,
        activity: MainActivity,
        result: MethodChannel.Result,
    ) {
        // The reply is posted to the main thread, so this may run on a worker thread.
        val connected = ble.ensureInteractiveConnection(
            deviceId = deviceId,
            timeoutMs = timeoutMs,
            retry = retry,
            retryDelayMs = retryDelayMs,
            force = force,
        )
        activity.runOnUiThread { result.success(connected) }
    }

    private fun clearPersistedBleState(
        ble: SxrBleController,
        activity: MainActivity,
        result: MethodChannel.Result,
    ) {
        // Always answers true after the clear call returns.
        ble.clearAllPersistedBleState()
        activity.runOnUiThread { result.success(true) }
    }

    private fun replyEcgSeries(
        result: MethodChannel.Result,
        ble: SxrBleController,
        call: MethodCall,
    ) {
        // This replies directly rather than through runOnUiThread, so it must be called on the
        // main thread. The same holds for the other direct reply helpers.
        val secondsBack = call.argument<Int>("secondsBack") ?: 12
        result.success(ble.getEcgSeries(secondsBack))
    }

    private fun replyCalibrateBloodPressure(
        result: MethodChannel.Result,
        ble: SxrBleController,
        systolic: Int,
        diastolic: Int,
    ) {
        result.success(ble.calibrateBloodPressure(systolic, diastolic))
    }

    private fun replySleepHistory(
        call: MethodCall,
        result: MethodChannel.Result,
        ble: SxrBleController,
    ) {
        // A missing daysBack defaults to 7 here, while steps and stand history default to 30.
        result.success(ble.getSleepHistory(call.argument<Int>("daysBack") ?: 7))
    }

    private fun replyStepsHistory(
        call: MethodCall,
        result: MethodChannel.Result,
        ble: SxrBleController,
    ) {
        result.success(ble.getStepsHistory(call.argument<Int>("daysBack") ?: 30))
    }

    private fun replyStandHistory(
        call: MethodCall,
        result: MethodChannel.Result,
        ble: SxrBleController,
    ) {
        result.success(ble.getStandHistory(call.argument<Int>("daysBack") ?: 30))
    }

    private fun replyEmotionStressSeries(
        call: MethodCall,
        result: MethodChannel.Result,
        ble: SxrBleController,
    ) {
        // A missing hoursBack defaults to 24, the same default as the HRV series.
        result.success(ble.getEmotionStressSeries(call.argument<Int>("hoursBack") ?: 24))
    }

    private fun replyHrvSeries(
        call: MethodCall,
        result: MethodChannel.Result,
        ble: SxrBleController,
    ) {
        result.success(ble.getHrvSeries(call.argument<Int>("hoursBack") ?: 24))
    }

    private fun replyFindRing(
        result: MethodChannel.Result,
        ble: SxrBleController,
    ) {
        result.success(ble.findRing())
    }

    private fun replyFindRingSignal(
        ble: SxrBleController,
        activity: MainActivity,
        result: MethodChannel.Result,
    ) {
        // The strength is read before posting, so only the reply itself runs on the main thread.
        val strength = ble.findRingSignalStrength()
        activity.runOnUiThread { result.success(strength) }
    }

    private fun replyPeekFindRingSignal(
        result: MethodChannel.Result,
        ble: SxrBleController,
    ) {
        result.success(ble.peekFindRingSignalStrength())
    }

    private fun applySmartVideoControl(
        ble: SxrBleController,
        enabled: Boolean,
        activity: MainActivity,
        result: MethodChannel.Result,
    ) {
        val applied = ble.setSmartVideoControlEnabled(enabled)
        activity.runOnUiThread { result.success(applied) }
    }

    private fun replyFirmwareCheck(
        ble: SxrBleController,
        deviceId: String,
        activity: MainActivity,
        result: MethodChannel.Result,
    ) {
        val response = ble.checkFirmwareUpdate(deviceId)
        activity.runOnUiThread { result.success(response) }
    }

    private fun replyFirmwareVersion(
        ble: SxrBleController,
        deviceId: String,
        activity: MainActivity,
        result: MethodChannel.Result,
    ) {
        val response = ble.requestFirmwareVersion(deviceId)
        activity.runOnUiThread { result.success(response) }
    }

    private fun replyStartFirmwareUpdate(
        ble: SxrBleController,
        artifactId: String,
        firmwareVersion: String,
        fileUrl: String,
        expectedMd5: String?,
        activity: MainActivity,
        result: MethodChannel.Result,
    ) {
        // A null expectedMd5 is passed through unchanged.
        val response = ble.startFirmwareUpdate(artifactId, firmwareVersion, fileUrl, expectedMd5)
        activity.runOnUiThread { result.success(response) }
    }

    private fun replyFirmwareUpdateState(
        ble: SxrBleController,
        activity: MainActivity,
        result: MethodChannel.Result,
    ) {
        val payload = ble.getFirmwareUpdateState()
        activity.runOnUiThread { result.success(payload) }
    }

    private fun replyResetFirmwareUpdate(
        ble: SxrBleController,
        deviceId: String?,
        activity: MainActivity,
        result: MethodChannel.Result,
    ) {
        // A null deviceId is passed through to resetFirmwareUpdateState unchanged.
        val response = ble.resetFirmwareUpdateState(deviceId)
        activity.runOnUiThread { result.success(response) }
    }

    private fun replyCaptureSleepRaw(
        result: MethodChannel.Result,
        ble: SxrBleController,
        startedAt: Long,
    ) {
        result.success(ble.captureSleepRawForDiagnostics(startedAt))
    }

    /**
     * Always returns a map with a non-blank "type". A null, blank or unparsable raw yields just
     * {type=fallbackType}. Otherwise top-level keys keep their JSON order, and nested objects and
     * arrays stay as org.json values.
     */
    private fun parsePushPayloadMap(
        raw: String?,
        fallbackType: String,
    ): Map<String, Any?> {
        if (raw.isNullOrBlank()) {
            return mapOf("type" to fallbackType)
        }
        return runCatching {
            val json = JSONObject(raw)
            val map = linkedMapOf<String, Any?>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = json.opt(key)
            }
            // A blank or absent "type" is replaced by fallbackType. A JSON null becomes
            // JSONObject.NULL, whose toString is "null", so it is kept as the string "null". For
            // example, {"type":" ","id":1} with fallback "notice" gives {id=1, type=notice}.
            map["type"] = map["type"]?.toString()?.takeUnless { it.isBlank() } ?: fallbackType
            map
        }.getOrElse {
            mapOf("type" to fallbackType)
        }
    }
}
