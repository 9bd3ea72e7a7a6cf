/*
 * Hosts the Flutter UI on Android and connects it to native code through many method and event
 * channels. Their handlers reach the F01 BLE controller (SxrBleController), the companion robot's
 * BLE controller and runtime, the rw BLE runtime, notification posting, push registration,
 * payment, app upgrade, gallery, widget and account-scope helpers. A privacy-consent flag that
 * Dart writes into Flutter's shared preferences gates BLE service start, push setup and most
 * handlers, which return empty results or a PRIVACY_NOT_ACCEPTED error until it is set. Blocking
 * work runs on worker threads or the controller's background runners, and those replies reach
 * Flutter through runOnUiThread. Lifecycle callbacks keep foreground state, frame-rate policy, the
 * map view and network monitoring in step, and the switch to background waits for a grace period
 * that a quick return cancels. Companion helpers build critical notifications and launch intents
 * for callers that have only a Context.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.Display
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import cn.jpush.android.api.JPushInterface
import com.alipay.sdk.app.PayTask
import com.caltetro.lifering.R
import com.lormevia.app.lormevia_app.face.FaceCapturePlugin
import com.lormevia.app.lormevia_app.sleep.NightSoundPlugin
import com.lormevia.app.lormevia_app.tongue.TongueContourPlugin
import com.meltelio.sdk.ble.keepfit.client.SampleBleService
import com.ryanheise.audioservice.AudioServiceActivity
import io.flutter.embedding.android.FlutterSurfaceView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONObject

/**
 * Extends AudioServiceActivity, which makes it a Flutter host activity. The embedding calls
 * configureFlutterEngine once the engine exists and onFlutterSurfaceViewCreated when the render
 * surface is made; both are overridden here to attach the channels and the frame-rate policy.
 */
class MainActivity : AudioServiceActivity() {
    /**
     * Static state and helpers usable without an activity instance. The foreground-transition
     * handler, lock, generation and pending runnable live here, so every MainActivity instance in
     * the process shares them: the onStart of one instance can cancel a stop that another instance
     * scheduled.
     */
    companion object {
        /**
         * Extra that names the push type that opened the activity. launchForRemoteMeasurementPush,
         * criticalAlertPendingIntent and postFamilyCriticalAlertNotification write the same key as
         * the literal "critical_push_type", so renaming it means changing all of them.
         */
        const val EXTRA_CRITICAL_PUSH_TYPE = "critical_push_type"
        const val EXTRA_FROM_BLE_AUTO_LAUNCH = "from_ble_auto_launch"
        private const val FLUTTER_PREFS_NAME = "FlutterSharedPreferences"
        /**
         * Delay before onStop reports background. If onStart runs within these 750 ms, the pending
         * switch is either removed or finds its generation stale, so the sound manager, the push
         * receiver and the F01 controller never see the short trip to background.
         */
        private const val FOREGROUND_STOP_GRACE_MS = 750L
        private const val JPUSH_DEBUG_TAG = "LormeviaJPush"
        private const val KEY_ACTIVE_VENDOR = "active_vendor"
        private const val KEY_JPUSH_REGISTRATION_ID = "jpush_registration_id"
        /**
         * Count of notification-permission prompts, kept in the lormevia_ble preferences.
         * maybeRequestNotificationPermissionOnFirstConnect asks only while the count is below
         * KEY_NOTIFICATION_MAX_RETRY (2), and a grant in onRequestPermissionsResult stores 2 so
         * that no further ask happens.
         */
        private const val KEY_NOTIFICATION_ASK_COUNT = "notification_ask_count"
        private const val KEY_NOTIFICATION_MAX_RETRY = 2
        private const val KEY_PENDING_PUSH_PAYLOAD = "pending_push_payload"
        private const val KEY_PENDING_PUSH_TYPE = "pending_push_type"
        /**
         * The Flutter shared_preferences plugin saves Dart keys in the FlutterSharedPreferences
         * file with a "flutter." prefix, so this key reads the Dart-side consent flag directly
         * from native code. isPrivacyConsentAccepted treats a missing value as false.
         */
        private const val KEY_PRIVACY_ACCEPTED = "flutter.privacy.consent.accepted.v1"
        private const val LOCAL_INSTALL_ID_FILE = "lormevia_local_install_id.txt"
        private const val PREFS_NAME = "lormevia_ble"
        private const val PUSH_PREFS_NAME = "lormevia_push_prefs"
        /**
         * Request codes for startActivityForResult and requestPermissions. onActivityResult and
         * onRequestPermissionsResult route on them, so they must stay different from each other
         * and from reqWomensHealthPrivacy (7010).
         */
        private const val REQ_ENABLE_BLUETOOTH = 7002
        private const val REQ_F01_BLE_PERMISSIONS = 7003
        private const val REQ_POST_NOTIFICATIONS = 7001
        /**
         * Main-looper handler on which onStop posts the delayed background switch. Because it is
         * static, onStart in any instance can remove a runnable that another instance posted.
         */
        private val foregroundTransitionHandler = Handler(Looper.getMainLooper())
        /**
         * Every read and write of foregroundTransitionGeneration and pendingForegroundStop happens
         * under this lock: in onStart, in onStop and inside the posted runnable.
         */
        private val foregroundTransitionLock = Any()
        /**
         * Counter that every onStart and onStop bumps. A posted background switch remembers the
         * value it set and acts only if the counter still holds that value, so any later start or
         * stop cancels it, even after it has been dequeued.
         */
        private var foregroundTransitionGeneration = 0L
        /**
         * The runnable that onStop currently has posted, kept so that onStart can remove it. The
         * runnable clears this field itself when it runs and its generation still matches.
         */
        private var pendingForegroundStop: Runnable? = null

    /**
     * Type used when a remote measurement payload has no usable "type". It is also the exact value
     * that isRemoteMeasurementPushType accepts.
     */
    private const val REMOTE_MEASUREMENT_PUSH_TYPE =
      "LIFE_COMPANION_MEASURE_REQUEST"

    // Base id for critical push notifications; a hash of the push type is added on top.
    private const val CRITICAL_NOTIFICATION_ID = 6100

    /**
     * Same file and key as PUSH_PREFS_NAME and KEY_JPUSH_REGISTRATION_ID, and as the literals that
     * getRegistration reads on the vendor_push channel. persistJPushRegistrationIdIfAvailable
     * writes here, so all of them must stay equal for the cached id to be found.
     */
    private const val JPUSH_PREFS_NAME = "lormevia_push_prefs"
    private const val JPUSH_REGISTRATION_ID_KEY = "jpush_registration_id"


        /**
         * Thin delegates that give code holding only a Context access to
         * HealthNotificationSoundManager through MainActivity. Each ensure call returns the
         * channel id that the manager creates or reuses, and callers pass that id to
         * NotificationCompat.Builder.
         */
        fun ensureHealthReminderChannel(context: Context): String =
            HealthNotificationSoundManager.ensureHealthReminderChannel(context)

        fun ensureHealthCriticalAlertChannel(context: Context, soundMode: String? = null): String =
            HealthNotificationSoundManager.ensureHealthCriticalAlertChannel(context, soundMode)

        fun ensureFamilyCriticalAlertChannel(context: Context, soundMode: String? = null): String =
            HealthNotificationSoundManager.ensureFamilyCriticalAlertChannel(context, soundMode)

        fun ensureHealthGentleReminderChannel(context: Context): String =
            HealthNotificationSoundManager.ensureHealthGentleReminderChannel(context)

        fun canPostNotifications(context: Context): Boolean =
            HealthNotificationSoundManager.canPostNotifications(context)

        /**
         * Posts the alert for a critical push and reports whether it reached NotificationManager.
         * It returns false and posts nothing when HealthGuardSessionState suppresses the type,
         * when notifications may not be posted, or when the manager service is missing. Tapping
         * the alert reopens MainActivity with the type in critical_push_type.
         */
        fun postCriticalPushNotification(
            context: Context,
            title: String,
            content: String,
            type: String
        ): Boolean {
            // Checked before anything else, so a suppressed type does not even create the critical
            // channel.
            if (HealthGuardSessionState.suppressProductEvent(context, type)) {
                return false
            }
            if (!canPostNotifications(context)) return false
            val channelId = HealthNotificationSoundManager.ensureHealthCriticalAlertChannel(context)
            val manager = context.getSystemService(NotificationManager::class.java) ?: return false
            // abs(Int.MIN_VALUE) is still negative, so that one hash maps to offset 0; every other
            // hash folds into 0..99999. Example: a hashCode of -123456 gives 23456, so the id is
            // 6100 + 23456 = 29556. Two types whose hashes fold to the same offset share an id,
            // and the later notify replaces the earlier notification.
            val typeHash = type.hashCode()
            val notificationId = CRITICAL_NOTIFICATION_ID +
                (if (typeHash == Int.MIN_VALUE) 0 else abs(typeHash) % 100_000)
            // The notification id doubles as the PendingIntent request code. Each type therefore
            // keeps its own tap intent, and a repeat of the same type updates that intent's extras
            // instead of adding a second one.
            val openIntent = criticalAlertPendingIntent(context, type, notificationId)
            // The vibration pattern is in milliseconds and alternates off and on: start at once,
            // buzz 600, pause 200, buzz 600, pause 200, buzz 900. VISIBILITY_PRIVATE keeps the
            // title and text off a secure lock screen, and auto-cancel removes the alert once it
            // is tapped.
            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(longArrayOf(0, 600, 200, 600, 200, 900))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSound(HealthNotificationSoundManager.criticalSoundUri(context))
                .setContentIntent(openIntent)
                .build()
            manager.notify(notificationId, notification)
            return true
        }

        /**
         * Starts MainActivity for a remote measurement push and passes the type and the whole
         * payload as extras; persistPendingPushFromIntent reads them back in onCreate or
         * onNewIntent. runCatching swallows any exception while the intent is built or started, so
         * callers get no sign of failure.
         */
        fun launchForRemoteMeasurementPush(context: Context, payload: Map<String, Any?>) {
            runCatching {
                // A missing or blank "type" becomes REMOTE_MEASUREMENT_PUSH_TYPE. A non-string
                // type is turned into its string form, so a number 5 becomes "5".
                val type = payload["type"]?.toString()?.takeIf { it.isNotBlank() }
                    ?: REMOTE_MEASUREMENT_PUSH_TYPE
                val launchIntent = Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK lets a non-activity context start the activity. SINGLE_TOP together
                    // with CLEAR_TOP reuses an existing MainActivity in the task, closes the
                    // activities above it, and delivers the intent to onNewIntent instead of
                    // running a second onCreate.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("critical_push_type", type)
                    // persistPendingPushFromIntent checks this flag first and ignores intents that
                    // lack it.
                    putExtra("remote_measurement_wakeup", true)
                    putExtra("pending_push_type", type)
                    // The payload map travels as a single JSON string extra; parsePushPayloadMap
                    // turns it back into a map with a non-blank type.
                    putExtra("pending_push_payload", JSONObject(payload).toString())
                }
                context.startActivity(launchIntent)
            }
        }

