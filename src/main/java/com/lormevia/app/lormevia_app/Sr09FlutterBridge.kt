/*
 * Connects the Flutter side to the native SR09 ring controller through one method channel and two
 * event channels. Method calls go to dispatch, which maps each method name to a controller call
 * and hands the result to a reply callback; that callback posts result.success onto the main
 * looper. Some calls run through controller.runOnBackground and reply later from that work. The
 * two event channels register and clear sinks in NativeBleRuntime, one for controller events and
 * one for UI status, and each posts events back to the main thread. The controller is only created
 * when the first method call arrives.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lormevia.app.lormevia_app.sr09.Sr09BleController
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object Sr09FlutterBridge {
    /**
     * These names must match the channel names used on the Dart side, or calls and event streams
     * will never connect.
     */
    private const val METHOD_CHANNEL = "sr09_ble"
    private const val EVENT_CHANNEL = "sr09_ble_events"
    private const val UI_CHANNEL = "sr09_ble_ui_status"

    fun register(context: Context, messenger: BinaryMessenger) {
        val appContext = context.applicationContext
        // Posting replies and events through this handler keeps them on the main thread even when
        // the controller answers from a background thread.
        val mainHandler = Handler(Looper.getMainLooper())
        // The lazy delegate delays NativeBleRuntime.sr09 until the first method call; the event
        // channel listeners never touch it.
        val controller = lazy { NativeBleRuntime.sr09(appContext) }
        MethodChannel(messenger, METHOD_CHANNEL).setMethodCallHandler { call, result ->
            try {
                // Every branch of dispatch calls reply once, so each call gets one success result;
                // unknown methods reply null.
                dispatch(appContext, controller.value, call) { response ->
                    mainHandler.post { result.success(response) }
                }
            } catch (error: Throwable) {
                // This catch covers exceptions thrown on this thread, including any from creating
                // the controller, and reports them to Dart as error code SR09_NATIVE_ERROR. Work
                // handed to runOnBackground runs outside this try block.
                result.error("SR09_NATIVE_ERROR", error.message, error.toString())
            }
        }
        EventChannel(messenger, EVENT_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            // The same token is passed on listen and on cancel, so the runtime receives the
            // identical owner both when the sink is set and when it is cleared.
            private val owner = Any()

            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                // Each event is posted to the main thread before it reaches the Flutter sink.
                NativeBleRuntime.setSr09EventSink(appContext, owner) { event -> mainHandler.post { sink.success(event) } }
            }

            override fun onCancel(arguments: Any?) {
                // Passing null with the same owner clears the sink this listener registered.
                NativeBleRuntime.setSr09EventSink(appContext, owner, null)
            }
        })
        // UI status events follow the same listen and cancel pattern as the event channel above,
        // through a separate sink slot in NativeBleRuntime.
        EventChannel(messenger, UI_CHANNEL).setStreamHandler(object : EventChannel.StreamHandler {
            private val owner = Any()

            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                NativeBleRuntime.setSr09UiSink(appContext, owner) { event -> mainHandler.post { sink.success(event) } }
            }

            override fun onCancel(arguments: Any?) {
                NativeBleRuntime.setSr09UiSink(appContext, owner, null)
            }
        })
    }

    /**
     * Reads arguments with defaults so missing values never reach the controller as null, except
     * the firmware update strings, which are passed through as given.
     */
    private fun dispatch(
        context: Context,
        controller: com.lormevia.app.lormevia_app.sr09.Sr09BleController,
        call: MethodCall,
        reply: (Any?) -> Unit,
    ) {
        // Aliased names share one branch, scan defaults to a 10000 ms timeout, and disconnect
        // passes true as its second argument only for "disconnect", not for
        // "disconnectForSwitching". Methods with no SR09 support reply false or an empty list, so
        // Dart gets a defined value instead of a missing handler.
        when (call.method) {
            "scan" -> reply(controller.startScan(call.argument<Number>("timeoutMs")?.toLong() ?: 10_000L))
            "stopScan" -> reply(controller.stopScan())
            "connect", "connectApi" -> {
                // Records sr09 as the active vendor before connecting; apply() writes
                // asynchronously, so the write may not be on disk yet when connect runs.
                context.getSharedPreferences("lormevia_ble", Context.MODE_PRIVATE)
                    .edit()
                    .putString("active_vendor", "sr09")
                    .apply()
                // The id falls back to addressHint and then to an empty string; the name defaults
                // to SR09.
                reply(controller.connect(call.argument<String>("id") ?: call.argument<String>("addressHint") ?: "", call.argument<String>("name") ?: "SR09"))
            }
            "ensureInteractiveConnection" -> controller.runOnBackground {
                // This runs on the background path because it waits for the connection; without
                // arguments it uses reason ui and a 12000 ms wait.
                val reason = call.argument<String>("reason") ?: "ui"
                val timeoutMs = call.argument<Number>("waitTimeoutMs")?.toLong() ?: 12_000L
                reply(controller.ensureInteractiveConnection(reason, timeoutMs))
            }
            "disconnect", "disconnectForSwitching" -> reply(controller.disconnect(call.argument<String>("id") ?: "", call.method == "disconnect"))
            "setAutoReconnectPolicy" -> reply(controller.setAutoReconnectPolicy(call.argument<Boolean>("enabled") == true, call.argument<Boolean>("manualDisconnectHold") == true))
            "clearManualDisconnectHoldForAppOpen" -> reply(controller.clearManualDisconnectHold())
            "suppressAutoReconnectForSwitching" -> reply(controller.setAutoReconnectPolicy(false, false))
            "getUiConnectionSnapshot" -> reply(controller.getUiConnectionSnapshot())
            "getSupportedMetricTypes" -> reply(controller.getSupportedMetrics().toList())
            "getCapabilities" -> reply(controller.getCapabilities())
            "setMetricIntervalMinutes" -> controller.runOnBackground {
                // enabled counts as true unless Dart sends false explicitly, so a call with only
                // metricType heart_rate uses 30 minutes and enabled true.
                reply(controller.setMetricInterval(call.argument<String>("metricType") ?: "", call.argument<Int>("minutes") ?: 30, call.argument<Boolean>("enabled") != false))
            }
            "setAutoDetectIntervalMinutes" -> controller.runOnBackground {
                // Without a minutes argument the interval is set to 30 minutes.
                reply(controller.setAutoDetectIntervalMinutes(call.argument<Int>("minutes") ?: 30))
            }
            "getAutoDetectIntervalMinutes" -> reply(controller.getAutoDetectIntervalMinutes())
            "getAutoDetectSnapshot" -> reply(controller.getAutoDetectSnapshot())
            "triggerHistorySync" -> controller.runOnBackground {
                // userInitiated is true only when Dart sends true; a missing or null value gives a
                // non-user sync.
                reply(controller.syncAllData(call.argument<Boolean>("userInitiated") == true))
            }
            "getDiagnosticsSnapshot" -> reply(controller.getDiagnosticsSnapshot())
            "findRing" -> reply(controller.findRing())
            "findRingSignalStrength" -> reply(controller.requestRssi())
            "getActiveRealtimeMeasurements" -> reply(controller.getActiveRealtimeMeasurements())
            "startRealtimeHeartRate" -> reply(controller.startRealtimeMeasurement("heart_rate"))
            "stopRealtimeHeartRate" -> reply(controller.stopRealtimeMeasurement("heart_rate"))
            "startRealtimeBloodPressure" -> reply(controller.startRealtimeMeasurement("blood_pressure"))
            "stopRealtimeBloodPressure" -> reply(controller.stopRealtimeMeasurement("blood_pressure"))
            "startRealtimeSpO2" -> reply(controller.startRealtimeMeasurement("spo2"))
            "stopRealtimeSpO2" -> reply(controller.stopRealtimeMeasurement("spo2"))
            "startRealtimeTemperature" -> reply(controller.startRealtimeMeasurement("temperature"))
            "stopRealtimeTemperature" -> reply(controller.stopRealtimeMeasurement("temperature"))
            "startRealtimeEmotionStress" -> reply(false)
            "stopRealtimeEmotionStress" -> reply(false)
            "startRealtimeBloodSugar" -> reply(false)
            "stopRealtimeBloodSugar" -> reply(false)
            "startRealtimeHrv" -> reply(false)
            "stopRealtimeHrv" -> reply(false)
            "requestSleepDeviceClearAfterPersisted" -> reply(false)
            "sendSleep0403ForEmptyFlash" -> reply(false)
            "requestCurrentHourSteps" -> reply(false)
            "triggerSleepRecoveryPull" -> reply(false)
            "ensureStepsCalendarRollover" -> reply(false)
            "getTodaySummary" -> reply(controller.getTodaySummary())
            "getBattery" -> reply(controller.getBattery())
            "checkFirmwareUpdate" -> reply(controller.checkFirmwareUpdate())
            "getFirmwareUpdateState" -> reply(controller.getFirmwareUpdateState())
            "resetFirmwareUpdateState" -> reply(controller.resetFirmwareUpdateState())
            "startFirmwareUpdate" -> reply(controller.startFirmwareUpdate(call.argument<String>("url"), call.argument<String>("version"), call.argument<String>("accessToken")))
            "requestFirmwareVersion", "getFirmwareVersion" -> reply(controller.getFirmwareVersion())
            "startDeviceGuardian" -> reply(controller.startDeviceGuardian())
            "stopDeviceGuardian" -> reply(controller.stopDeviceGuardian())
            "refreshDeviceGuardian" -> reply(controller.refreshDeviceGuardian())
            "handleForegroundResume" -> reply(controller.handleForegroundResume(call.argument<String>("reason") ?: "foreground_resume"))
            "validateInteractiveMeasurementConnection" -> reply(controller.validateInteractiveMeasurementConnection(call.argument<String>("reason") ?: "measurement"))
            "prepareRemoteMeasurement" -> controller.runOnBackground {
                // Preparing a remote measurement runs on the background path; the matching finish
                // call below replies directly.
                reply(controller.prepareRemoteMeasurement(call.argument<String>("reason") ?: "remote_measurement"))
            }
            "finishRemoteMeasurement" -> reply(controller.finishRemoteMeasurement(call.argument<String>("reason") ?: "remote_measurement_finished"))
            "isRealtimeMeasurementSupported" -> reply(controller.isRealtimeMeasurementSupported(call.argument<String>("measurement") ?: ""))
            "getHeartRateSeries" -> reply(controller.getHeartRateSeries(call.argument<Int>("hoursBack") ?: 24))
            "getBloodPressureSeries" -> reply(controller.getBloodPressureSeries(call.argument<Int>("hoursBack") ?: 24))
            "getSpO2Series" -> reply(controller.getSpO2Series(call.argument<Int>("hoursBack") ?: 24))
            "getHrvSeries" -> reply(emptyList<Map<String, Any?>>())
            "getEcgSeries" -> reply(emptyList<Map<String, Any?>>())
            "getEmotionStressSeries" -> reply(emptyList<Map<String, Any?>>())
            "getTemperatureSeries" -> reply(controller.getTemperatureSeries(call.argument<Int>("hoursBack") ?: 24))
            "getLastNightSleep" -> reply(controller.getLastNightSleep())
            "getSleepHistory" -> reply(controller.getSleepHistory(call.argument<Int>("daysBack") ?: 7))
            "getStandHistory" -> reply(emptyList<Map<String, Any?>>())
            "getStepsHistory" -> reply(controller.getStepsHistory(call.argument<Int>("daysBack") ?: 30))
            "getStepsHourlyHistory" -> reply(emptyList<Map<String, Any?>>())
            "getConnectionTraceLines" -> reply(controller.getTraceLines(call.argument<Int>("limit") ?: 500))
            "getNativeTraceLines" -> reply(controller.getTraceLines(call.argument<Int>("limit") ?: 500))
            "getBleDiagnosticTraceLines" -> reply(controller.getTraceLines(call.argument<Int>("limit") ?: 500))
            "clearNativeTraceBuffer", "clearConnectionTraceBuffer" -> {
                // Both alias names clear the same trace buffer that the three trace-line getters
                // read.
                controller.clearTrace()
                // The reply is always true, because nothing from clearTrace is checked.
                reply(true)
            }
            "listKnownDevices" -> reply(controller.listKnownDevices())
            "clearAllPersistedBleState" -> reply(controller.clearAllPersistedBleState())
            "getSleepDebugSnapshot" -> reply(mapOf("vendor" to "sr09"))
            else -> reply(null)
        }
    }
}
