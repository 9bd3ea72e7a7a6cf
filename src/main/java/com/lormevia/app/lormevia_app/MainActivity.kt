package com.lormevia.app.lormevia_app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.ryanheise.audioservice.AudioServiceActivity
import com.meltelio.sdk.ble.keepfit.client.SampleBleService
import io.flutter.embedding.android.FlutterSurfaceView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import org.json.JSONObject

class MainActivity : AudioServiceActivity() {
    companion object {
        const val EXTRA_CRITICAL_PUSH_TYPE = "critical_push_type"
        const val EXTRA_FROM_BLE_AUTO_LAUNCH = "from_ble_auto_launch"
        private const val FLUTTER_PREFS_NAME = "FlutterSharedPreferences"
        private const val FOREGROUND_STOP_GRACE_MS = 750L
        private const val JPUSH_DEBUG_TAG = "LormeviaJPush"
        private const val KEY_ACTIVE_VENDOR = "active_vendor"
        private const val KEY_JPUSH_REGISTRATION_ID = "jpush_registration_id"
        private const val KEY_NOTIFICATION_ASK_COUNT = "notification_ask_count"
        private const val KEY_NOTIFICATION_MAX_RETRY = 2
        private const val KEY_PENDING_PUSH_PAYLOAD = "pending_push_payload"
        private const val KEY_PENDING_PUSH_TYPE = "pending_push_type"
        private const val KEY_PRIVACY_ACCEPTED = "flutter.privacy.consent.accepted.v1"
        private const val LOCAL_INSTALL_ID_FILE = "lormevia_local_install_id.txt"
        private const val PREFS_NAME = "lormevia_ble"
        private const val PUSH_PREFS_NAME = "lormevia_push_prefs"
        private const val REQ_ENABLE_BLUETOOTH = 7002
        private const val REQ_F01_BLE_PERMISSIONS = 7003
        private const val REQ_POST_NOTIFICATIONS = 7001
        /**
         * These live in the companion, so they are shared by every MainActivity instance. A
         * recreated activity's onStart can cancel the pending stop posted by the instance it
         * replaced.
         */
        private val foregroundTransitionHandler = Handler(Looper.getMainLooper())
        private val foregroundTransitionLock = Any()
        private var foregroundTransitionGeneration = 0L
        private var pendingForegroundStop: Runnable? = null
    }

    private var sxrBleController: SxrBleController? = null

    private var lifeCompanionController: LifeCompanionBleController? = null
    private var lifeCompanionScanCallback: ScanCallback? = null

    private var pendingPrivacyAuthResult: MethodChannel.Result? = null
    private var f01ForegroundPrerequisitePrompted = false
    private val reqWomensHealthPrivacy = 7010
    private val androidLogcatReader = AndroidLogcatReader()

