/*
 * Brings background services back after a boot, an unlock or an app update, but only when the user
 * is unlocked, privacy consent is accepted and the HealthGuard session is active. It then sets up
 * the reminder and alert channels, schedules the bedtime reminder and restores the selected
 * guardian. The resident-standby flag decides whether resident mode is turned on and the alert
 * engine started. Auto sync is rescheduled last, and only when both its own flag and its
 * auto-start consent are set.
 */
package com.lormevia.app.lormevia_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.meltelio.sdk.ble.keepfit.client.SampleBleService

class BackgroundAutoSyncBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or an intent without an action is ignored.
        val action = intent?.action ?: return
        if (!shouldRecoverNativeRuntime(action, NativeBleRuntime.isUserUnlocked(context))) {
            return
        }
        // Both checks read state that survives reboot, so nothing starts for a user who never
        // consented or has no active session.
        if (!isPrivacyConsentAccepted(context) || !HealthGuardSessionState.isActive(context)) {
            return
        }
        // The two channels are created before the alert engine start further down, which may post
        // to them.
        HealthNotificationSoundManager.ensureHealthReminderChannel(context)
        HealthNotificationSoundManager.ensureHealthCriticalAlertChannel(context)
        BedtimeReminderScheduler.scheduleNext(context)
        // The legacy keep-alive is cleared before resident mode is enabled, so only the new
        // mechanism stays in effect.
        SampleBleService.clearLegacyCompanionKeepAlive(context)
        if (isResidentStandbyEnabled(context)) {
            SampleBleService.setResidentEnabled(context, true)
        }
        // The reason string carries the action, for example
        // "boot_receiver_android.intent.action.BOOT_COMPLETED".
        NativeBleRuntime.restoreSelectedGuardian(
            context = context,
            reason = "boot_receiver_$action",
        )
        if (isResidentStandbyEnabled(context)) {
            NativeHealthAlertEngine.start(context)
        }

        // Both the enabled flag and the auto-start consent must be true before scheduling.
        if (BackgroundAutoSyncScheduler.isEnabled(context) &&
            BackgroundAutoSyncScheduler.isAutoStartConsentAccepted(context)
        ) {
            BackgroundAutoSyncScheduler.scheduleIfEnabled(context)
        }
    }

    private fun isPrivacyConsentAccepted(context: Context): Boolean {
        // The Flutter shared_preferences plugin stores its values in this file with a "flutter."
        // key prefix; a missing key reads as false.
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getBoolean("flutter.privacy.consent.accepted.v1", false)
    }

    private fun isResidentStandbyEnabled(context: Context): Boolean {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getBoolean("flutter.general.keep_alive", false)
    }
}

/**
 * Boot, unlock and app-update broadcasts restore the runtime once the user's storage is unlocked;
 * a locked boot waits for the unlock that follows.
 */
internal fun shouldRecoverNativeRuntime(action: String, userUnlocked: Boolean): Boolean =
    userUnlocked && action in setOf(
        Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_LOCKED_BOOT_COMPLETED,
        Intent.ACTION_USER_UNLOCKED,
        Intent.ACTION_MY_PACKAGE_REPLACED,
    )