        /**
         * Builds the tap action for critical notifications, which opens MainActivity with the push
         * type. With FLAG_UPDATE_CURRENT, a second call with the same request code and an equal
         * intent rewrites the extras of the existing PendingIntent instead of creating another
         * one. FLAG_IMMUTABLE stops holders of the PendingIntent from filling in the intent.
         */
        fun criticalAlertPendingIntent(
            context: Context,
            type: String,
            requestCode: Int
        ): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                // No remote_measurement_wakeup extra is set here, so persistPendingPushFromIntent
                // returns at once for these taps.
                putExtra("critical_push_type", type)
            }
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun criticalSoundUri(
            context: Context,
            soundMode: String? = null
        ): Uri =
            HealthNotificationSoundManager.criticalSoundUri(context, soundMode)

        /**
         * Decides by case-insensitive substring tests after trimming. The nine exclusions are
         * checked before the five critical markers, so "STEP_ALERT" is not critical even though it
         * contains ALERT, while " heart_abnormal " becomes "HEART_ABNORMAL" and is critical. A
         * blank type is never critical.
         */
        fun isCriticalPushType(type: String): Boolean {
            val normalized = type.trim().uppercase()
            if (normalized.isEmpty()) return false
            if (normalized.contains("STEP")) return false
            if (normalized.contains("WEEKLY_LOW")) return false
            if (normalized.contains("SEDENTARY")) return false
            if (normalized.contains("BEDTIME")) return false
            if (normalized.contains("SLEEP_REMINDER")) return false
            if (normalized.contains("LOW_ACTIVITY")) return false
            if (normalized.contains("SYNC_REQUEST")) return false
            if (normalized.contains("SYNC_NOW")) return false
            // Excluding MEASURE_REQUEST keeps remote measurement pushes, which
            // isRemoteMeasurementPushType accepts, from being treated as critical alerts, even
            // when their type also contains ALERT.
            if (normalized.contains("MEASURE_REQUEST")) return false
            return listOf("CRITICAL", "ALERT", "ABNORMAL", "ANOMALY", "WARNING")
                .any { normalized.contains(it) }
        }

        /**
         * After trim and uppercase, true for the exact remote measurement type or for any type
         * containing MEASURE_REQUEST or REMOTE_MEASUREMENT. For example,
         * "remote_measurement_start" matches and "MEASURE_DONE" does not.
         */
        fun isRemoteMeasurementPushType(type: String): Boolean {
            val normalized = type.trim().uppercase()
            return normalized == REMOTE_MEASUREMENT_PUSH_TYPE ||
                normalized.contains("MEASURE_REQUEST") ||
                normalized.contains("REMOTE_MEASUREMENT")
        }

        private fun isFamilyCriticalPushType(type: String): Boolean {
            val normalized = type.trim().uppercase()
            return normalized.contains("FAMILY") || normalized.contains("KIN")
        }

    }

    /**
     * F01 controller taken from NativeBleRuntime.sxr in configureFlutterEngine. It is null until
     * then, which is why the lifecycle methods call it through ?.
     */
    private var sxrBleController: SxrBleController? = null

    /**
     * Companion robot BLE controller, created in configureFlutterEngine and passed to
     * handleCompanionBleCall.
     */
    private var lifeCompanionController: LifeCompanionBleController? = null
    /**
     * Callback of the companion scan that is running now. scanLifeCompanions sets it on a worker
     * thread and clears it in its finally block; stopLifeCompanionScan takes it on the main thread
     * to stop the radio early.
     */
    private var lifeCompanionScanCallback: ScanCallback? = null

    /**
     * Flutter result waiting for the device-credential screen that handleAuthenticate started.
     * onActivityResult answers it and clears the field, and a new authenticate call first answers
     * the old result with false.
     */
    private var pendingPrivacyAuthResult: MethodChannel.Result? = null
    /**
     * Set once maybePromptF01ForegroundPrerequisite shows its dialog and cleared in onStop, so the
     * dialog appears at most once per foreground stint.
     */
    private var f01ForegroundPrerequisitePrompted = false
    /**
     * Request code for the device-credential screen; onActivityResult checks it before the
     * Bluetooth request code.
     */
    private val reqWomensHealthPrivacy = 7010
    private val androidLogcatReader = AndroidLogcatReader()

    /**
     * Installer tied to this activity. It receives onResume, onPause and onDestroy and serves the
     * installApk and openInstallPermissionSettings methods.
     */
    private val appUpgradeInstaller = AppUpgradeInstaller(this)
    /**
     * Sink and callback of the network-status stream. They are cleared together under
     * appUpgradeNetworkLock, and at most one callback is registered at a time because onListen
     * stops the previous one first.
     */
    private var appUpgradeNetworkSink: EventChannel.EventSink? = null
    private var appUpgradeNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private val appUpgradeNetworkLock = Any()
    /**
     * Identity tokens passed to NativeBleRuntime with each F01 event sink and UI-status sink.
     * onDestroy and the onCancel handlers clear the sinks with the same tokens, and each of the
     * two streams has its own token object.
     */
    private val sxrEventSinkOwner = Any()
    private val sxrUiSinkOwner = Any()
    /**
     * Random tag such as "activity-3f2a9c1b", added to BleEventChain log lines so that events
     * delivered through different activity instances can be told apart.
     */
    private val bleEventChannelOwnerId = "activity-" + UUID.randomUUID().toString().take(8)
    /**
     * True from onResume until onPause. A surface created while it is true starts its frame-rate
     * policy at once.
     */
    private var flutterFrameRateForeground = false
    /**
     * Frame-rate policy bound to the current FlutterSurfaceView. It is replaced when a new surface
     * is created and disposed in onDestroy.
     */
    private var flutterFrameRatePolicy: FlutterSurfaceFrameRatePolicy? = null

    /**
     * Replaces the base context with one built from AppDisplayConfiguration's configuration before
     * the activity reads any resources. This activity and its Flutter view therefore inflate and
     * measure with the overridden configuration.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            newBase.createConfigurationContext(
                AppDisplayConfiguration.overrideConfiguration(newBase.applicationContext),
            ),
        )
    }

    /**
     * The order matters. SxrBleController.onAppProcessStart and the window setup run before
     * super.onCreate creates the Flutter view, and the pending push is stored after it. The BLE
     * service and push start only once consent exists; otherwise they wait for the
     * onPrivacyConsentAccepted method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        StartupDebugLog.fire("H4", "MainActivity.onCreate", "onCreate_enter")
        SxrBleController.onAppProcessStart()
        // Lays the content out edge to edge, behind the system bars, before the Flutter view
        // exists.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val displayManager = getSystemService(DisplayManager::class.java)
        HighRefreshRateWindowPolicy.requestMaximum(window, displayManager?.getDisplay(Display.DEFAULT_DISPLAY))
        super.onCreate(savedInstanceState)
        // Runs whatever the consent state, so a remote measurement wakeup reaches
        // LormeviaJPushReceiver even on a launch where BLE stays off.
        persistPendingPushFromIntent(intent)
        if (isPrivacyConsentAccepted()) {
            ensureBleServiceStarted()
            ensureJPushReady()
        }
        StartupDebugLog.fire("H4", "MainActivity.onCreate", "onCreate_after_ble")
    }

    /**
     * A new surface gets a new policy, and the old policy is disposed first. The new one resumes
     * at once if onResume has already run, because onResume resumes only the policy that existed
     * at that moment.
     */
    override fun onFlutterSurfaceViewCreated(flutterSurfaceView: FlutterSurfaceView) {
        super.onFlutterSurfaceViewCreated(flutterSurfaceView)
        flutterFrameRatePolicy?.dispose()
        flutterFrameRatePolicy =
            FlutterSurfaceFrameRatePolicy(flutterSurfaceView, getSystemService(DisplayManager::class.java)!!)
                .also { if (flutterFrameRateForeground) it.resume() }
    }

    /**
     * setIntent makes getIntent return this intent from now on. The intent is then checked for a
     * remote measurement wakeup, just like the launch intent in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        persistPendingPushFromIntent(intent)
    }

    /**
     * Hands a remote measurement wakeup to the push receiver, and returns at once for intents
     * without remote_measurement_wakeup=true. The type comes from pending_push_type, then from
     * critical_push_type; with neither, nothing is delivered. A missing payload becomes {"type":
     * type}, and a malformed payload parses to the same single-key map.
     */
    private fun persistPendingPushFromIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("remote_measurement_wakeup", false) != true) return
        val type = intent.getStringExtra("pending_push_type")
            ?: intent.getStringExtra(EXTRA_CRITICAL_PUSH_TYPE)
            ?: return
        val payload = intent.getStringExtra("pending_push_payload")
            ?: JSONObject(mapOf("type" to type)).toString()
        Log.i(JPUSH_DEBUG_TAG, "persistPendingPushFromIntent type=$type payloadLen=${payload.length}")
        LormeviaJPushReceiver.deliverOrPersist(this, type, parsePushPayloadMap(payload, type))
    }

    /**
     * Cancels any background switch that is still pending, then marks the app as foreground. The
     * sound manager, the push receiver and the companion runtime are told in every case; the F01
     * controller and the prerequisite prompt are reached only after consent.
     */
    override fun onStart() {
        super.onStart()
        synchronized(foregroundTransitionLock) {
            // Bumping the generation also stops a runnable that has already been dequeued and is
            // waiting for the lock, which removeCallbacks alone cannot do.
            foregroundTransitionGeneration++
            pendingForegroundStop?.let(foregroundTransitionHandler::removeCallbacks)
            pendingForegroundStop = null
        }
        HealthNotificationSoundManager.setAppInForeground(true)
        LormeviaJPushReceiver.setAppInForeground(true)
        LifeCompanionNativeRuntime.onAppForeground()
        if (!isPrivacyConsentAccepted()) {
            return
        }
        sxrBleController?.setAppInForeground(true)
        maybePromptF01ForegroundPrerequisite()
    }

    /**
     * Schedules the switch to background instead of making it now. Trace: with the generation at
     * 4, onStop sets 5 and posts a runnable holding 5. An onStart within 750 ms sets 6 and removes
     * it, and a runnable already running finds 6 instead of 5 and returns. With no start in
     * between, it runs after 750 ms and reports background to the sound manager, the push receiver
     * and the F01 controller.
     */
    override fun onStop() {
        // 延迟切换到后台状态；在此期间重新进入前台会使本次调度失效
        val generation = synchronized(foregroundTransitionLock) {
            (foregroundTransitionGeneration + 1L).also { scheduledGeneration ->
                foregroundTransitionGeneration = scheduledGeneration
                val stopTransition = Runnable {
                    val shouldStop = synchronized(foregroundTransitionLock) {
                        if (foregroundTransitionGeneration != scheduledGeneration) {
                            false
                        } else {
                            // Cleared under the lock before the background calls, so a later
                            // onStart does not try to remove a runnable that has already gone
                            // ahead.
                            pendingForegroundStop = null
                            true
                        }
                    }
                    if (!shouldStop) return@Runnable
                    // The background calls run outside the lock, so none of them can hold up an
                    // onStart that is waiting for it.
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
        // Resetting the flag here lets the next onStart show the F01 prerequisite dialog again.
        f01ForegroundPrerequisitePrompted = false
        // super.onStop runs last, after the delayed switch has been posted.
        super.onStop()
    }

    /**
     * Releases what this activity registered: the frame-rate policy, the installer, the network
     * callback, the map view host state, the runtime status emitter, the push event channel and
     * both F01 sinks, which are cleared with this activity's own owner tokens. The static
     * foreground state is left to the switch that onStop posted.
     */
    override fun onDestroy() {
        flutterFrameRateForeground = false
        flutterFrameRatePolicy?.dispose()
        flutterFrameRatePolicy = null
        appUpgradeInstaller.onDestroy()
        stopAppUpgradeNetworkMonitoring()
        FamilyLocationMapPlatformView.onHostPause()
        LifeCompanionNativeRuntime.setStatusEmitter(null)
        LormeviaJPushReceiver.setPushEventChannel(null)
        NativeBleRuntime.setSxrEventSink(applicationContext, sxrEventSinkOwner, null)

        NativeBleRuntime.setSxrUiSink(applicationContext, sxrUiSinkOwner, null)
        super.onDestroy()
    }

    /**
     * Serves the upgrade-network channels. The method channel answers one-off queries; the event
     * channel streams a status string from AppUpgradeNetworkPolicy each time the default network
     * becomes available, is lost or changes capabilities.
     */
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
                // Without a ConnectivityManager, the listener gets "unknown" once and no
                // monitoring starts.
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    val connectivityManager = getSystemService("connectivity") as? ConnectivityManager
                    if (connectivityManager == null) {
                        events.success("unknown")
                        return
                    }
                    // A second listen first unregisters the callback of the earlier one, so at
                    // most one callback and one sink are live.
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
                    // Registration can throw a RuntimeException. In that case the fields are reset
                    // and the listener gets "unknown" instead of a status.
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
                    // The current status is sent once right after registering, so the listener has
                    // a value before any network change happens.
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

    /**
     * True only for the exact status "wifi_unmetered"; any other value, including "unknown", gives
     * false.
     */
    private fun isWifiUnmetered(): Boolean = appUpgradeNetworkType() == "wifi_unmetered"

    /**
     * Computes the status on the callback's thread, then posts the sink call to the main thread,
     * where Flutter expects event sinks to be used. The sink is read when the posted block runs,
     * so a cancel in between drops the update.
     */
    fun emitAppUpgradeNetworkStatus() {
        val status = appUpgradeNetworkType()
        runOnUiThread {
            appUpgradeNetworkSink?.success(status)
        }
    }

    /**
     * Takes and clears the sink and the callback under the lock, then unregisters outside it. With
     * no callback registered, nothing else happens; an unregister failure is ignored.
     */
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

    /**
     * Requests the highest refresh rate before super.onResume. It then resumes the frame-rate
     * policy, the installer, interactive sleep commands on the F01 controller and the map view.
     */
    override fun onResume() {
        HighRefreshRateWindowPolicy.requestMaximum(window)
        super.onResume()
        flutterFrameRateForeground = true
        flutterFrameRatePolicy?.resume()
        appUpgradeInstaller.onResume()
        sxrBleController?.setSleepCommandsInteractive(true)
        FamilyLocationMapPlatformView.onHostResume()
    }

    /**
     * Mirror of onResume: pauses the same pieces and clears the refresh-rate request before
     * super.onPause.
     */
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
        // Passes low-memory pressure on to the family location map view before the base class
        // handles it.
        FamilyLocationMapPlatformView.onHostLowMemory()
        super.onLowMemory()
    }

    /**
     * Once consent is given, starts SampleBleService as a foreground service when BleLaunchGuards
     * allows it for the current Bluetooth permission state. Each decision and outcome goes to
     * StartupDebugLog under the H1 tag.
     */
    private fun ensureBleServiceStarted() {
        if (!isPrivacyConsentAccepted()) {
            StartupDebugLog.fire("H1", "MainActivity.ensureBleServiceStarted", "skip_privacy_not_accepted")
            return
        }
        // Below Android 12 both flags are false, because BLUETOOTH_SCAN and BLUETOOTH_CONNECT
        // exist only from that level on; BleLaunchGuards receives them as they are.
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
        try {
            // ContextCompat.startForegroundService uses startForegroundService on Android 8 and
            // later and startService on older versions. Any throwable is logged with its message
            // or class name and is not rethrown, so the callers in onCreate and the channel
            // handlers carry on.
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

    /**
     * Read fresh on each call, so consent that Dart stores later is seen by the next channel call
     * without restarting the activity.
     */
    private fun isPrivacyConsentAccepted(): Boolean {
        return getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            .getBoolean(KEY_PRIVACY_ACCEPTED, false)
    }

    /**
     * Only one enable dialog is open at a time. Results from calls made while it is open wait in
     * this list, and all of them get the same answer.
     */
    private var bluetoothEnableRequestInFlight = false
    private val pendingBluetoothEnableResults = mutableListOf<MethodChannel.Result>()

    /**
     * False when the Bluetooth service or adapter is missing, as well as when Bluetooth is off.
     */
    private fun isSystemBluetoothEnabled(): Boolean {
        return (getSystemService(android.content.Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
            ?.isEnabled ?: false
    }

    /**
     * Tries the vendor-specific Bluetooth settings intents in order and stops at the first one
     * that resolves and starts. An intent that resolves to nothing or throws counts as false, and
     * the next one is tried; the result is false when none worked.
     */
    private fun openSystemBluetoothSettings(): Boolean {
        return VendorSettingsTargets.bluetoothIntents(packageName).any { intent ->
            runCatching {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (intent.resolveActivity(packageManager) == null) return@any false
                startActivity(intent)
                true
            }.getOrDefault(false)
        }
    }

    /**
     * Answers true at once if Bluetooth is on, and false if the device has no adapter. Otherwise
     * it queues the result and, unless a dialog is already pending, opens the system enable
     * dialog. Queued results are answered from onActivityResult, or with false at once when the
     * dialog cannot be started.
     */
    private fun requestSystemBluetoothEnable(result: MethodChannel.Result) {
        if (isSystemBluetoothEnabled()) {
            result.success(true)
            return
        }
        val adapter = (getSystemService(android.content.Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
        if (adapter == null) {
            result.success(false)
            return
        }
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
            completeBluetoothEnableRequests(false)
        }
    }

    /**
     * The list is copied and cleared, and the flag reset, before any reply goes out. Each queued
     * Result is therefore answered exactly once, and a later request opens a new dialog.
     */
    private fun completeBluetoothEnableRequests(enabled: Boolean) {
        bluetoothEnableRequestInFlight = false
        val callbacks = pendingBluetoothEnableResults.toList()
        pendingBluetoothEnableResults.clear()
        callbacks.forEach { callback -> callback.success(enabled) }
    }

    /**
     * Runs a low-latency BLE scan on the calling thread and sleeps for the whole window, so
     * callers run it on a worker thread. A missing permission, location services off, no
     * Bluetooth, Bluetooth off or no scanner each throw IllegalStateException, whose message the
     * channel handlers pass to Flutter as the error text. The result has one map per device
     * address.
     */
    @Throws(InterruptedException::class)
    private fun scanLifeCompanions(timeoutMs: Long, namePrefix: String): List<Map<String, Any?>> {
        if (!hasLifeCompanionScanPermission()) {
            throw IllegalStateException("请先授予精确定位及蓝牙扫描和连接权限")
        }
        if (!BleScanEnvironment.locationEnabled(this)) {
            throw IllegalStateException("请先开启系统定位服务")
        }
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: throw IllegalStateException("当前设备不支持蓝牙")
        val adapter = manager.adapter ?: throw IllegalStateException("当前设备不支持蓝牙")
        if (!adapter.isEnabled) {
            throw IllegalStateException("请先开启系统蓝牙")
        }
        val scanner = adapter.bluetoothLeScanner ?: throw IllegalStateException("蓝牙扫描器不可用")
        // Keyed by device address, so repeat sightings of one device replace its entry, while the
        // linked map keeps the order in which devices were first seen.
        val results = linkedMapOf<String, Map<String, Any>>()
        // Splits a comma-separated list and drops empty parts: "JL, LvMao" gives ["JL", "LvMao"],
        // and "" gives an empty list.
        val namePrefixes = namePrefix.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val remoteId = result.device.address?.trim().orEmpty()
                if (remoteId.isEmpty()) return
                val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    result.device.name ?: result.scanRecord?.deviceName.orEmpty()
                } else {
                    result.scanRecord?.deviceName.orEmpty()
                }
                if (namePrefixes.isNotEmpty() &&
                    !namePrefixes.any { name.startsWith(it, ignoreCase = true) }
                ) return
                val item = mapOf(
                    "remoteId" to remoteId,
                    "name" to name,
                    "rssi" to result.rssi,
                    "serviceUuids" to result.scanRecord?.serviceUuids
                        ?.mapNotNull { uuid -> uuid?.uuid?.toString()?.lowercase() }
                        .orEmpty(),
                )
                synchronized(results) {
                    results[remoteId] = item.toMutableMap()
                }
            }
        }
        // The scan runs through LifeCompanionScanCallback, the fuller copy of the callback above: it
        // also gives the MAC from the name, the raw advertisement and the maker data.
        val companionCallback = LifeCompanionScanCallback(namePrefixes, this, results)
        // Published so that stopLifeCompanionScan can stop this scan from the main thread. If two
        // scans overlap, the field holds the later callback, so only that scan can be stopped
        // early.
        lifeCompanionScanCallback = companionCallback
        // Low-latency mode uses more battery in exchange for faster discovery during the short
        // scan window.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            // No filters are passed, so the radio reports every advertiser and the callback does
            // the name-prefix matching.
            scanner.startScan(null, settings, companionCallback)
            // The window is clamped to 1..30 s: 6000 ms stays as it is, 500 becomes 1000 and 60000
            // becomes 30000. stopLifeCompanionScan stops the radio but not this sleep, so the call
            // still returns only when the window ends. A SecurityException at start becomes an
            // IllegalStateException.
            Thread.sleep(timeoutMs.coerceIn(1000L, 30000L))
        } catch (exception: SecurityException) {
            throw IllegalStateException("蓝牙扫描权限不可用", exception)
        } finally {
            try {
                scanner.stopScan(companionCallback)
            } catch (_: Throwable) {
            }
            if (lifeCompanionScanCallback === companionCallback) {
                lifeCompanionScanCallback = null
            }
        }
        // Copies each entry under the results lock, so the caller gets maps that the scan callback
        // no longer touches.
        return synchronized(results) { results.values.map { HashMap(it) } }
    }

    /**
     * Takes the current scan callback, clears the field and stops the radio for it; with no scan
     * running it does nothing. Any error, including a missing scanner, is ignored.
     */
    private fun stopLifeCompanionScan() {
        val callback = lifeCompanionScanCallback ?: return
        lifeCompanionScanCallback = null
        try {
            val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.adapter?.bluetoothLeScanner?.stopScan(callback)
        } catch (_: Throwable) {
        }
    }

    /**
     * Builds the recovery context sent with sleep recovery commands, or returns null when the call
     * has no connectionSession. A missing historyGeneration or todayNight becomes -1; for example,
     * {connectionSession: 12} gives (12, -1, -1).
     */
    private fun recoveryDecisionContext(call: MethodCall): F01SleepRecoveryContext? {
        val connectionSessionId = call.argument<Number>("connectionSession")?.toLong() ?: return null
        return F01SleepRecoveryContext(
            connectionSessionId = connectionSessionId,
            historyGeneration = call.argument<Number>("historyGeneration")?.toLong() ?: -1L,
            todayNight = call.argument<Number>("todayNight")?.toLong() ?: -1L,
        )
    }

    /**
     * Registers every plugin, platform view and channel on this engine's messenger and keeps the
     * controllers the handlers need in fields. The F01 controller is fetched here and told the app
     * is in the foreground when consent is already given; sinks and emitters set here are torn
     * down in onDestroy.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Plugins added through the engine's registry get their engine and activity callbacks from
        // Flutter. EngineScopedHealthDatabasePlugin is installed through its own install call
        // instead.
        flutterEngine.plugins.add(GoogleAuthPlugin())
        flutterEngine.plugins.add(NightSoundPlugin())
        flutterEngine.plugins.add(TongueContourPlugin())
        flutterEngine.plugins.add(FaceCapturePlugin())
        flutterEngine.plugins.add(TcmInquirySpeechPlugin())
        flutterEngine.plugins.add(LifeCompanionWifiSetupPlugin())
        EngineScopedHealthDatabasePlugin.install(flutterEngine)
        flutterEngine.plugins.add(HomeHeaderDisplayMetricsPlugin())
        flutterEngine.plugins.add(FamilyCareQrPlugin())
        // The map view factory is registered under "lormevia/family_location_map";
        // FamilyLocationMapPlatformView also receives this activity's resume, pause and low-memory
        // calls.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "lormevia/family_location_map",
            FamilyLocationMapPlatformViewFactory(flutterEngine.dartExecutor.binaryMessenger),
        )
        ActivityAttentionContext.register(this, flutterEngine.dartExecutor.binaryMessenger)
        Sr09FlutterBridge.register(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
        StressWalkReminderReceiver.register(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
        // The F01 controller comes from NativeBleRuntime, which holds it for the application
        // context. It is stored in sxrBleController for the lifecycle methods.
        val sxrController = NativeBleRuntime.sxr(applicationContext)
        sxrBleController = sxrController
        // Until consent exists, the controller is not told about the foreground here; onStart and
        // onPrivacyConsentAccepted do it later.
        if (isPrivacyConsentAccepted()) {
            sxrController.setAppInForeground(true)
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/wellness_context",
        ).setMethodCallHandler { call, result ->
            WellnessContextBridge.handleMethodCall(call, result)
        }
        // The channel is created now, but its handler, handleSxrMethodCall, is set only after the
        // event channels.
        val sxrBleChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "sxr_ble",
        )

        val womenHealthChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/womens_health_privacy",
        )
        // setAllowed stores the flag. Every other method name goes to handleAuthenticate, which
        // accepts only "authenticate" and answers notImplemented otherwise.
        womenHealthChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "setAllowed" -> {
                    // Only a Boolean true stores true; a missing or non-Boolean "allowed" stores
                    // false.
                    getSharedPreferences("lormevia_bio_memory", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(
                            "BLE_08_AUXILIARY_ACTIVE",
                            call.argument<Boolean>("allowed") == true,
                        )
                        .apply()
                    result.success(true)
                }

                else -> handleAuthenticate(this, call, result)
            }
        }



        registerAppUpgradeNetworkChannels(flutterEngine.dartExecutor.binaryMessenger)


        val lifeCompanionChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "life_companion_ble",
        )
        val lifeCompanionRuntimeChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/life_companion_runtime",
        )

        // Clears SampleBleService's legacy companion keep-alive state each time an engine is
        // configured.
        SampleBleService.clearLegacyCompanionKeepAlive(applicationContext)

        // Runtime status is pushed to Dart on the main thread; a failed invokeMethod is logged,
        // not thrown.
        LifeCompanionNativeRuntime.setStatusEmitter { status ->
            runOnUiThread {
                try {
                    lifeCompanionRuntimeChannel.invokeMethod("onRuntimeStatus", status)
                } catch (error: Throwable) {
                    Log.w("LifeCompanionRuntime", "runtime status dispatch failed", error)
                }
            }
        }
        // A new controller is built on the application context each time the engine is configured,
        // and it is handed to handleCompanionBleCall.
        val lifeCompanionBleController = LifeCompanionBleController(applicationContext)
        lifeCompanionController = lifeCompanionBleController
        // Methods the runtime handles directly answer with its return value. Other names fall
        // through to handleCompanionCall, which ends in notImplemented for any name it does not
        // know.
        lifeCompanionRuntimeChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getSnapshot" -> result.success(LifeCompanionNativeRuntime.statusSnapshot())
                "start" -> {
                    result.success(LifeCompanionNativeRuntime.start(applicationContext))
                }
                "prepare" -> {
                    result.success(LifeCompanionNativeRuntime.prepare(applicationContext))
                }
                "stop" -> {
                    result.success(LifeCompanionNativeRuntime.stop(applicationContext))
                }
                "requestRefresh" -> {
                    // A missing reason becomes "dart-request".
                    result.success(
                        LifeCompanionNativeRuntime.requestRefresh(
                            applicationContext,
                            call.argument<String>("reason") ?: "dart-request",
                        ),
                    )
                }
                "updateConfiguration" -> {
                    result.success(LifeCompanionNativeRuntime.updateConfiguration(applicationContext))
                }
                "markConnected" -> {
                    result.success(LifeCompanionNativeRuntime.markConnected())
                }
                "markDisconnected" -> {
                    result.success(LifeCompanionNativeRuntime.markDisconnected(call.argument<String>("reason")))
                }
                "completeRefresh" -> {
                    // Defaults when Dart leaves values out: status "success", duration 0 ms,
                    // reason null.
                    result.success(
                        LifeCompanionNativeRuntime.completeRefresh(
                            call.argument<String>("status") ?: "success",
                            call.argument<Number>("durationMs")?.toLong() ?: 0L,
                            call.argument<String>("reason"),
                        ),
                    )
                }
                "isRuntimeActive" -> result.success(LifeCompanionNativeRuntime.isRuntimeActive())
                else -> handleCompanionCall(this, call, result)
            }
        }

        // ── F01 BLE MethodChannel + EventChannel ──

        // EventChannel for forwarding F01 native events to Dart
        val sxrEventChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "sxr_ble_events",
        )
        val sxrUiStatusChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "ble_ui_status",
        )
        // Each listen installs a deliver function that posts every native event to the main thread
        // before calling the sink. Delivery errors are logged and the event is dropped.
        sxrEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                Log.i(
                    "BleEventChain",
                    "event_channel stage=on_listen vendor=f01 owner=$bleEventChannelOwnerId"
                )
                val deliver: (Map<String, Any?>) -> Unit = { event ->
                    runOnUiThread {
                        val type = event["type"]?.toString() ?: ""
                        try {
                            sink.success(event)
                            // Only the types that the trace filter selects are logged on delivery,
                            // which keeps the log quiet for frequent events.
                            if (shouldTraceNativeBleEventDelivery(type)) {
                                Log.i(
                                    "BleEventChain",
                                    "event_channel stage=delivered vendor=f01 owner=$bleEventChannelOwnerId eventId=${event["eventId"]} eventSession=${event["eventSessionId"]} type=$type"
                                )
                            }
                        } catch (error: Throwable) {
                            Log.w(
                                "BleEventChain",
                                "event_channel stage=delivery_error vendor=f01 owner=$bleEventChannelOwnerId eventId=${event["eventId"]} type=$type",
                                error
                            )
                        }
                    }
                }
                // The listen arguments may carry a subscriptionId. It is registered together with
                // the sink, so a later cancel or isHealthEventSubscriptionActive call can be
                // matched against this subscription.
                NativeBleRuntime.setSxrEventSink(
                    applicationContext,
                    sxrEventSinkOwner,
                    deliver,
                    (arguments as? Map<*, *>)?.get("subscriptionId") as? String,
                )
            }

            override fun onCancel(arguments: Any?) {
                val subscriptionId = (arguments as? Map<*, *>)?.get("subscriptionId") as? String
                // A cancel for a subscription this owner no longer holds is ignored
                if (subscriptionId != null &&
                    !NativeBleRuntime.hasSxrEventSubscription(sxrEventSinkOwner, subscriptionId)
                ) {
                    return
                }
                Log.i(
                    "BleEventChain",
                    "event_channel stage=on_cancel vendor=f01 owner=$bleEventChannelOwnerId"
                )
                NativeBleRuntime.setSxrEventSink(applicationContext, sxrEventSinkOwner, null)
            }
        })
        // Same pattern for UI connection status, except that every delivery is logged and a cancel
        // clears the sink without any subscription check.
        sxrUiStatusChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                Log.i(
                    "BleEventChain",
                    "ui_status_channel stage=on_listen vendor=f01 owner=$bleEventChannelOwnerId"
                )
                NativeBleRuntime.setSxrUiSink(applicationContext, sxrUiSinkOwner) { uiStatus ->
                    runOnUiThread {
                        try {
                            sink.success(uiStatus)
                            Log.i(
                                "BleEventChain",
                                "ui_status_channel stage=delivered vendor=f01 owner=$bleEventChannelOwnerId id=${uiStatus["id"]} status=${uiStatus["status"]} connected=${uiStatus["connected"]}"
                            )
                        } catch (error: Throwable) {
                            Log.w(
                                "BleEventChain",
                                "ui_status_channel stage=delivery_error vendor=f01",
                                error
                            )
                        }
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
                Log.i(
                    "BleEventChain",
                    "ui_status_channel stage=on_cancel vendor=f01 owner=$sxrUiSinkOwner"
                )
                NativeBleRuntime.setSxrUiSink(applicationContext, sxrUiSinkOwner, null)
            }
        })

        // Handler for the life_companion_ble names. scan, stopScan and the guarded command are
        // answered here, and every other name goes to handleCompanionBleCall.
        lifeCompanionChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "scan" -> {
                    // Without consent, this scan answers with an empty list rather than an error.
                    if (!isPrivacyConsentAccepted()) {
                        result.success(emptyList<Map<String, Any?>>())
                        return@setMethodCallHandler
                    }
                    // Seconds are clamped to 2..20 before conversion: a missing value gives 6000
                    // ms, 1 gives 2000 ms and 45 gives 20000 ms.
                    val timeoutSeconds =
                        (call.argument<Number>("timeoutSeconds")?.toLong() ?: 6L).coerceIn(2L, 20L)
                    // This may be a comma-separated list of prefixes. Without it, only names
                    // containing AILL are returned.
                    val prefix = call.argument<String>("namePrefix") ?: "AILL"
                    // Runs on a named daemon thread because scanLifeCompanions sleeps for the
                    // whole window. The list or the error is posted back to the main thread.
                    Thread {
                        try {
                            val items = scanLifeCompanions(timeoutSeconds * 1000L, prefix)
                            runOnUiThread { result.success(items) }
                        } catch (error: Throwable) {
                            runOnUiThread {
                                result.error("scan_failed", error.message ?: error.toString(), null)
                            }
                        }
                    }.apply {
                        name = "LifeCompanionScan"
                        isDaemon = true
                    }.start()
                }
                "stopScan" -> {
                    stopLifeCompanionScan()
                    result.success(null)
                }
                "invokeHealthBleCommand" -> {
                    // Both outcomes are errors: forbidden_health_write when
                    // HealthBleCommands.allows rejects the call, and unsupported otherwise. This
                    // branch sends no command to a device.
                    if (!HealthBleCommands.allows(call.method, call.arguments)) {
                        result.error(
                            "forbidden_health_write",
                            "electronic carrier bridge only allows read, sync, and connection commands",
                            null,
                        )
                        return@setMethodCallHandler
                    }
                    result.error(
                        "unsupported",
                        "医疗原始控制命令需通过厂商 SDK 状态机处理",
                        null,
                    )
                }
                // The companion robot's other calls are the controller's own (handleCompanionBleCall).
                else -> handleCompanionBleCall(this, lifeCompanionBleController, call, result)
            }
        }

        // ── SxrBleController MethodChannel ──
        sxrBleChannel.setMethodCallHandler { call, result ->
            handleSxrMethodCall(sxrController, call, result)
        }




        // ── RW BLE MethodChannel + EventChannel ──

        val rwBleChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "rw_ble",
        )
        // The rw channels are served by NativeBleRuntime.rw and two stream handlers, each built on
        // the application context rather than on this activity.
        val rwBleEventChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "rw_ble_events",
        )
        val rwBleUiStatusChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "rw_ble_ui_status",
        )

        // rw_ble_events EventChannel
        rwBleEventChannel.setStreamHandler(RwBleEventStreamHandler(applicationContext))

        // rw_ble_ui_status EventChannel
        rwBleUiStatusChannel.setStreamHandler(RwBleUiStatusStreamHandler(applicationContext))

        // rw_ble MethodChannel — 委托给单例 RwBleController
        rwBleChannel.setMethodCallHandler { call, result ->
            NativeBleRuntime.rw(applicationContext).handleMethodCall(call, result)
        }


        // Adds the payment, upgrade, media, Bluetooth, widget, push registration and account-scope
        // channels set up in registerChannels.
        registerChannels(flutterEngine, this)
        // The timezone channel answers "zoneId" with the default zone id and every other name with
        // notImplemented.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "lormevia/timezone")
            .setMethodCallHandler { call, result -> handleZoneId(call, result) }

        // The background sync control registers its own channel, using the application context.
        BackgroundSyncControl.register(
            applicationContext,
            flutterEngine.dartExecutor.binaryMessenger,
        )

        flutterEngine.plugins.add(HealthCompanionPlugin())


        // ── 推送事件 MethodChannel ──
        val pushEventChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "lormevia/push_event",
        )
        // Gives the push receiver this channel so it can call into Dart; onDestroy sets it back to
        // null.
        LormeviaJPushReceiver.setPushEventChannel(pushEventChannel)
        pushEventChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "ack" -> {
                    // Flutter 侧确认收到推送后回调
                    val pushId = call.argument<String>("push_id") ?: ""
                    // The ack is logged and answered with true. Nothing is stored, and a missing
                    // push_id is logged as empty.
                    android.util.Log.d("LormeviaPush", "Flutter acked push: $pushId")
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Returns TimeZone.getDefault().id, an IANA name such as "Europe/Paris"; any other method gets
     * notImplemented.
     */
    private fun handleZoneId(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "zoneId") {
            result.success(TimeZone.getDefault().id)
            return
        }

        result.notImplemented()
    }

    /**
     * Shows the system device-credential screen. False comes back at once when the keyguard
     * service is missing, no secure lock is set, or no intent is produced. Otherwise the result is
     * stored and answered from onActivityResult, with true only for RESULT_OK.
     */
    private fun handleAuthenticate(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "authenticate") {
            result.notImplemented()
            return
        }

        val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        if (keyguardManager == null || !keyguardManager.isKeyguardSecure) {
            result.success(false)
            return
        }

        // The title and description strings are passed to the platform as they stand.
        val confirmIntent = keyguardManager.createConfirmDeviceCredentialIntent(
            "\u9a8c\u8bc1\u5973\u6027\u5065\u5eb7",
            "\u8bf7\u9a8c\u8bc1\u540e\u67e5\u770b\u654f\u611f\u5065\u5eb7\u6570\u636e"
        )
        if (confirmIntent == null) {
            result.success(false)
            return
        }

        // A still-pending request is answered as failed before the new one takes its place.
        activity.pendingPrivacyAuthResult?.success(false)
        activity.pendingPrivacyAuthResult = result
        // Started with reqWomensHealthPrivacy, which onActivityResult matches before any other
        // request code.
        activity.startActivityForResult(confirmIntent, activity.reqWomensHealthPrivacy)
    }

    private fun forwardSseStatus(activity: MainActivity, channel: MethodChannel, payload: Map<String, Any?>) {
        activity.runOnUiThread {
            channel.invokeMethod("onSseStatus", payload)
        }
    }

    /**
     * Fallback dispatcher for the life_companion_runtime channel, reached for names that the
     * channel's own when does not list; unknown names end in notImplemented.
     */
    private fun handleCompanionCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "configure" -> {
                // Only a Boolean true counts as enabled, and the one value is passed both as
                // enabled and as companion enabled, whereas configureAccountScope reads the two
                // separately. Missing strings become "" and a missing generation becomes 0.
                val enabled = call.argument<Any>("enabled") == true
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
                // Forwards the measurement stage and message to SampleBleService and answers true.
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

    /**
     * Serves the companion robot's BLE calls after the consent check. Calls that talk to the
     * device each run on their own named thread and post a Boolean, a list or an error back to the
     * main thread; getConnectionState answers directly on the main thread. Each error code names
     * the failed action and carries the thrown message or a built-in fallback.
     */
    private fun handleCompanionBleCall(
        activity: MainActivity,
        controller: LifeCompanionBleController,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        if (!activity.isPrivacyConsentAccepted()) {
            result.error("PRIVACY_NOT_ACCEPTED", NativeAppLocalization.text(activity, "error.privacyConsent"), null)
            return
        }

        when (call.method) {
            "scanCompanions" -> {
                // Defaults are 15000 ms and the two prefixes "JL" and "LvMao"; scanLifeCompanions
                // still clamps the window to 1..30 s.
                val timeoutMs = call.argument<Number>("timeoutMs")?.toLong() ?: 15_000L
                val namePrefix = call.argument<String>("namePrefix") ?: "JL,LvMao"
                Thread(
                    {
                        try {
                            val items = activity.scanLifeCompanions(timeoutMs, namePrefix)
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
                // Answered on the main thread from the controller's current state.
                val deviceId = call.argument<String>("deviceId").orEmpty()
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
                // The password goes to the controller as given and is not logged here.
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
                // Five constant status lines come first, followed by up to limit lines from the
                // controller (200 by default).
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

  // Routes method-channel calls from Flutter to the native controller and helpers.
  private fun handleSxrMethodCall(controller: SxrBleController, call: MethodCall, result: MethodChannel.Result) {
    // Before consent, only the six names in isSxrMethodAllowedBeforePrivacy get through. Any other
    // name, known or not, gets PRIVACY_NOT_ACCEPTED rather than notImplemented.
    if (!isPrivacyConsentAccepted() && !isSxrMethodAllowedBeforePrivacy(call.method)) {
      result.error(
        "PRIVACY_NOT_ACCEPTED",
        NativeAppLocalization.text(this, "error.privacyConsent"),
        null,
      )
      return
    }
    // Branches that call the controller directly answer on the main thread. Branches wrapped in
    // controller.runOnBackground, runUserConnectWork, runDiagnosticCaptureOnBackground or a Thread
    // do the work there and post the reply with runOnUiThread.
    when (call.method) {
      "syncBedtimeReminderSchedule" -> {
        // Only a Boolean true enables the reminder; minutes, title and content are passed on as
        // they arrive, possibly null.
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
        // A missing plan list becomes an empty list and is still passed on.
        MensHealthReminderScheduler.update(applicationContext, call.argument("plans") ?: emptyList<Any?>())
        result.success(true)
      }
      "syncWellnessReminderSchedule" -> {
        // Reuses MensHealthReminderScheduler, this time with a user id. The answer is true only
        // when scheduling succeeded and notifications can be posted; any exception becomes
        // wellness_reminder_unavailable with a constant message.
        val plans = call.argument<List<Any?>>("plans") ?: emptyList()
        try {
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
        // The PDF is written on a plain thread, and the exporter's path is sent back as the
        // result. Any exception becomes wellness_pdf_unavailable.
        val lines = call.argument<List<String>>("lines") ?: emptyList()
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
        // After the event is handled, the answer says whether any charging notice is now pending
        // for the user.
        val event = call.argument<Map<String, Any?>>("event") ?: emptyMap()
        val userId = call.argument<String>("userId") ?: ""
        NativeChargingReminder.handleEvent(applicationContext, event, userId)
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
        // userId may be null here, and all is true only for a Boolean true.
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
        // Runs the steps that onCreate skipped without consent: the foreground flag on the
        // controller, the BLE service start and push setup. It is on the pre-consent list, and
        // both ensure calls read the consent flag again themselves.
        controller.setAppInForeground(true)
        ensureBleServiceStarted()
        ensureJPushReady()
        result.success(true)
      }
      "scan" -> {
        // The default window is 7000 ms. When the prerequisite gate is not ready, it has already
        // opened the matching system screen or dialog, and Dart gets BLE_PREREQUISITES_REQUIRED.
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
        // Prefers a MAC address: the id if it is one, otherwise addressHint if that is one,
        // otherwise the trimmed id.
        val resolvedId = resolveBleConnectId(id, call.argument("addressHint") ?: id)
        if (id.isBlank()) {
          result.error("BLE_CONNECT_INVALID", NativeAppLocalization.text(this, "permission.connectInvalid"), null)
          return
        }
        if (!ensureF01PrerequisitesForUserAction(F01BlePermissionGate.Operation.CONNECT)) {
          result.error("BLE_PREREQUISITES_REQUIRED", NativeAppLocalization.text(this, "permission.prerequisiteError"), null)
          return
        }
        // Records f01 as the active vendor before the service starts; setActiveVendor and
        // maybePromptF01ForegroundPrerequisite read the same key.
        getSharedPreferences("lormevia_ble", MODE_PRIVATE).edit().putString("active_vendor", "f01").apply()
        ensureBleServiceStarted()
        // Dart gets true as soon as the request is accepted; the outcome of connectAsync is not
        // part of this reply.
        runOnUiThread { result.success(true) }
        // connectAsync is queued through runUserConnectWork with userInitiated = true.
        controller.runUserConnectWork {
          controller.connectAsync(resolvedId, name, userInitiated = true)
        }
      }
      "prepareBleUserConnect" -> {
        // Unlike connect, this branch sends its reply from inside runUserConnectWork, so Dart
        // waits until that runner reaches this block.
        getSharedPreferences("lormevia_ble", MODE_PRIVATE).edit().putString("active_vendor", "f01").apply()
        ensureBleServiceStarted()
        controller.runUserConnectWork {
          runOnUiThread { result.success(true) }
        }
      }
      "rememberPreferredDevice" -> {
        val id = call.argument<String>("id") ?: ""
        val name = call.argument<String>("name") ?: ""
        val vendor = call.argument<String>("vendor") ?: ""
        val addressHint = call.argument<String>("addressHint") ?: id
        // The same blank-id check as connect; addressHint defaults to the id.
        if (id.isBlank()) {
          result.error("BLE_CONNECT_INVALID", NativeAppLocalization.text(this, "permission.connectInvalid"), null)
          return
        }
        controller.runOnBackground {
          runOnUiThread { result.success(controller.rememberPreferredDevice(id, name, vendor, addressHint)) }
        }
      }
      "listKnownDevices" -> {
        result.success(controller.listKnownDevices())
      }
      "setPairingScanMode" -> {
        // Only a Boolean true turns pairing scan mode on.
        val active = call.argument<Any>("active") == true
        controller.runOnBackground {
          controller.setPairingScanMode(active)
          runOnUiThread { result.success(true) }
        }
      }
      "ensureAutoReconnect" -> {
        result.success(controller.ensureAutoReconnect())
      }
      "clearManualDisconnectHoldForAppOpen" -> {
        result.success(controller.clearManualDisconnectHoldForAppOpen())
      }
      "ensureInteractiveConnection" -> {
        // Defaults are reason "ui", a hold of 90000 ms, no wait, and a wait timeout of 12000 ms.
        // With waitReady, the background block waits up to the timeout before answering; otherwise
        // it answers with the result of ensureInteractiveConnection.
        val target = call.argument<String>("reason") ?: "ui"
        val holdMs = call.argument<Number>("holdMs")?.toLong() ?: 90_000L
        val waitReady = call.argument<Any>("waitReady") == true
        val waitTimeoutMs = call.argument<Number>("waitTimeoutMs")?.toLong() ?: 12_000L
        // userInitiated is true unless Dart explicitly passes false, so a missing value counts as
        // user-initiated.
        val userInitiated = call.argument<Any>("userInitiated") != false
        controller.runOnBackground {
          val ready = if (waitReady) controller.ensureInteractiveConnectionAndWait(
            target,
            holdMs,
            waitTimeoutMs,
            userInitiated,
          ) else controller.ensureInteractiveConnection(target, holdMs, userInitiated)
          runOnUiThread { result.success(ready) }
        }
      }
      "disconnect" -> {
        val id = call.argument<String>("id") ?: ""
        controller.runOnBackground {
          controller.disconnect(id)
          runOnUiThread { result.success(true) }
        }
      }
      "disconnectForSwitching" -> {
        val id = call.argument<String>("id") ?: ""
        controller.runOnBackground {
          // Same as disconnect, but with resetConnectionState = false, for switching devices.
          controller.disconnect(id, resetConnectionState = false)
          runOnUiThread { result.success(true) }
        }
      }
      "stopScan" -> {
        controller.runOnBackground {
          controller.stopScan()
          runOnUiThread { result.success(true) }
        }
      }
      "getTodaySummary" -> result.success(controller.getTodaySummary())
      "getFirmwareUpdateState" -> controller.runOnBackground {
        val state = controller.getFirmwareUpdateState()
        runOnUiThread { result.success(state) }
      }
      "checkFirmwareUpdate" -> {
        // Firmware checks, version requests and state reads run on the background runner, and the
        // controller's return value is posted back as the result.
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
        // deviceId, url, version and accessToken may each be null and go to the controller as
        // given; the reply is its start result.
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
        // Signal strength is read on the background runner. The find and peek calls instead run
        // inside the posted block, on the main thread, once the runner reaches them.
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
        // Test path for the sound and vibration of a normal or critical reminder. Only a type
        // equal to "critical" after trim and lowercase is critical; anything else is normal.
        val requestedType = call.argument<String>("type")?.trim()?.lowercase(Locale.ROOT)
        val critical = requestedType == "critical"
        // The delay is clamped to 0..30 s; a missing value is 0, which posts at once.
        val delaySeconds = (call.argument<Int>("delaySeconds") ?: 0).coerceIn(0, 30)
        // The id is the type's base plus the current milliseconds modulo 1000, so rapid tests get
        // different ids: at a time ending in 437 ms, a critical test uses 9339 and a normal one
        // 9338.
        val notificationId = (if (critical) 8902 else 8901) +
          (System.currentTimeMillis() % 1000L).toInt()
        val title = call.argument<String>("title")?.trim().orEmpty()
          .ifBlank {
            if (critical) "异常报警测试" else "普通提醒测试"
          }
        val content = call.argument<String>("content")?.trim().orEmpty()
          .ifBlank {
            if (critical) "这是一条模拟健康异常报警。" else "这是一条模拟健康提醒。"
          }
        // With a delay, the playback service is asked to play after the delay, and a main-thread
        // post creates the notification at the same time. The reply comes at once, with path
        // background_service_scheduled if the service started, otherwise a path such as
        // "scheduled_5s"; the later post's own result is discarded.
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
              playbackAlreadyScheduled = started,
            )
          }, delaySeconds * 1000L)
          NotificationDeliveryResult(true, if (started) "background_service_scheduled" else "scheduled_${delaySeconds}s")
        } else {
          postHealthReminderNotification(notificationId, title, content, critical)
        }
        // The reply reports the delivery fields together with the sound manager's diagnostics;
        // attentionBlockers is the delivery's blockers list.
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
        // A blank title or content answers false without posting. Otherwise a missing id becomes
        // 0, which the posting method raises to 2001, and only a Boolean true marks the reminder
        // critical.
        val id = call.argument<Int>("id") ?: 0
        val title = call.argument<String>("title")?.trim().orEmpty()
        val content = call.argument<String>("content")?.trim().orEmpty()
        val critical = call.argument<Any>("critical") == true
        val soundMode = call.argument<String>("soundMode")
        val soundProfile = call.argument<String>("soundProfile")
        if (title.isEmpty() || content.isEmpty()) {
          result.success(false)
        } else {
          val delivery = postHealthReminderNotification(
            id = id,
            title = title,
            text = content,
            critical = critical,
            alertLevel = soundMode,
            soundProfile = soundProfile,
          )
          result.success(delivery.posted)
        }
      }
      "postFamilyCriticalAlertNotification" -> {
        // Family alerts always use the family critical channel. A missing id becomes 0 and is
        // raised to 5200 when posting.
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
              text = content,
              soundProfile = soundMode,
            ).posted,
          )
        }
      }
      "isHealthEventSubscriptionActive" -> {
        // True when the given subscriptionId is the one that the event channel's onListen
        // registered under this activity's owner token.
        result.success(
          NativeBleRuntime.hasSxrEventSubscription(
            sxrEventSinkOwner,
            call.argument<String>("subscriptionId"),
          ),
        )
      }
      "getEcgSeries" -> controller.runOnBackground {
        // The ECG, sleep, steps, stand, HRV and stress histories run on the background runner,
        // with defaults of 24 hours, 30 days or 180 days when Dart leaves the range out.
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
        val night = controller.getLastNightSleep()
        runOnUiThread { result.success(night) }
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
        // missing name.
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
        // The resident notification is on unless Dart passes false. The native alert engine starts
        // only when the notification is on and a guard session is active; otherwise it is stopped.
        val enabled = call.argument<Any>("enabled") != false
        SampleBleService.setResidentEnabled(this, enabled)
        if (enabled && HealthGuardSessionState.isActive(this)) {
          NativeHealthAlertEngine.start(this)
        } else {
          NativeHealthAlertEngine.stop(this)
        }
        result.success(true)
      }
      "setHealthGuardSessionActive" -> {
        // When activitySleepOnly is absent, the stored value is kept.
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
        // Launch-on-connect is on unless Dart passes false, whereas aggressive keep-alive below
        // needs an explicit true.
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
        // Blank paths and paths that are not files answer false, as shareBleDiagnosticFile checks.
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
        // Rebuilds the existing notification channels in the current language and asks the widget
        // provider to refresh; this method is allowed before consent.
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
        // Runs on the controller's background runner; applySmartVideoControl replies with the
        // controller's result on the main thread.
        controller.runOnBackground { applySmartVideoControl(controller, enabled, this, result) }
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
        // Sleep recovery commands carry the context from recoveryDecisionContext, which is null
        // when connectionSession is missing, and a reason that defaults to "empty_flash" or
        // "regenerate".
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
        // The timeout defaults to 3000 ms, and the capture runs on the controller's diagnostic
        // runner rather than on runOnBackground.
        val timeoutMs = call.argument<Int>("timeoutMs")?.toLong() ?: 3_000L
        controller.runDiagnosticCaptureOnBackground {
          val capture = controller.captureSleepRawForDiagnostics(timeoutMs)
          runOnUiThread { result.success(capture) }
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
        // Missing ids become "", eligible needs an explicit true, and dayStartMs defaults to 0.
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
        // Defaults are 60 minutes and enabled unless Dart passes false; the controller's return
        // value is the reply.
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
        // Systolic and diastolic default to 120 and 80 when Dart leaves a value out.
        val systolic = call.argument<Int>("systolic") ?: 120
        val diastolic = call.argument<Int>("diastolic") ?: 80
        controller.runOnBackground {
          val calibrated = controller.calibrateBloodPressure(
            systolic,
            diastolic,
          )
          runOnUiThread { result.success(calibrated) }
        }
      }
      "setActiveVendor" -> {
        // Stores the trimmed, lowercase vendor, then stops the guardians of the vendors that were
        // not chosen.
        val activeVendor = call.argument<String>("vendor")
          ?.trim()
          ?.lowercase(Locale.ROOT)
          .orEmpty()
        val prefs = getSharedPreferences("lormevia_ble", MODE_PRIVATE)
        prefs.edit().putString("active_vendor", activeVendor).apply()
        // f01 stops the sr09 guardian; rw stops both the F01 and sr09 guardians; sr09 stops the
        // F01 guardian. Any other value, including "", stops every guardian through
        // NativeBleRuntime.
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
        // Resets the BLE state and clears the last and launch devices before removing
        // active_vendor and stopping all guardians. The reply is sent only after all of this has
        // run.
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
        // Runs on the background runner, and the reply is true whatever the reset returned.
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

    // Registers the payment, upgrade, gallery, Bluetooth, widget, push registration and scope channels.
    private fun registerChannels(flutterEngine: FlutterEngine, activity: MainActivity) {
        // Where configureFlutterEngine already has a channel for the same purpose, its name is kept
        // and these handlers answer its methods too; the Bluetooth helpers and the account scope
        // get channels of their own, since rw_ble stays with RwBleController.
        val paymentChannel = "lormevia/alipay_pay"
        val upgradeChannel = "lormevia/app_upgrade"
        val saveImageChannel = "lormevia/media"
        val bluetoothChannel = "lormevia/bluetooth"
        val widgetSnapshotChannel = "lormevia/home_widget"
        val registrationChannel = "lormevia/vendor_push"
        val scopeChannel = "lormevia/account_scope"
        // "pay" is the only method. The order string comes from orderInfo or, failing that,
        // orderString, and is trimmed; an empty order answers ALIPAY_INVALID_ORDER without
        // starting the SDK.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, paymentChannel).setMethodCallHandler { call, result ->
            if (call.method != "pay") {
                result.notImplemented()
                return@setMethodCallHandler
            }

            val orderInfo = (call.argument<String>("orderInfo") ?: call.argument<String>("orderString"))?.trim().orEmpty()
            if (orderInfo.isEmpty()) {
                result.error(
                    "ALIPAY_INVALID_ORDER",
                    NativeAppLocalization.text(activity, "error.paymentOrderMissing"),
                    null,
                )
                return@setMethodCallHandler
            }

            // PayTask.payV2 is called off the main thread. Its returned value, or the error
            // message, is posted back to the main thread.
            thread(name = "alipay-pay") {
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

        // Upgrade channel. clearCachedDownloadedApk and getCachedDownloadedApk answer true and
        // null without touching any files; installApk and openInstallPermissionSettings go to the
        // installer; install runs the steps below.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, upgradeChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "clearCachedDownloadedApk" -> result.success(true)
                "getCachedDownloadedApk" -> result.success(null)
                "installApk" -> appUpgradeInstaller.install(call.argument<String>("path").orEmpty(), result)
                "openInstallPermissionSettings" -> appUpgradeInstaller.openPermissionSettings(result)
                "install" -> {
                    // install checks for a non-empty path and an existing file, and answers
                    // INVALID_ARGS or FILE_NOT_FOUND otherwise.
                    val apkPath = call.argument<String>("apkPath") ?: ""
                    if (apkPath.isEmpty()) {
                        result.error("INVALID_ARGS", "apkPath is empty", null)
                        return@setMethodCallHandler
                    }
                    val apkFile = File(apkPath)
                    if (!apkFile.exists()) {
                        result.error("FILE_NOT_FOUND", "APK file not found: $apkPath", null)
                        return@setMethodCallHandler
                    }
                    // Android 8.0+ 检查安装权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From Android 8 the user must allow this app to install packages. Without
                        // that permission the call answers NEED_PERMISSION and nothing opens.
                        if (!packageManager.canRequestPackageInstalls()) {
                            result.error("NEED_PERMISSION", "需要授予安装未知来源应用的权限", null)
                            return@setMethodCallHandler
                        }
                    }
                    try {
                        val uri: Uri
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(
                                this@MainActivity,
                                "${packageName}.fileprovider",
                                apkFile,
                            )
                        } else {
                            uri = Uri.fromFile(apkFile)
                        }
                        // The installer gets read access to the content URI through
                        // FLAG_GRANT_READ_URI_PERMISSION. A true reply means the install screen
                        // was started, not that the install finished.
                        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("INSTALL_ERROR", e.message ?: "安装失败", null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        // Media channel. scanFile asks the media scanner to index an existing file, and
        // saveImageToGallery copies an image into the public pictures folder on a worker thread;
        // other names get notImplemented.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, saveImageChannel).setMethodCallHandler { call, result ->
            if (call.method == "scanFile") {
                    val filePath = call.argument<String>("filePath") ?: ""
                    if (filePath.isEmpty()) {
                        result.error("INVALID_ARGS", "filePath is empty", null)
                        return@setMethodCallHandler
                    }
                    val file = File(filePath)
                    if (!file.exists()) {
                        result.error("FILE_NOT_FOUND", "file not found: $filePath", null)
                        return@setMethodCallHandler
                    }
                    try {
                        // The scan finishes asynchronously. True is sent as soon as the scan is
                        // requested, and its result only reaches the log.
                        android.media.MediaScannerConnection.scanFile(
                            this@MainActivity,
                            arrayOf(filePath),
                            null,
                        ) { path, uri ->
                            android.util.Log.d("MediaScan", "scanned: $path -> $uri")
                        }
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("SCAN_ERROR", e.message ?: "媒体扫描失败", null)
                    }
                return@setMethodCallHandler
            }

            if (call.method != "saveImageToGallery") {
                result.notImplemented()
                return@setMethodCallHandler
            }

            // Path and display name are trimmed; an empty name lets saveImageToGallery use the
            // source file's name.
            val path = call.argument<String>("path")?.trim().orEmpty()
            val displayName = call.argument<String>("displayName")?.trim().orEmpty()
            if (path.isEmpty()) {
                result.error(
                    "MEDIA_PATH_EMPTY",
                    NativeAppLocalization.text(activity, "error.imagePathEmpty"),
                    null,
                )
                return@setMethodCallHandler
            }

            thread(name = "save-gallery-image") {
                val savedOrError = runCatching {
                    // A false result comes back for an empty or missing source file; thrown errors
                    // become MEDIA_SAVE_FAILED.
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

        // General Bluetooth channel covering state, the enable request and settings. Any other
        // name answers RW_LEGACY_RETIRED instead of notImplemented.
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
                        // A non-map argument becomes an empty map before HomeWidgetStore builds
                        // the snapshot. After saving, the widget provider is asked to redraw.
                        val payload = call.arguments as? Map<String, Any?> ?: emptyMap()
                        val snapshot = HomeWidgetStore.snapshotFromMap(payload)
                        HomeWidgetStore.saveSnapshot(applicationContext, snapshot)
                        LormeViaHealthWidgetProvider.requestUpdate(applicationContext)
                        result.success(true)
                    }

                "update" -> {
                    // Missing values become 0. Calories are stored as a string in stepsCalories,
                    // and a blank snapshot is used when none has been saved yet.
                    val steps = call.argument<Int>("steps") ?: 0
                    val calories = call.argument<Int>("calories") ?: 0
                    // The old widget call: steps and calories into the stored snapshot, then the providers refresh.
                    HomeWidgetStore.saveSnapshot(
                        applicationContext,
                        (HomeWidgetStore.loadSnapshot(applicationContext) ?: HomeWidgetStore.snapshotFromMap(emptyMap<String, Any?>()))
                            .copy(steps = steps, stepsCalories = calories.toString()),
                    )
                    LormeViaHealthWidgetProvider.requestUpdate(applicationContext)
                    result.success(true)
                }
                    else -> result.notImplemented()
                }
            }

        // Push registration channel. getRegistration reports the JPush id along with flags saying
        // where it came from; registerJPush only answers with a status; peekVendorToken reports
        // the vendor token if VendorPushClient has one cached.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, registrationChannel).setMethodCallHandler { call, result ->
            when (call.method) {
                "getRegistration" -> {
                    // Without consent, null is returned and JPush is not touched.
                    if (!activity.isPrivacyConsentAccepted()) {
                        result.success(null)
                        return@setMethodCallHandler
                    }
                    // ensureJPushReady also refreshes the cached id, so the live read below and
                    // the cache usually hold the same value.
                    ensureJPushReady()
                    // Prefer the live JPush id and fall back to the cached one.
                    val registrationId = runCatching {
                        // runCatching turns any exception from the SDK into an empty id.
                        JPushInterface.getRegistrationID(applicationContext)?.trim().orEmpty()
                    }.getOrDefault("")
                    val cachedRegistrationId = getSharedPreferences("lormevia_push_prefs", Context.MODE_PRIVATE)
                        .getString("jpush_registration_id", null)
                        ?.trim()
                        .orEmpty()
                    // The live id wins when it is non-blank. A live "" and a cached "abc" give
                    // "abc"; when both are blank the result is "", with registrationIdPresent
                    // false.
                    val effectiveRegistrationId = registrationId.ifBlank { cachedRegistrationId }
                    // null when the call throws, which lets Dart tell an unknown state apart from
                    // true or false.
                    val pushStopped = runCatching {
                        JPushInterface.isPushStopped(applicationContext)
                    }.getOrNull()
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
                "registerJPush" -> {
                    // JPush 注册在 Flutter 端完成
                    result.success(mapOf("status" to "jpush_managed_by_flutter"))
                }
                "peekVendorToken" -> {
                    // Both replies report the device brand in lowercase. A missing token or error
                    // message becomes an empty string.
                    val tokenResult = VendorPushClient.peekToken(applicationContext)
                    if (tokenResult != null) {
                        result.success(mapOf(
                            "status" to "available",
                            "method" to tokenResult.method,
                            "token" to (tokenResult.token ?: ""),
                            "errorMessage" to (tokenResult.errorMessage ?: ""),
                            "deviceBrand" to android.os.Build.BRAND.lowercase(),
                        ))
                    } else {
                        result.success(mapOf(
                            "status" to "no_cached_token",
                            "deviceBrand" to android.os.Build.BRAND.lowercase(),
                        ))
                    }
                }
                else -> result.notImplemented()
            }
        }

        // Account-scope channel. It configures the companion runtime for the signed-in user, syncs
        // the meal reminder state, and reads or acknowledges the pending push and pending
        // app-upgrade events that LormeviaJPushReceiver keeps.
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
        ble.clearAllPersistedBleState()
        activity.runOnUiThread { result.success(true) }
    }

    private fun replyEcgSeries(
        result: MethodChannel.Result,
        ble: SxrBleController,
        call: MethodCall,
    ) {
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
     * Rebuilds a flat map from the JSON payload string. Top-level keys are copied as
     * JSONObject.opt returns them, so nested objects remain JSON types. The type is kept if it is
     * non-blank and replaced by fallbackType otherwise; blank or malformed input gives just
     * {"type": fallbackType}.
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
            // Example: '{"type":"","id":7}' with fallback "X" gives {"type":"X","id":7}.
            map["type"] = map["type"]?.toString()?.takeUnless { it.isBlank() } ?: fallbackType
            map
        }.getOrElse {
            mapOf("type" to fallbackType)
        }
    }

    /**
     * Delivery outcome reported by the notification posting methods; path names the branch that
     * decided it, such as "notification_permission_blocked" or "background_system_channel". The
     * posting paths set posted, path and the two fallback flags, while soundStarted,
     * vibrationStarted and blockers keep their defaults.
     */
    private data class NotificationDeliveryResult(
        val posted: Boolean,
        val path: String,
        val soundStarted: Boolean = false,
        val vibrationStarted: Boolean = false,
        val blockers: List<String> = emptyList(),
        val fallbackSoundCompleted: Boolean = false,
        val foregroundAudioPlaybackUsed: Boolean = false,
    )

    /**
     * Initializes and resumes JPush once consent is given, with SDK debug logging on only for
     * debuggable builds. Failures are logged, and the registration id is cached afterwards either
     * way.
     */
    private fun ensureJPushReady() {
        if (!isPrivacyConsentAccepted()) return
        runCatching {
            // Named infix functions bind more tightly than !=, so this reads as (flags and
            // FLAG_DEBUGGABLE) != 0.
            val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            JPushInterface.setDebugMode(debug)
            JPushInterface.init(this)
            JPushInterface.resumePush(applicationContext)
            Log.i("LormeviaJPush", "ensureJPushReady init/resume called debug=$debug")
        }.onFailure { error ->
            Log.e("LormeviaJPush", "ensureJPushReady failed: ${error.javaClass.simpleName}: ${error.message}", error)
        }
        persistJPushRegistrationIdIfAvailable()
    }

    /**
     * Caches a non-empty JPush id in lormevia_push_prefs. An empty id leaves the earlier cached
     * value in place, and getRegistration then falls back to that value.
     */
    private fun persistJPushRegistrationIdIfAvailable() {
        val registrationId =
            JPushInterface.getRegistrationID(applicationContext)?.trim().orEmpty()
        if (registrationId.isNotEmpty()) {
            getSharedPreferences(JPUSH_PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(JPUSH_REGISTRATION_ID_KEY, registrationId)
                .apply()
            Log.i("LormeviaJPush", "persisted registrationId length=${registrationId.length}")
        } else {
            Log.w("LormeviaJPush", "registrationId empty after init/resume")
        }
    }


    // Reads the per-install id from no-backup storage, creating it on first use; "" on failure.
    private fun localInstallId(): String =
        runCatching {
            // noBackupFilesDir keeps the id out of backups, and filesDir is used if it is null. A
            // file that is empty or holds only whitespace gets a new random UUID written over it;
            // otherwise the trimmed contents are returned.
            val dir = noBackupFilesDir ?: filesDir
            if (!dir.exists()) dir.mkdirs()
            val file = java.io.File(dir, "lormevia_local_install_id.txt")
            val existing = if (file.exists()) file.readText().trim() else ""
            if (existing.isNotEmpty()) {
                existing
            } else {
                val generated = UUID.randomUUID().toString()
                file.writeText(generated)
                generated
            }
        }.getOrDefault("")

    /**
     * Shares a diagnostic file through the system chooser as text/plain, with a subject and body
     * from resources. Read access is granted on the intent and also explicitly to every app that
     * resolves the share intent. Returns false for blank paths, non-files and any exception, such
     * as a file outside the FileProvider paths.
     */
    private fun shareBleDiagnosticFile(path: String): Boolean {
        if (path.isBlank()) return false
        val file = File(path)
        if (!file.isFile) return false
        return runCatching {
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                file,
            )
            val shareIntent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(
                    Intent.EXTRA_SUBJECT,
                    getString(R.string.diagnostic_share_subject),
                )
                .putExtra(
                    Intent.EXTRA_TEXT,
                    getString(R.string.diagnostic_share_text),
                )
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val chooser = Intent.createChooser(shareIntent, "分享 BLE 诊断日志")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)
                .forEach { resolveInfo ->
                    grantUriPermission(
                        resolveInfo.activityInfo.packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
            startActivity(chooser)
            true
        }.getOrDefault(false)
    }

    /**
     * Copies an image file into Pictures/LifeRing and returns true, or returns false for a missing
     * or empty source. The name is cleaned and forced to end in .png, and the MIME type is
     * image/png whatever the source contains.
     */
    private fun saveImageToGallery(sourceFile: File, requestedName: String): Boolean {
        if (!sourceFile.isFile || sourceFile.length() <= 0L) return false
        val safeName = sanitizeGalleryDisplayName(requestedName.ifBlank { sourceFile.name })
        // From Android 10 the image goes through MediaStore. The row is inserted with IS_PENDING=1
        // so other apps do not see a half-written file, the bytes are copied, and then IS_PENDING
        // is set to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, safeName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/LifeRing")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            return try {
                resolver.openOutputStream(uri)?.use { output ->
                    sourceFile.inputStream().use { input -> input.copyTo(output) }
                } ?: return false
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                true
            } catch (error: Throwable) {
                // On a failure during the copy, the row is deleted and the error rethrown, which
                // the channel turns into MEDIA_SAVE_FAILED.
                resolver.delete(uri, null, null)
                throw error
            }
        }

        // Before Android 10 the file is copied straight into the public pictures folder, replacing
        // any file of the same name, and a media-scanner broadcast makes it visible to gallery
        // apps.
        val picturesDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LifeRing")
        if (!picturesDir.exists()) picturesDir.mkdirs()
        val target = File(picturesDir, safeName)
        sourceFile.copyTo(target, overwrite = true)
        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.fromFile(target)))
        return true
    }

    /**
     * Each run of \ / : * ? " < > | or whitespace becomes a single "_", so "my meal:1" becomes
     * "my_meal_1.png". A blank name becomes "LifeRing_meal_<millis>.png", and an existing ".PNG"
     * suffix in any case is kept.
     */
    private fun sanitizeGalleryDisplayName(raw: String): String {
        val trimmed = raw.trim()
        val safeChars = trimmed.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_")
        val base = safeChars.ifBlank { "LifeRing_meal_${System.currentTimeMillis()}.png" }
        return if (base.lowercase(Locale.ROOT).endsWith(".png")) base else "$base.png"
    }

        /**
         * Example: id "F01-ring" with hint "aa:bb:cc:dd:ee:ff" gives the hint, and id
         * "AA:BB:CC:DD:EE:01" is kept whatever the hint. If neither is a MAC address, the trimmed
         * id is used.
         */
        private fun resolveBleConnectId(id: String, addressHint: String): String {
            val cleanId = id.trim()
            val cleanHint = addressHint.trim()
            if (isBluetoothMac(cleanId)) return cleanId
            return if (isBluetoothMac(cleanHint)) cleanHint else cleanId
        }

        /**
         * Matches six colon-separated hex pairs in any case, and nothing else: "aa:BB:cc:dd:ee:ff"
         * matches, while "AABBCCDDEEFF" and "aa-bb-cc-dd-ee-ff" do not.
         */
        private fun isBluetoothMac(value: String): Boolean {
            return Regex("""(?i)^([0-9a-f]{2}:){5}[0-9a-f]{2}$""").matches(value.trim())
        }

    /**
     * Answers every queued enable request. If Bluetooth is already on, the answer is true at once;
     * after RESULT_OK it polls as described below; any other result code gives false without
     * polling. At worst the polling lasts 12 × 250 ms = 3 s.
     */
    private fun completeBluetoothEnableAfterActivityResult(resultCode: Int, attempt: Int = 0) {
        if (isSystemBluetoothEnabled()) {
            completeBluetoothEnableRequests(true)
            return
        }
        // After RESULT_OK the adapter may not report enabled yet: recheck every
        // 250 ms, up to 12 times, before reporting failure.
        if (resultCode == RESULT_OK && attempt < 12) {
            window.decorView.postDelayed({
                completeBluetoothEnableAfterActivityResult(resultCode, attempt + 1)
            }, 250)
            return
        }
        completeBluetoothEnableRequests(false)
    }

    /**
     * Methods that work without consent: error reporting, the consent hook itself, Bluetooth
     * state, the enable request and settings, and refreshing notification channel names.
     */
    private fun isSxrMethodAllowedBeforePrivacy(method: String): Boolean = when (method) {
        "appendFlutterError",
        "onPrivacyConsentAccepted",
        "isBluetoothEnabled",
        "requestBluetoothEnable",
        "openBluetoothSettings",
        "refreshLocalizedNotificationChannels" -> true
        else -> false
    }

    /**
     * From Android 13, posting notifications is a runtime permission. On older versions, or when
     * the permission is already granted, nothing happens; otherwise the answer arrives in
     * onRequestPermissionsResult under REQ_POST_NOTIFICATIONS.
     */
    private fun ensureNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return
        ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_POST_NOTIFICATIONS
        )
    }


    /**
     * Returns true only when F01BlePermissionGate reports ready for the operation. Otherwise it
     * opens the screen, request or dialog for the first blocking reason and returns false, and the
     * caller answers Dart with BLE_PREREQUISITES_REQUIRED. An unknown reason also returns false,
     * without any UI.
     */
    private fun ensureF01PrerequisitesForUserAction(
        operation: F01BlePermissionGate.Operation
    ): Boolean {
        val snapshot = F01BlePermissionGate.inspect(this, operation)
        Log.i("F01BlePermission", "user_gate=${snapshot.asMap()}")
        if (snapshot.ready) return true
        return when (snapshot.blockingReason) {
            "bluetooth_disabled" -> {
                try {
                    // If the enable dialog cannot be started, the Bluetooth settings screen opens
                    // instead.
                    startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                } catch (_: Throwable) {
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }
                false
            }
            "bluetooth_scan_permission_denied",
            "bluetooth_connect_permission_denied",
            "location_permission_denied" -> {
                // With REQ_F01_BLE_PERMISSIONS, onRequestPermissionsResult can re-inspect the gate
                // and explain any remaining denial.
                ActivityCompat.requestPermissions(
                    this,
                    f01BlePermissionsFor(operation, Build.VERSION.SDK_INT),
                    REQ_F01_BLE_PERMISSIONS
                )
                false
            }
            "location_service_disabled" -> {
                // A permission request cannot turn location services on, so a dialog offers the
                // location settings screen.
                AlertDialog.Builder(this)
                    .setTitle(NativeAppLocalization.text(this, "permission.location.title"))
                    .setMessage(NativeAppLocalization.text(this, "permission.location.body"))
                    .setNegativeButton(NativeAppLocalization.text(this, "permission.cancel"), null)
                    .setPositiveButton(NativeAppLocalization.text(this, "permission.settings")) { _, _ ->
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }.show()
                false
            }
            else -> false
        }
    }

    /**
     * Shows at most one Bluetooth dialog per foreground stint, and only when the active vendor is
     * f01 and the connect gate is blocked by Bluetooth being off or by a denied connect
     * permission. Other reasons return without setting the flag, so they do not use up the prompt.
     */
    private fun maybePromptF01ForegroundPrerequisite() {
        if (f01ForegroundPrerequisitePrompted) return
        val activeVendor = getSharedPreferences("lormevia_ble", Context.MODE_PRIVATE)
            .getString("active_vendor", "")
            ?.trim()
            ?.lowercase(Locale.ROOT)
        if (activeVendor != "f01") return
        val snapshot = F01BlePermissionGate.inspect(
            this, F01BlePermissionGate.Operation.CONNECT
        )
        val message = when (snapshot.blockingReason) {
            "bluetooth_disabled" ->
                NativeAppLocalization.text(this, "permission.bluetooth.disabled")
            "bluetooth_connect_permission_denied" ->
                NativeAppLocalization.text(this, "permission.bluetooth.denied")
            else -> return
        }
        f01ForegroundPrerequisitePrompted = true
        Log.i("F01BlePermission", "foreground_gate=${snapshot.asMap()}")
        AlertDialog.Builder(this)
            .setTitle(NativeAppLocalization.text(this, "permission.bluetooth.title"))
            .setMessage(message)
            .setNegativeButton(NativeAppLocalization.text(this, "permission.later"), null)
            .setPositiveButton(NativeAppLocalization.text(this, "permission.settings")) { _, _ ->
                startActivity(
                    if (snapshot.blockingReason == "bluetooth_disabled") {
                        Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                    } else {
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        )
                    }
                )
            }.show()
    }

    /**
     * Instance shortcut to the companion check, with this activity as the context.
     */
    private fun canPostNotifications(): Boolean {
        return Companion.canPostNotifications(this)
    }

    /**
     * Posts a health reminder and reports how it went. A critical reminder is refused with path
     * account_presentation when the guard session is limited to activity and sleep. Any reminder
     * is refused when notifications are blocked or the manager is missing. The id is raised to at
     * least 2001, so all ids below that share 2001.
     */
    private fun postHealthReminderNotification(
        id: Int,
        title: String,
        text: String,
        critical: Boolean = false,
        alertLevel: String? = null,
        soundProfile: String? = null,
        playbackAlreadyScheduled: Boolean = false,
    ): MainActivity.NotificationDeliveryResult {
        if (critical && HealthGuardSessionState.isActivitySleepOnly(this)) {
            return MainActivity.NotificationDeliveryResult(
                posted = false,
                path = "account_presentation",
            )
        }
        if (!canPostNotifications()) {
            return MainActivity.NotificationDeliveryResult(
                posted = false,
                path = "notification_permission_blocked",
            )
        }
        val manager = getSystemService(NotificationManager::class.java)
            ?: return MainActivity.NotificationDeliveryResult(
                posted = false,
                path = "notification_manager_unavailable",
            )
        // Critical reminders use the critical channel for their alert level, and others use the
        // normal reminder channel; the sound set below follows the same split.
        val channelId = if (critical) {
            HealthNotificationSoundManager.ensureHealthCriticalAlertChannel(this, alertLevel)
        } else {
            HealthNotificationSoundManager.ensureHealthReminderChannel(this)
        }
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0, 220, 140, 260))
            .setSound(
                if (critical) {
                    HealthNotificationSoundManager.criticalSoundUri(this, alertLevel)
                } else {
                    HealthNotificationSoundManager.normalSoundUri(this)
                }
            )
        // Critical reminders switch to the warning icon, maximum priority, the long vibration
        // pattern, private lock-screen visibility, and a tap action that opens MainActivity with
        // type HEALTH_CRITICAL_ALERT.
        if (critical) {
            val launchPendingIntent = criticalAlertPendingIntent(
                context = this,
                type = "HEALTH_CRITICAL_ALERT",
                requestCode = id.coerceAtLeast(2001),
            )
            builder
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(longArrayOf(0, 600, 200, 600, 200, 900))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(launchPendingIntent)
        } else {
            builder
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(longArrayOf(0, 220, 140, 260))
        }
        val notification = builder.build()
        // Example: id 0 or 1500 posts as 2001 and replaces any earlier notification with that id,
        // while 3000 stays 3000.
        manager.notify(id.coerceAtLeast(2001), notification)
        // The two success paths differ only in the path name, which tells
        // simulateNotificationSound whether the playback service was scheduled.
        if (playbackAlreadyScheduled) {
            return MainActivity.NotificationDeliveryResult(
                posted = true,
                path = "background_service_scheduled",
                fallbackSoundCompleted = true,
                foregroundAudioPlaybackUsed = true,
            )
        }
        return MainActivity.NotificationDeliveryResult(
            posted = true,
            path = "background_system_channel",
            fallbackSoundCompleted = true,
            foregroundAudioPlaybackUsed = true,
        )
    }

    /**
     * Posts a family critical alert on the family channel with the given sound profile. It is
     * refused under the same conditions as critical health reminders; the id is raised to at least
     * 5200 and doubles as the PendingIntent request code.
     */
    private fun postFamilyCriticalAlertNotification(
        id: Int,
        title: String,
        text: String,
        soundProfile: String? = null,
    ): MainActivity.NotificationDeliveryResult {
        if (HealthGuardSessionState.isActivitySleepOnly(this)) {
            return MainActivity.NotificationDeliveryResult(
                posted = false,
                path = "account_presentation",
            )
        }
        if (!canPostNotifications()) {
            return MainActivity.NotificationDeliveryResult(
                posted = false,
                path = "notification_permission_blocked",
            )
        }
        // Here the channel is created before the manager lookup, so a missing manager still leaves
        // the channel in place.
        val channelId = HealthNotificationSoundManager.ensureFamilyCriticalAlertChannel(
            this,
            soundProfile,
        )
        val manager = getSystemService(NotificationManager::class.java)
            ?: return MainActivity.NotificationDeliveryResult(
                posted = false,
                path = "notification_manager_unavailable",
            )
        // Tapping opens the app's launcher activity when the package manager has one, otherwise
        // MainActivity, with critical_push_type set to FAMILY_CRITICAL_ALERT.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        launchIntent.putExtra("critical_push_type", "FAMILY_CRITICAL_ALERT")
        val launchPendingIntent = PendingIntent.getActivity(
            this,
            id.coerceAtLeast(5200),
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSound(HealthNotificationSoundManager.criticalSoundUri(this, soundProfile))
            .setVibrate(longArrayOf(0, 600, 200, 600, 200, 900))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(launchPendingIntent)
            .build()
        manager.notify(id.coerceAtLeast(5200), notification)
        return MainActivity.NotificationDeliveryResult(
            posted = true,
            path = "background_system_channel",
            fallbackSoundCompleted = true,
            foregroundAudioPlaybackUsed = true,
        )
    }

    /**
     * Plays the critical attention sound in the foreground through the sound manager and reports
     * whether the sound started.
     */
    private fun previewCriticalAlertSound(soundProfile: String? = null): Boolean {
        return HealthNotificationSoundManager.playForegroundAttention(
            context = this,
            critical = true,
        ).soundStarted
    }

    private fun maybeRequestNotificationPermissionOnFirstConnect() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val sp = getSharedPreferences("lormevia_ble", MODE_PRIVATE)
        val count = sp.getInt(KEY_NOTIFICATION_ASK_COUNT, 0)
        if (count >= KEY_NOTIFICATION_MAX_RETRY) {
            return
        }
        sp.edit().putInt(KEY_NOTIFICATION_ASK_COUNT, count + 1).apply()
        ensureNotificationPermissionIfNeeded()
    }

    /**
     * Handles two request codes. For the F01 BLE request it inspects the gate again and explains
     * what still blocks; for the notification request, a grant records that no further asks are
     * needed and starts the BLE service.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_F01_BLE_PERMISSIONS) {
            // Inspected without an operation argument, unlike the user-action gate.
            val snapshot = F01BlePermissionGate.inspect(this)
            Log.i("F01BlePermission", "permission_result=${snapshot.asMap()}")
            // Any reason that ends in permission_denied leads to a dialog pointing at this app's
            // details page.
            if (!snapshot.ready &&
                snapshot.blockingReason.endsWith("permission_denied")
            ) {
                AlertDialog.Builder(this)
                    .setTitle(NativeAppLocalization.text(this, "permission.bluetooth.title"))
                    .setMessage(NativeAppLocalization.text(this, "permission.bluetooth.notEnabled"))
                    .setNegativeButton(NativeAppLocalization.text(this, "permission.later"), null)
                    .setPositiveButton(NativeAppLocalization.text(this, "permission.settings")) { _, _ ->
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName")
                            )
                        )
                    }.show()
            }
            // This reason does not end in permission_denied, so at most one of the two dialogs is
            // shown.
            if (snapshot.blockingReason == "location_service_disabled") {
                AlertDialog.Builder(this)
                    .setTitle(NativeAppLocalization.text(this, "permission.location.title"))
                    .setMessage(NativeAppLocalization.text(this, "permission.location.body"))
                    .setNegativeButton(NativeAppLocalization.text(this, "permission.later"), null)
                    .setPositiveButton(NativeAppLocalization.text(this, "permission.settings")) { _, _ ->
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }.show()
            }
            return
        }
        // Other request codes are ignored here.
        if (requestCode != REQ_POST_NOTIFICATIONS) {
            return
        }
        // This code requests only POST_NOTIFICATIONS, so the first entry is the one to check.
        // An empty result, as from a cancelled request, is treated as not granted.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant stores the maximum ask count so that no further prompt happens, then retries
            // the BLE service start, which checks consent again itself.
            getSharedPreferences("lormevia_ble", MODE_PRIVATE)
                .edit()
                .putInt(KEY_NOTIFICATION_ASK_COUNT, KEY_NOTIFICATION_MAX_RETRY)
                .apply()
            ensureBleServiceStarted()
        }
    }

    /**
     * Routes the results of the device-credential screen and the Bluetooth enable dialog; other
     * request codes reach only super.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == reqWomensHealthPrivacy) {
            // True only for RESULT_OK, so cancelling the credential screen answers false. The
            // field is cleared, so a late second result finds nothing to answer.
            pendingPrivacyAuthResult?.success(resultCode == Activity.RESULT_OK)
            pendingPrivacyAuthResult = null
            return
        }
        // The Bluetooth enable request's result goes to the polling check.
        if (requestCode != REQ_ENABLE_BLUETOOTH) return
        completeBluetoothEnableAfterActivityResult(resultCode)
    }

    /**
     * Scan permission as BleScanEnvironment defines it; scanLifeCompanions throws when it is
     * false.
     */
    private fun hasLifeCompanionScanPermission(): Boolean {
        return BleScanEnvironment.permissionsGranted(this)
    }

    /**
     * Below Android 12 there is no connect permission to check, so the answer is true.
     */
    private fun hasLifeCompanionConnectPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Reads a scan result's device name without crashing: returns "" when the connect permission
     * is missing on Android 12 or later, or when reading the name throws SecurityException.
     */
    internal fun safeLifeCompanionDeviceName(result: ScanResult): String {
        // Reading the device name requires the connect permission.
        return try {
            if (!hasLifeCompanionConnectPermission()) "" else result.device?.name.orEmpty()
        } catch (_: SecurityException) {
            ""
        }
    }

    /**
     * Reads the device address, applying the permission check only on Android 12 and later; below
     * that the address is read directly. A SecurityException also gives "".
     */
    internal fun safeLifeCompanionDeviceAddress(result: ScanResult): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !hasLifeCompanionConnectPermission()
            ) {
                ""
            } else {
                result.device?.address.orEmpty()
            }
        } catch (_: SecurityException) {
            ""
        }
    }

    private fun ByteArray.toLifeCompanionHex(): String {
        return joinToString(separator = "") { byte ->
            "%02X".format(byte.toInt() and 0xFF)
        }
    }

    /**
     * Keeps only hex digits, uppercases them, and inserts colons when exactly 12 remain:
     * "a1b2c3d4e5f6" gives "A1:B2:C3:D4:E5:F6". Any other count, including null input, gives "".
     */
    private fun formatLifeCompanionMac(value: String?): String {
        val canonical = value.orEmpty()
            .filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
            .uppercase()
        if (canonical.length != 12) return ""
        return canonical.chunked(2).joinToString(":")
    }

    /**
     * Finds 12 hex digits in the name, bounded by the start or end of the name, "_", "-" or
     * whitespace. "AILL_A1B2C3D4E5F6" gives "A1:B2:C3:D4:E5:F6", while "AILLA1B2C3D4E5F6" gives ""
     * because the digits are not set apart.
     */
    internal fun parseLifeCompanionMacFromName(
        name: String,
    ): String {
        val match = Regex("(?:^|[_\\-\\s])([0-9A-Fa-f]{12})(?:$|[_\\-\\s])")
            .find(name.trim())
        return formatLifeCompanionMac(match?.groupValues?.getOrNull(1))
    }
}