    private val appUpgradeInstaller = AppUpgradeInstaller(this)
    private var appUpgradeNetworkSink: EventChannel.EventSink? = null
    private var appUpgradeNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private val appUpgradeNetworkLock = Any()
    private val sxrEventSinkOwner = Any()
    private val sxrUiSinkOwner = Any()
    /**
     * Per-instance id made from the first 8 characters of a random UUID, for example
     * "activity-1a2b3c4d".
     */
    private val bleEventChannelOwnerId = "activity-" + UUID.randomUUID().toString().take(8)
    private var flutterFrameRateForeground = false
    private var flutterFrameRatePolicy: FlutterSurfaceFrameRatePolicy? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            newBase.createConfigurationContext(
                AppDisplayConfiguration.overrideConfiguration(newBase.applicationContext),
            ),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        StartupDebugLog.fire("H4", "MainActivity.onCreate", "onCreate_enter")
        SxrBleController.onAppProcessStart()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val displayManager = getSystemService(DisplayManager::class.java)
        // Requested before super.onCreate so the window carries the refresh-rate preference before
        // Flutter attaches its surface.
        HighRefreshRateWindowPolicy.requestMaximum(window, displayManager.getDisplay(Display.DEFAULT_DISPLAY))
        super.onCreate(savedInstanceState)
        // Runs before the consent check, so a wake-up push is still delivered or stored when
        // consent is missing.
        persistPendingPushFromIntent(intent)
        if (isPrivacyConsentAccepted()) {
            ensureBleServiceStarted()
            ensureJPushReady()
        }
        StartupDebugLog.fire("H4", "MainActivity.onCreate", "onCreate_after_ble")
    }

    override fun onFlutterSurfaceViewCreated(flutterSurfaceView: FlutterSurfaceView) {
        super.onFlutterSurfaceViewCreated(flutterSurfaceView)
        flutterFrameRatePolicy?.dispose()
        flutterFrameRatePolicy =
            FlutterSurfaceFrameRatePolicy(flutterSurfaceView, getSystemService(DisplayManager::class.java))
                .also { if (flutterFrameRateForeground) it.resume() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the launch intent so later getIntent() calls see the newest push extras.
        setIntent(intent)
        persistPendingPushFromIntent(intent)
    }

    private fun persistPendingPushFromIntent(intent: Intent?) {
        // Only intents flagged remote_measurement_wakeup with a type extra are handled. If the
        // payload extra is missing, it defaults to a JSON object holding just the type, for
        // example {"type":"x"}.
        if (intent?.getBooleanExtra("remote_measurement_wakeup", false) != true) return
        val type = intent.getStringExtra("pending_push_type")
            ?: intent.getStringExtra(EXTRA_CRITICAL_PUSH_TYPE)
            ?: return
        val payload = intent.getStringExtra("pending_push_payload")
            ?: JSONObject(mapOf("type" to type)).toString()
        Log.i(JPUSH_DEBUG_TAG, "persistPendingPushFromIntent type=$type payloadLen=${payload.length}")
        LormeviaJPushReceiver.deliverOrPersist(this, type, parsePushPayloadMap(payload, type))
    }

    override fun onStart() {
        super.onStart()
        synchronized(foregroundTransitionLock) {
            // Bumping the generation invalidates a stop runnable that is already dequeued but has
            // not yet taken the lock. removeCallbacks only covers runnables still queued.
            foregroundTransitionGeneration++
            pendingForegroundStop?.let(foregroundTransitionHandler::removeCallbacks)
            pendingForegroundStop = null
        }
        HealthNotificationSoundManager.setAppInForeground(true)
        LormeviaJPushReceiver.setAppInForeground(true)
        LifeCompanionNativeRuntime.onAppForeground()
        // The foreground flags above are set before the consent check. Only the BLE controller and
        // the F01 prompt wait for privacy consent.
        if (!isPrivacyConsentAccepted()) {
            return
        }
        sxrBleController?.setAppInForeground(true)
        maybePromptF01ForegroundPrerequisite()
    }

    /**
     * Only the generation counter and runnable reference change under the lock. The foreground
     * flags are cleared later, outside it, by the runnable.
     */
    override fun onStop() {
        // 延迟切换到后台状态；在此期间重新进入前台会使本次调度失效
        val generation = synchronized(foregroundTransitionLock) {
            (foregroundTransitionGeneration + 1L).also { scheduledGeneration ->
                foregroundTransitionGeneration = scheduledGeneration
                val stopTransition = Runnable {
                    val shouldStop = synchronized(foregroundTransitionLock) {
                        // Runs on the main looper after the grace delay. Any onStart or later
                        // onStop bumps the generation, so a stale runnable sees a mismatch and
                        // leaves the foreground flags untouched. Stopping and restarting within
                        // 750 ms therefore never reports background.
                        if (foregroundTransitionGeneration != scheduledGeneration) {
                            false
                        } else {
                            // Cleared only when this runnable is still the current one, so a newer
                            // scheduled stop is never dropped.
                            pendingForegroundStop = null
                            true
                        }
                    }
                    if (!shouldStop) return@Runnable
                    Log.i("LormeviaLifecycle", "foreground_state=false source=activity_stopped")
                    HealthNotificationSoundManager.setAppInForeground(false)
                    LormeviaJPushReceiver.setAppInForeground(false)
                    sxrBleController?.setAppInForeground(false)
                }
                pendingForegroundStop = stopTransition
                foregroundTransitionHandler.postDelayed(stopTransition, FOREGROUND_STOP_GRACE_MS)
            }
        }
        Log.i("LormeviaLifecycle", "foreground_state=pending_background generation=$generation")
        // Reset on every stop so the F01 prerequisite prompt can show again on the next foreground
        // entry.
        f01ForegroundPrerequisitePrompted = false
        super.onStop()
    }

    override fun onDestroy() {
        flutterFrameRateForeground = false
        flutterFrameRatePolicy?.dispose()
        flutterFrameRatePolicy = null
        appUpgradeInstaller.onDestroy()
        stopAppUpgradeNetworkMonitoring()
        FamilyLocationMapPlatformView.onHostPause()
        LifeCompanionNativeRuntime.setStatusEmitter(null)
        LormeviaJPushReceiver.setPushEventChannel(null)
        // Each sink is cleared with this activity's owner token. Sinks registered under other
        // owner objects are not passed here.
        NativeBleRuntime.setSxrEventSink(applicationContext, sxrEventSinkOwner, null)

        NativeBleRuntime.setSxrUiSink(applicationContext, sxrUiSinkOwner, null)
        super.onDestroy()
    }

    private fun registerAppUpgradeNetworkChannels(messenger: BinaryMessenger) {
        MethodChannel(messenger, "lormevia/app_upgrade_network").setMethodCallHandler { call, result ->
            when (call.method) {
                "isWifiUnmetered" -> result.success(isWifiUnmetered())
                "getNetworkType" -> result.success(appUpgradeNetworkType())
                else -> result.notImplemented()
            }
        }
        EventChannel(messenger, "lormevia/app_upgrade_network_events").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    val connectivityManager = getSystemService("connectivity") as? ConnectivityManager
                    if (connectivityManager == null) {
                        events.success("unknown")
                        return
                    }
                    // Unregisters any earlier callback first, so a repeated listen keeps at most
                    // one network callback and one sink.
                    stopAppUpgradeNetworkMonitoring()
                    appUpgradeNetworkSink = events
                    val callback = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            emitAppUpgradeNetworkStatus()
                        }

                        override fun onLost(network: Network) {
                            emitAppUpgradeNetworkStatus()
                        }

                        override fun onCapabilitiesChanged(
                            network: Network,
                            networkCapabilities: NetworkCapabilities,
                        ) {
                            emitAppUpgradeNetworkStatus()
                        }
                    }
                    // If registration throws, the listener gets "unknown" once and no sink or
                    // callback is kept. Later callbacks then have nothing to emit to.
                    synchronized(appUpgradeNetworkLock) {
                        appUpgradeNetworkCallback = callback
                        try {
                            connectivityManager.registerDefaultNetworkCallback(callback)
                        } catch (_: RuntimeException) {
                            appUpgradeNetworkCallback = null
                            appUpgradeNetworkSink = null
                            events.success("unknown")
                            return
                        }
                    }
                    events.success(appUpgradeNetworkType())
                }

                override fun onCancel(arguments: Any?) {
                    stopAppUpgradeNetworkMonitoring()
                }
            },
        )
    }

    private fun appUpgradeNetworkType(): String {
        return AppUpgradeNetworkPolicy.current(this)
    }

    private fun isWifiUnmetered(): Boolean = appUpgradeNetworkType() == "wifi_unmetered"

    fun emitAppUpgradeNetworkStatus() {
        // The status is computed on the callback's thread. The sink is read on the UI thread when
        // the post runs, so a status posted after monitoring stopped is dropped.
        val status = appUpgradeNetworkType()
        runOnUiThread {
            appUpgradeNetworkSink?.success(status)
        }
    }

    private fun stopAppUpgradeNetworkMonitoring() {
        val callback: ConnectivityManager.NetworkCallback?
        synchronized(appUpgradeNetworkLock) {
            appUpgradeNetworkSink = null
            callback = appUpgradeNetworkCallback
            appUpgradeNetworkCallback = null
        }
        if (callback == null) return
        (getSystemService("connectivity") as? ConnectivityManager)?.let { connectivityManager ->
            try {
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (_: RuntimeException) {
                // 忽略注销失败
            }
        }
    }

    override fun onResume() {
        // Requested before super.onResume and cleared in onPause before super.onPause, so the
        // preference only holds while the activity is resumed.
        HighRefreshRateWindowPolicy.requestMaximum(window)
        super.onResume()
        flutterFrameRateForeground = true
        flutterFrameRatePolicy?.resume()
        appUpgradeInstaller.onResume()
        sxrBleController?.setSleepCommandsInteractive(true)
        FamilyLocationMapPlatformView.onHostResume()
    }

    override fun onPause() {
        flutterFrameRateForeground = false
        flutterFrameRatePolicy?.pause()
        appUpgradeInstaller.onPause()
        sxrBleController?.setSleepCommandsInteractive(false)
        FamilyLocationMapPlatformView.onHostPause()
        HighRefreshRateWindowPolicy.clear(window)
        super.onPause()
    }

    override fun onLowMemory() {
        FamilyLocationMapPlatformView.onHostLowMemory()
        super.onLowMemory()
    }

    private fun ensureBleServiceStarted() {
        if (!isPrivacyConsentAccepted()) {
            StartupDebugLog.fire("H1", "MainActivity.ensureBleServiceStarted", "skip_privacy_not_accepted")
            return
        }
        // Below Android S both flags stay false, because the runtime permissions don't exist
        // there. The launch guard decides what that means.
        val scanGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        val connectGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

        val shouldStart = BleLaunchGuards.shouldStartBleServiceOnLaunch(
            scanGranted = scanGranted,
            connectGranted = connectGranted,
        )
        StartupDebugLog.fire(
            "H1",
            "MainActivity.ensureBleServiceStarted",
            "ble_launch_guard",
            mapOf(
                "shouldStart" to shouldStart,
                "scanGranted" to scanGranted,
                "connectGranted" to connectGranted,
                "sdk" to Build.VERSION.SDK_INT,
            ),
        )
        if (!shouldStart) return

        val intent = Intent(this, SampleBleService::class.java)
        // A failed foreground-service start is logged and swallowed, so onCreate continues without
        // the BLE service.
        try {
            ContextCompat.startForegroundService(this, intent)
            StartupDebugLog.fire("H1", "MainActivity.ensureBleServiceStarted", "startForegroundService_ok")
        } catch (throwable: Throwable) {
            StartupDebugLog.fire(
                "H1",
                "MainActivity.ensureBleServiceStarted",
                "startForegroundService_fail",
                mapOf("error" to (throwable.message ?: throwable.javaClass.simpleName)),
            )
        }
    }

    private fun isPrivacyConsentAccepted(): Boolean {
        // Flutter's shared_preferences plugin writes to this file and prefixes keys with
        // "flutter.", which is why the key constant carries that prefix.
        return getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            .getBoolean(KEY_PRIVACY_ACCEPTED, false)
    }

    private var bluetoothEnableRequestInFlight = false
    private val pendingBluetoothEnableResults = mutableListOf<MethodChannel.Result>()

    private fun isSystemBluetoothEnabled(): Boolean {
        return (getSystemService(android.content.Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
            ?.isEnabled ?: false
    }

    private fun openSystemBluetoothSettings(): Boolean {
        // Candidate intents are tried in order. The first one that resolves and starts returns
        // true, and any exception counts as false for that candidate.
        return VendorSettingsTargets.bluetoothIntents(packageName).any { intent ->
            runCatching {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (intent.resolveActivity(packageManager) == null) return@any false
                startActivity(intent)
                true
            }.getOrDefault(false)
        }
    }

    private fun requestSystemBluetoothEnable(result: MethodChannel.Result) {
        if (isSystemBluetoothEnabled()) {
            result.success(true)
            return
        }
        val adapter = (getSystemService(android.content.Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
        // No adapter means the device has no Bluetooth, so the answer is false without opening any
        // UI.
        if (adapter == null) {
            result.success(false)
            return
        }
        // Concurrent requests share one system dialog. Every queued result is answered with the
        // same outcome.
        pendingBluetoothEnableResults.add(result)
        if (bluetoothEnableRequestInFlight) return

        bluetoothEnableRequestInFlight = true
        runCatching {
            @Suppress("DEPRECATION")
            startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                REQ_ENABLE_BLUETOOTH,
            )
        }.onFailure { throwable ->
            Log.w("BluetoothEnable", "Unable to open system Bluetooth request", throwable)
            // If the dialog can't be launched, all queued results, including this one, get false
            // and the in-flight flag is reset.
            completeBluetoothEnableRequests(false)
        }
    }

    private fun completeBluetoothEnableRequests(enabled: Boolean) {
        bluetoothEnableRequestInFlight = false
        // The list is copied and cleared before callbacks run, so each Result is answered exactly
        // once, even if a callback starts a new request.
        val callbacks = pendingBluetoothEnableResults.toList()
        pendingBluetoothEnableResults.clear()
        callbacks.forEach { callback -> callback.success(enabled) }
    }

}
