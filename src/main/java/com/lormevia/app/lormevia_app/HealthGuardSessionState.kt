/*
 * Keeps a health-guard session flag and an activity-sleep-only flag in the Flutter
 * shared-preferences file, and brings native reminders, notifications, sync and BLE work in line
 * with them. isActive and isActivitySleepOnly only read the flags, and suppressProductEvent uses
 * the sleep-only flag to filter event types by prefix. update first stores both flags, then takes
 * one of two paths. When inactive, it tears work down and returns early. When active, it sets up
 * channels and schedules, and it restores the resident BLE service and alert engine only when
 * keep-alive is on.
 */
package com.lormevia.app.lormevia_app

import android.app.NotificationManager
import android.content.Context

import com.lormevia.app.lormevia_app.sleep.NightSoundAutoSchedule
import com.meltelio.sdk.ble.keepfit.client.SampleBleService

internal object HealthGuardSessionState {
    private const val FLUTTER_PREFS = "FlutterSharedPreferences"
    private const val KEY_SESSION_ACTIVE = "flutter.health.guard.session_active"
    private const val KEY_ACTIVITY_SLEEP_ONLY = "flutter.account.activity_sleep_only"
    private const val KEY_RESIDENT_ENABLED = "flutter.general.keep_alive"

    /**
     * A missing key reads as false; unlike isActive, any exception from reading preferences is not
     * caught here.
     */
    fun isActivitySleepOnly(context: Context): Boolean {
        return context.applicationContext
            .getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACTIVITY_SLEEP_ONLY, false)
    }

    /**
     * True only when sleep-only mode is on and the uppercased type starts with a listed prefix, so
     * "health_sync" becomes "HEALTH_SYNC" and is suppressed, while "SLEEP_REPORT" is not.
     */
    fun suppressProductEvent(context: Context, type: String): Boolean {
        if (!isActivitySleepOnly(context)) return false
        val normalized = type.uppercase()
        return listOf(
            "HEALTH_",
            "FAMILY_",
            "LIFE_COMPANION_",
            "MEMBER_",
            "MALL_",
            "WOMENS_HEALTH_",
            "MENS_HEALTH_",
            "NUTRITION_"
        ).any { normalized.startsWith(it) }
    }

    fun isActive(context: Context): Boolean {
        // Any Throwable while reading preferences is reported as no active session.
        return try {
            context.applicationContext
                .getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_SESSION_ACTIVE, false)
        } catch (_: Throwable) {
            false
        }
    }

    fun update(
        context: Context,
        active: Boolean,
        activitySleepOnly: Boolean = isActivitySleepOnly(context)
    ) {
        val appContext = context.applicationContext
        appContext
            .getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SESSION_ACTIVE, active)
            .putBoolean(KEY_ACTIVITY_SLEEP_ONLY, activitySleepOnly)
            .commit()
        if (active && activitySleepOnly) {
            // Cancel product reminders that do not belong to Activity Sleep mode.
            val notifications = appContext.getSystemService(NotificationManager::class.java)
            notifications?.activeNotifications?.forEach { notification ->
                val id = notification.id
                // Matches the five fixed IDs or any ID from 3400 to 3799 inclusive, so 3500 is
                // cancelled but 3800 is not.
                val legacyProductReminder = id in setOf(3101, 3102, 3103, 3108, 3112) ||
                    (id in 3400..3799)
                // A notification with no channel id becomes an empty string, which matches none of
                // the listed channels.
                val channelId = notification.notification.channelId.orEmpty()
                val residualReminderChannel = channelId in setOf(
                    "lormevia_banner_critical_system_v1",
                    "lormevia_banner_family_system_v1",
                    "lormevia_health_foreground_critical_silent_v1",
                    "lormevia_health_critical_custom_v4"
                )
                if (legacyProductReminder || residualReminderChannel) {
                    // Cancels by both tag and id, because the same id can be posted under
                    // different tags.
                    notifications.cancel(notification.tag, id)
                }
            }
            MensHealthReminderScheduler.scheduleNext(appContext)
            WomensHealthReminderScheduler.scheduleNext(appContext)
        }
        // The teardown path cancels only notifications 3102 and 3112 directly, stops schedules,
        // alerts, BLE guardians and resident mode, and returns before any setup.
        if (!active) {
            NightSoundAutoSchedule(appContext).cancel()
            NativeBloodPressureReminderRuntime.suspendSession()
            val notifications =
                appContext.getSystemService(NotificationManager::class.java)
            notifications?.cancel(3102)
            notifications?.cancel(3112)
            BackgroundAutoSyncScheduler.cancel(appContext)
            BedtimeReminderScheduler.suspendForSession(appContext)
            NativeHealthAlertEngine.stop(appContext)
            NativeBleRuntime.stopGuardians()
            SampleBleService.setResidentEnabled(appContext, false)
            BackgroundAutoSyncScheduler.refreshRecoveryReceiver(appContext)
            return
        }

        HealthNotificationSoundManager.ensureHealthReminderChannel(appContext)
        // The critical alert channel is created only outside sleep-only mode, while the reminder
        // channel is ensured on every active update.
        if (!activitySleepOnly) {
            HealthNotificationSoundManager.ensureHealthCriticalAlertChannel(appContext)
        }
        BedtimeReminderScheduler.scheduleNext(appContext)
        NightSoundAutoSchedule(appContext).reschedule()
        BackgroundAutoSyncScheduler.scheduleIfEnabled(appContext)

        val prefs = appContext.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
        // The keep-alive preference defaults to false, so resident BLE and the alert engine are
        // started only when it was explicitly set.
        if (prefs.getBoolean(KEY_RESIDENT_ENABLED, false)) {
            SampleBleService.setResidentEnabled(appContext, true)
            NativeBleRuntime.restoreSelectedGuardian(appContext, "session_restored")
            NativeHealthAlertEngine.start(appContext)
        }
        // Runs last on both paths, after the schedulers above have been changed.
        BackgroundAutoSyncScheduler.refreshRecoveryReceiver(appContext)
    }
}
