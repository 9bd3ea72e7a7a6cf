package com.lormevia.app.lormevia_app

import android.app.KeyguardManager
import android.content.Context
import com.ryanheise.audioservice.AudioServiceActivity
import com.meltelio.sdk.ble.keepfit.client.SampleBleService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.TimeZone

/**
 * Hosts the Flutter method-call handlers for time zone lookup, device-credential confirmation,
 * companion runtime control and companion BLE operations.
 */
class MainActivity : AudioServiceActivity() {
    /**
     * Request code for the credential confirmation screen, so the returned activity result can be
     * matched to pendingPrivacyAuthResult.
     */
    private val reqWomensHealthPrivacy: Int
    private var pendingPrivacyAuthResult: MethodChannel.Result? = null

    private fun handleZoneId(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "zoneId") {
            // Answers with the default time zone ID, for example "Europe/Berlin".
            result.success(TimeZone.getDefault().id)
            return
        }

        result.notImplemented()
    }

    private fun handleAuthenticate(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "authenticate") {
            result.notImplemented()
            return
        }

        val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // With no secure lock screen there is no credential to confirm, so the call answers false
        // instead of raising an error.
        if (keyguardManager == null || !keyguardManager.isKeyguardSecure) {
            result.success(false)
            return
        }

        val confirmIntent = keyguardManager.createConfirmDeviceCredentialIntent(
            "\u9a8c\u8bc1\u5973\u6027\u5065\u5eb7",
            "\u8bf7\u9a8c\u8bc1\u540e\u67e5\u770b\u654f\u611f\u5065\u5eb7\u6570\u636e"
        )
        // The platform can return null here even after the secure check, so that case also answers
        // false.
        if (confirmIntent == null) {
            result.success(false)
            return
        }

        // A still-pending request is answered as failed before the new one takes its place.
        activity.pendingPrivacyAuthResult?.success(false)
        activity.pendingPrivacyAuthResult = result
        // The result is stored rather than answered here, so the Dart call stays open until the
        // confirmation screen returns under this request code.
        activity.startActivityForResult(confirmIntent, activity.reqWomensHealthPrivacy)
    }

    private fun forwardSseStatus(activity: MainActivity, channel: MethodChannel, payload: Map<String, Any?>) {
        // invokeMethod must run on the main thread, so this forwards from whatever thread reports
        // the status.
        activity.runOnUiThread {
            channel.invokeMethod("onSseStatus", payload)
        }
    }

    private fun handleCompanionCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "configure" -> {
                // Only a Boolean true enables this; a missing value, null or the string "true" all
                // count as disabled.
                val enabled = call.argument<Any>("enabled") == true
                // The single enabled flag is passed for two separate parameters.
                LifeCompanionNativeRuntime.configure(
                    activity.applicationContext,
                    enabled,
                    enabled,
                    call.argument<String>("baseUrl").orEmpty(),
                    call.argument<String>("userId").orEmpty(),
                    call.argument<Number>("generation")?.toLong() ?: 0L,
                    call.argument<String>("accessToken").orEmpty()
                )
                result.success(true)
            }
            "interruptBackoff" -> {
                LifeCompanionNativeRuntime.interruptBackoff()
                result.success(true)
            }
            "setCompanionCommandsEnabled" -> {
                LifeCompanionNativeRuntime.setCompanionCommandsEnabled(
                    activity.applicationContext,
                    call.argument<Any>("enabled") == true
                )
                result.success(true)
            }
            "enqueueCompanionSync" -> result.success(
                LormeviaJPushReceiver.enqueueCompanionSync(
                    activity.applicationContext,
                    call.argument<String>("requestId").orEmpty(),
                    call.argument<String>("userId").orEmpty()
                )
            )
            "getStatus" -> result.success(LifeCompanionNativeRuntime.statusPayload())
            "updateMeasurementExecutionState" -> {
                SampleBleService.updateMeasurementExecutionState(
                    activity.applicationContext,
                    call.argument<String>("stage").orEmpty(),
                    call.argument<String>("message").orEmpty()
                )
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun handleCompanionBleCall(
        activity: MainActivity,
        controller: LifeCompanionBleController,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // This consent check applies to every method on this channel, including stopScan and
        // getDiagnostics.
        if (!activity.isPrivacyConsentAccepted()) {
            result.error("PRIVACY_NOT_ACCEPTED", NativeAppLocalization.text(activity, "error.privacyConsent"), null)
            return
        }

        when (call.method) {
            "scanCompanions" -> {
                // The defaults are a 15 000 ms scan and the prefix string given here, which is
                // passed through unchanged.
                val timeoutMs = call.argument<Number>("timeoutMs")?.toLong() ?: 15_000L
                val namePrefix = call.argument<String>("namePrefix") ?: "JL,LvMao"
                // The scan blocks, so it runs on its own thread. Each call starts a new thread,
                // and repeated calls are not merged.
                Thread(
                    {
                        try {
                            val items = activity.scanLifeCompanions(timeoutMs, namePrefix)
                            // Flutter requires a method result to be answered on the main thread,
                            // so the reply is posted back to the UI thread.
                            activity.runOnUiThread { result.success(items) }
                        } catch (error: Throwable) {
                            activity.runOnUiThread {
                                result.error(
                                    "COMPANION_SCAN_FAILED",
                                    error.message ?: "\u672a\u80fd\u53d1\u73b0\u751f\u547d\u4f34\u4fa3",
                                    null
                                )
                            }
                        }
                    },
                    "life_companion_scan"
                ).start()
            }
            "stopScan" -> {
                activity.stopLifeCompanionScan()
                result.success(true)
            }
            "connect" -> {
                // A missing deviceId is passed on as an empty string and is not rejected here.
                val deviceId = call.argument<String>("deviceId").orEmpty()
                Thread(
                    {
                        try {
                            val connected = controller.connect(deviceId)
                            activity.runOnUiThread { result.success(connected) }
                        } catch (error: Throwable) {
                            activity.runOnUiThread {
                                result.error(
                                    "COMPANION_CONNECT_FAILED",
                                    error.message ?: "\u8fde\u63a5\u751f\u547d\u4f34\u4fa3\u5931\u8d25",
                                    null
                                )
                            }
                        }
                    },
                    "life_companion_connect"
                ).start()
            }
            "disconnect" -> {
                val deviceId = call.argument<String>("deviceId").orEmpty()
                Thread(
                    {
                        try {
                            val disconnected = controller.disconnect(deviceId)
                            activity.runOnUiThread { result.success(disconnected) }
                        } catch (error: Throwable) {
                            activity.runOnUiThread {
                                result.error(
                                    "COMPANION_DISCONNECT_FAILED",
                                    error.message ?: "断开生命伴侣失败",
                                    null
                                )
                            }
                        }
                    },
                    "life_companion_disconnect"
                ).start()
            }
            "getConnectionState" -> {
                val deviceId = call.argument<String>("deviceId").orEmpty()
                // Unlike the other controller calls, this one runs on the calling thread.
                result.success(controller.getConnectionState(deviceId))
            }
            "getWifiList" -> {
                val deviceId = call.argument<String>("deviceId").orEmpty()
                Thread(
                    {
                        try {
                            val networks = controller.getWifiList(deviceId)
                            activity.runOnUiThread { result.success(networks) }
                        } catch (error: Throwable) {
                            activity.runOnUiThread {
                                result.error(
                                    "COMPANION_WIFI_LIST_FAILED",
                                    error.message ?: "读取附近网络失败",
                                    null
                                )
                            }
                        }
                    },
                    "life_companion_wifi_list"
                ).start()
            }
            "pairWifi" -> {
                val deviceId = call.argument<String>("deviceId").orEmpty()
                val ssid = call.argument<String>("ssid").orEmpty()
                val password = call.argument<String>("password").orEmpty()
                Thread(
                    {
                        try {
                            val paired = controller.pairWifi(deviceId, ssid, password)
                            activity.runOnUiThread { result.success(paired) }
                        } catch (error: Throwable) {
                            activity.runOnUiThread {
                                result.error(
                                    "COMPANION_PAIR_WIFI_FAILED",
                                    error.message ?: "网络连接失败，请检查 WiFi 密码后重试",
                                    null
                                )
                            }
                        }
                    },
                    "life_companion_pair_wifi"
                ).start()
            }
            "syncLinkageConfig" -> {
                result.success(true)
            }
            "rename" -> {
                result.success(true)
            }
            "getDiagnostics" -> {
                // The five fixed status lines always come before the controller's entries, and the
                // limit applies only to the controller call.
                val limit = call.argument<Number>("limit")?.toInt() ?: 200
                result.success(
                    listOf(
                        "life_companion_ble channel active",
                        "native_status=ble_scan_and_jl_gatt_enabled",
                        "methods=scanCompanions,getWifiList,pairWifi,connect,disconnect,rename,syncLinkageConfig",
                        "rename_status=local_only_pending_robot_protocol",
                        "linkage_status=local_only_pending_robot_protocol"
                    ) + controller.getDiagnostics(limit)
                )
            }
            else -> result.notImplemented()
        }
    }

}
