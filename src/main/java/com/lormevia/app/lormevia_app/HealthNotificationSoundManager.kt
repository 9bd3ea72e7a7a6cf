/*
 * Sets up Android notification channels for health reminders, critical health and family alerts,
 * silent foreground banners and a playback service, and plays an in-app sound plus vibration when
 * the app must draw attention itself. The foreground and background play entry points both go
 * through playAttention, which first asks NotificationSoundRules for blockers built from
 * permission, ringer, volume, do-not-disturb and channel state, then starts an asynchronous
 * MediaPlayer and, if the matching channel vibrates, a one-shot waveform. Each attempt overwrites
 * a group of volatile last-delivery fields that diagnostics reports alongside live device state.
 * The channel methods create a channel once and afterwards only refresh its name and description.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A process-wide singleton, so the player set, the last-delivery fields and the foreground flag
 * are shared by every caller in the app process.
 */
object HealthNotificationSoundManager {
    /**
     * Android keeps a channel's importance, sound and vibration once it exists, and the ensure
     * methods below only rename existing channels, so changing those settings for a channel here
     * takes effect only under a new ID.
     */
    private const val HEALTH_REMINDER_CHANNEL_ID = "lormevia_banner_reminder_system_v1"

    private const val HEALTH_CRITICAL_CHANNEL_ID = "lormevia_banner_critical_system_v1"

    private const val FAMILY_CRITICAL_CHANNEL_ID = "lormevia_banner_family_system_v1"

    /**
     * Used by ensureForegroundSilentChannel; both foreground channels are created with sound and
     * vibration turned off.
     */
    private const val FOREGROUND_REMINDER_CHANNEL_ID = "lormevia_health_foreground_silent_v1"

    private const val FOREGROUND_CRITICAL_CHANNEL_ID = "lormevia_health_foreground_critical_silent_v1"

    private const val PLAYBACK_SERVICE_CHANNEL_ID = "lormevia_health_playback_service_v1"

    /**
     * Holds a strong reference to each MediaPlayer from creation until releasePlayer removes it;
     * synchronized because completion and error callbacks can run on a different thread from
     * startPlayer.
     */
    private val activePlayers = Collections.synchronizedSet(mutableSetOf<MediaPlayer>())



    /**
     * The last-delivery fields are volatile so diagnostics on another thread sees fresh values,
     * but recordDelivery writes them one at a time with no lock across the group.
     */
    @Volatile
    private var lastDeliveryPath: String = "none"

    @Volatile
    private var lastAlertType: String = "none"

    @Volatile
    private var lastSoundStarted: Boolean = false

    @Volatile
    private var lastVibrationStarted: Boolean = false

    @Volatile
    private var lastAttentionBlockers: List<String> = emptyList()

    @Volatile
    private var lastDeliveryAtMs: Long = 0L

    /**
     * Written only through setAppInForeground; inside this object it is only read back by
     * diagnostics.
     */
    @Volatile
    private var appInForeground: Boolean = false

    fun setAppInForeground(inForeground: Boolean) {
        appInForeground = inForeground
    }

    fun isAppInForeground(): Boolean = appInForeground

    /**
     * Below Android 13 there is no runtime POST_NOTIFICATIONS permission, so only the app-level
     * notifications switch decides the result there.
     */
    fun canPostNotifications(context: Context): Boolean {
        val permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return permission && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Both this and criticalSoundUri return the device's default notification sound URI, so normal
     * and critical channels start with the same tone.
     */
    fun normalSoundUri(context: Context): Uri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    fun criticalSoundUri(context: Context, soundMode: String? = null): Uri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    /**
     * Returns the channel ID so callers can post straight to it; on an existing channel only the
     * name and description are refreshed, so the importance, sound and pattern given here apply
     * only on first creation.
     */
    fun ensureHealthReminderChannel(context: Context): String {
        ensureAudibleChannel(
            context = context,
            channelId = HEALTH_REMINDER_CHANNEL_ID,
            name = NativeAppLocalization.text(context, "health.reminder.channel"),
            description = NativeAppLocalization.text(context, "health.reminder.channelDescription"),
            importance = NotificationManager.IMPORTANCE_HIGH,
            sound = normalSoundUri(context),
            vibrationPattern = normalVibrationPattern(),
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE,
        )
        return HEALTH_REMINDER_CHANNEL_ID
    }

    /**
     * Gentle reminders get no channel of their own, so they sound and vibrate exactly like
     * standard reminders.
     */
    fun ensureHealthGentleReminderChannel(context: Context): String {
        // Gentle reminders share the standard reminder channel.
        return ensureHealthReminderChannel(context)
    }

    /**
     * Same shape as the reminder channel but with the longer critical vibration pattern, under its
     * own ID so users can tune it separately in system settings.
     */
    fun ensureHealthCriticalAlertChannel(context: Context, soundMode: String? = null): String {
        ensureAudibleChannel(
            context = context,
            channelId = HEALTH_CRITICAL_CHANNEL_ID,
            name = NativeAppLocalization.text(context, "health.critical.channel"),
            description = NativeAppLocalization.text(context, "health.critical.channelDescription"),
            importance = NotificationManager.IMPORTANCE_HIGH,
            sound = criticalSoundUri(context, null),
            vibrationPattern = criticalVibrationPattern(),
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE,
        )
        return HEALTH_CRITICAL_CHANNEL_ID
    }

    /**
     * Identical settings to the health critical channel except for its ID and localized texts,
     * giving family alerts their own user-adjustable entry in system settings.
     */
    fun ensureFamilyCriticalAlertChannel(context: Context, soundMode: String? = null): String {
        ensureAudibleChannel(
            context = context,
            channelId = FAMILY_CRITICAL_CHANNEL_ID,
            name = NativeAppLocalization.text(context, "family.critical.channel"),
            description = NativeAppLocalization.text(context, "family.critical.channelDescription"),
            importance = NotificationManager.IMPORTANCE_HIGH,
            sound = criticalSoundUri(context, null),
            vibrationPattern = criticalVibrationPattern(),
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE,
        )
        return FAMILY_CRITICAL_CHANNEL_ID
    }

    /**
     * Critical banners get HIGH importance (heads-up), others DEFAULT; when no NotificationManager
     * is available the ID is returned without creating anything.
     */
    fun ensureForegroundSilentChannel(context: Context, critical: Boolean): String {
        val channelId = if (critical) FOREGROUND_CRITICAL_CHANNEL_ID else FOREGROUND_REMINDER_CHANNEL_ID
        val manager = context.getSystemService(NotificationManager::class.java) ?: return channelId
        val name = NativeAppLocalization.text(
            context,
            if (critical) "health.foreground.critical" else "health.foreground.reminder",
        )
        val description = NativeAppLocalization.text(context, "health.foreground.description")
        val existing = manager.getNotificationChannel(channelId)
        // Re-posting an existing channel with createNotificationChannel updates its user-visible
        // name and description, which keeps the texts in step with the current app language.
        if (existing != null) {
            existing.name = name
            existing.description = description
            manager.createNotificationChannel(existing)
            return channelId
        }
        val channel = NotificationChannel(
            channelId,
            name,
            if (critical) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            this.description = description
            setShowBadge(true)
            enableVibration(false)
            // A new channel at DEFAULT importance or above would otherwise play the default sound,
            // so the sound is cleared explicitly.
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        manager.createNotificationChannel(channel)
        return channelId
    }

    /**
     * LOW importance shows the notification without sound or heads-up, and no badge is added; as
     * with the other channels, an existing channel only gets its texts refreshed.
     */
    fun ensurePlaybackServiceChannel(context: Context): String {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return PLAYBACK_SERVICE_CHANNEL_ID
        val name = NativeAppLocalization.text(context, "health.playback.channel")
        val description = NativeAppLocalization.text(context, "health.playback.description")
        val existing = manager.getNotificationChannel(PLAYBACK_SERVICE_CHANNEL_ID)
        if (existing != null) {
            existing.name = name
            existing.description = description
            manager.createNotificationChannel(existing)
            return PLAYBACK_SERVICE_CHANNEL_ID
        }
        val channel = NotificationChannel(
            PLAYBACK_SERVICE_CHANNEL_ID,
            name,
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            this.description = description
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        manager.createNotificationChannel(channel)
        return PLAYBACK_SERVICE_CHANNEL_ID
    }

    /**
     * Shared builder for the three audible channels: on an existing channel it updates only the
     * name and description, so vibration, sound, importance and lockscreen visibility are set only
     * on first creation.
     */
    private fun ensureAudibleChannel(
        context: Context,
        channelId: String,
        name: String,
        description: String,
        importance: Int,
        sound: Uri,
        vibrationPattern: LongArray,
        lockscreenVisibility: Int,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val existing = manager.getNotificationChannel(channelId)
        if (existing != null) {
            existing.name = name
            existing.description = description
            manager.createNotificationChannel(existing)
            return
        }
        val channel = NotificationChannel(channelId, name, importance).apply {
            this.description = description
            setShowBadge(true)
            enableVibration(true)
            this.vibrationPattern = vibrationPattern
            this.lockscreenVisibility = lockscreenVisibility
            // The same audio attributes are used by startPlayer, so channel sound and in-app
            // playback share the notification usage.
            setSound(sound, notificationAudioAttributes())
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * When blockers is non-empty nothing was attempted and both flags are false; an empty list
     * with both flags false means playback and vibration were tried and neither started.
     */
    data class AttentionResult(
        val soundStarted: Boolean,
        val vibrationStarted: Boolean,
        val blockers: List<String>,
    )

    /**
     * Foreground playback passes no completion callback, so nothing is notified when the sound
     * ends.
     */
    fun playForegroundAttention(context: Context, critical: Boolean): AttentionResult =
        playAttention(
            context = context,
            critical = critical,
            deliveryPath = "foreground_active_playback",
            onFinished = null,
        )

    /**
     * onFinished runs at most once: when playback completes or errors, when the player fails to
     * start, or synchronously before return when a blocker stops the attempt.
     */
    fun playBackgroundAttention(
        context: Context,
        critical: Boolean,
        deliveryPath: String = "background_service_playback",
        onFinished: (() -> Unit)? = null,
    ): AttentionResult =
        playAttention(context, critical, deliveryPath, onFinished)

    private fun playAttention(
        context: Context,
        critical: Boolean,
        deliveryPath: String,
        onFinished: (() -> Unit)?,
    ): AttentionResult {
        /**
         * Also creates the relevant channel as a side effect if it does not exist yet.
         */
        val blockers = attentionBlockers(context, critical)
        if (blockers.isNotEmpty()) {
            // A blocked attempt is recorded under the path with a suffix, for example
            // "background_service_playback_blocked".
            recordDelivery(deliveryPath + "_blocked", critical, false, false, blockers)
            onFinished?.invoke()
            return AttentionResult(false, false, blockers)
        }

        /**
         * The application context is used for the player and vibrator so asynchronous playback is
         * not tied to the caller's possibly shorter-lived context.
         */
        val appContext = context.applicationContext

        val uri = if (critical) criticalSoundUri(context, null) else normalSoundUri(context)
        /**
         * True here only means preparation was started; a later playback error still releases the
         * player and fires onFinished through the error listener.
         */
        val started = startPlayer(appContext, uri, onFinished)
        /**
         * Vibration follows the channel's own setting, so a user turning vibration off for that
         * channel in system settings also silences this in-app vibration.
         */
        val vibrated = if (isProductionChannelVibrationEnabled(context, critical)) {
            vibrate(appContext, if (critical) criticalVibrationPattern() else normalVibrationPattern())
        } else {
            false
        }
        recordDelivery(deliveryPath, critical, started, vibrated, emptyList())
        return AttentionResult(started, vibrated, emptyList())
    }

    private fun recordDelivery(
        path: String,
        critical: Boolean,
        soundStarted: Boolean,
        vibrationStarted: Boolean,
        blockers: List<String>,
    ) {
        lastDeliveryPath = path
        lastAlertType = if (critical) "critical" else "normal"
        lastSoundStarted = soundStarted
        lastVibrationStarted = vibrationStarted
        // Stores a fresh copy so the snapshot does not share a list instance with the caller.
        lastAttentionBlockers = blockers.toList()
        lastDeliveryAtMs = System.currentTimeMillis()
    }

    /**
     * Gathers the raw inputs for NotificationSoundRules; a missing NotificationManager yields no
     * channel, so channelImportanceEnabled and channelHasSound become false, and a missing
     * AudioManager gives volume 0 and ringer "unknown".
     */
    private fun attentionBlockers(context: Context, critical: Boolean): List<String> {
        val manager = context.getSystemService(NotificationManager::class.java)
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // Picks the channel whose user settings govern this attempt, creating it first so the
        // lookup below can find it.
        val channelId = if (critical) {
            ensureHealthCriticalAlertChannel(context, null)
        } else {
            ensureHealthReminderChannel(context)
        }
        val channel = manager?.getNotificationChannel(channelId)
        return NotificationSoundRules.blockers(
            postNotificationsPermissionGranted = hasPermission,
            appNotificationsEnabled = NotificationManagerCompat.from(context)
                .areNotificationsEnabled(),
            ringerMode = ringerMode(audioManager),
            notificationVolumeIndex = audioManager?.getStreamVolume(AudioManager.STREAM_NOTIFICATION) ?: 0,
            interruptionFilter = interruptionFilter(manager),
            channelImportanceEnabled =
                channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE,
            channelHasSound = (channel?.sound ?: null) != null,
        )
    }

    /**
     * Returns false when there is no NotificationManager or the channel cannot be read, so
     * vibration is then skipped.
     */
    private fun isProductionChannelVibrationEnabled(context: Context, critical: Boolean): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        val channelId = if (critical) {
            ensureHealthCriticalAlertChannel(context, null)
        } else {
            ensureHealthReminderChannel(context)
        }
        return manager.getNotificationChannel(channelId)?.shouldVibrate() == true
    }

    /**
     * The AtomicBoolean makes finishOnce run onFinished at most once even if the completion
     * listener, error listener and catch block race or overlap.
     */
    private fun startPlayer(context: Context, uri: Uri, onFinished: (() -> Unit)?): Boolean {
        val finished = AtomicBoolean(false)
        val finishOnce = {
            if (finished.compareAndSet(false, true)) {
                onFinished?.invoke()
            }
        }
        var player: MediaPlayer? = null
        return try {
            player = MediaPlayer()
            // Added before any setup call that can throw, so the catch path's releasePlayer both
            // releases and unregisters it.
            activePlayers += player
            player.setAudioAttributes(notificationAudioAttributes())
            player.setOnCompletionListener {
                releasePlayer(it)
                finishOnce()
            }
            // Returning true marks the error as handled, which stops MediaPlayer from also calling
            // the completion listener.
            player.setOnErrorListener { mediaPlayer, _, _ ->
                releasePlayer(mediaPlayer)
                finishOnce()
                true
            }
            player.setDataSource(context, uri)
            // The prepared listener is set before prepareAsync so preparation cannot finish before
            // there is a listener to start playback.
            player.setOnPreparedListener { mediaPlayer -> mediaPlayer.start() }
            player.prepareAsync()
            true
        } catch (_: Throwable) {
            player?.let(::releasePlayer)
            finishOnce()
            false
        }
    }

    /**
     * Called from the completion and error listeners and from startPlayer's catch block.
     */
    private fun releasePlayer(player: MediaPlayer) {
        try {
            player.release()
        } catch (_: Throwable) {
            // Release failures are ignored; the player is dropped either way.
        }
        // Runs even when release threw, so a failed release does not leave the player in
        // activePlayers.
        activePlayers -= player
    }

    /**
     * Android 12 and later get the default vibrator through VibratorManager, older versions
     * through VIBRATOR_SERVICE; a missing service, no vibrator hardware or any exception gives
     * false.
     */
    private fun vibrate(context: Context, pattern: LongArray): Boolean {
        return try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            } ?: return false

            if (!vibrator.hasVibrator()) return false
            // Repeat index -1 plays the waveform once; entries alternate off and on starting with
            // off, so the normal pattern buzzes 220 ms, pauses 140 ms, buzzes 260 ms.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Creates both health channels if missing, then combines live permission, ringer, volume and
     * do-not-disturb state with the last recorded delivery; blocker lists are computed from the
     * same inputs attentionBlockers uses, once per channel.
     */
    fun diagnostics(context: Context): Map<String, Any?> {
        val manager = context.getSystemService(NotificationManager::class.java)
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        val appEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val ringerMode = ringerMode(audioManager)
        val notificationVolume = audioManager?.getStreamVolume(AudioManager.STREAM_NOTIFICATION) ?: 0
        val notificationMaxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) ?: 0
        val filter = interruptionFilter(manager)
        val reminderChannelId = ensureHealthReminderChannel(context)
        val criticalChannelId = ensureHealthCriticalAlertChannel(context, null)
        val reminderChannel = manager?.getNotificationChannel(reminderChannelId)
        val criticalChannel = manager?.getNotificationChannel(criticalChannelId)

        // "supported" is always true and "criticalSoundMode" is always "system" in this map; a
        // missing AudioManager reports both volume values as 0.
        return mapOf(
            "supported" to true,
            "permissionGranted" to hasPermission,
            "notificationsEnabled" to appEnabled,
            "ringerMode" to ringerMode,
            "notificationVolume" to notificationVolume,
            "notificationMaxVolume" to notificationMaxVolume,
            "notificationPolicyAccessGranted" to
                (manager?.isNotificationPolicyAccessGranted == true),
            "interruptionFilter" to filter,
            "criticalSoundMode" to "system",
            "appInForeground" to appInForeground,
            "normalChannel" to channelStatus(reminderChannelId, reminderChannel),
            "criticalChannel" to channelStatus(criticalChannelId, criticalChannel),
            "normalBlockers" to NotificationSoundRules.blockers(
                postNotificationsPermissionGranted = hasPermission,
                appNotificationsEnabled = appEnabled,
                ringerMode = ringerMode,
                notificationVolumeIndex = notificationVolume,
                interruptionFilter = filter,
                channelImportanceEnabled =
                    reminderChannel != null && reminderChannel.importance != NotificationManager.IMPORTANCE_NONE,
                channelHasSound = (reminderChannel?.sound ?: null) != null,
            ),
            "criticalBlockers" to NotificationSoundRules.blockers(
                postNotificationsPermissionGranted = hasPermission,
                appNotificationsEnabled = appEnabled,
                ringerMode = ringerMode,
                notificationVolumeIndex = notificationVolume,
                interruptionFilter = filter,
                channelImportanceEnabled =
                    criticalChannel != null && criticalChannel.importance != NotificationManager.IMPORTANCE_NONE,
                channelHasSound = (criticalChannel?.sound ?: null) != null,
            ),
            "lastDeliveryPath" to lastDeliveryPath,
            "lastAlertType" to lastAlertType,
            "lastSoundStarted" to lastSoundStarted,
            "lastVibrationStarted" to lastVibrationStarted,
            "lastAttentionBlockers" to lastAttentionBlockers,
            "lastDeliveryAtMs" to lastDeliveryAtMs,
        )
    }

    /**
     * Type is trimmed and lowercased, so " Critical " opens the critical channel while null or any
     * other value opens the reminder channel; both targets are created first so the settings
     * screen has a channel to show.
     */
    fun openNotificationSettings(context: Context, type: String?): Boolean {
        val channelId = if (type?.trim()?.lowercase() == "critical") {
            ensureHealthCriticalAlertChannel(context, null)
        } else {
            ensureHealthReminderChannel(context)
        }
        return try {
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
                // NEW_TASK is required when the context is not an Activity, such as an application
                // or service context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (_: Throwable) {
            // When the channel screen cannot be launched, falls back to the app-level notification
            // settings and returns false only if that also fails.
            try {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                true
            } catch (_: Throwable) {
                false
            }
        }
    }

    /**
     * A missing channel reports exists false, enabled false, importance -1000, hasSound false,
     * soundUri null and vibrationEnabled false.
     */
    private fun channelStatus(id: String, channel: NotificationChannel?): Map<String, Any?> = mapOf(
        "id" to id,
        "exists" to (channel != null),
        "enabled" to (channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE),
        "importance" to (channel?.importance ?: -1000),
        "hasSound" to ((channel?.sound ?: null) != null),
        "soundUri" to channel?.sound?.toString(),
        "vibrationEnabled" to (channel?.shouldVibrate() == true),
    )

    /**
     * A null AudioManager makes the when subject null, which falls through to "unknown", as does
     * any unlisted mode.
     */
    private fun ringerMode(audioManager: AudioManager?): String =
        when (audioManager?.ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> "normal"
            AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
            AudioManager.RINGER_MODE_SILENT -> "silent"
            else -> "unknown"
        }

    /**
     * A null manager or any unlisted filter value maps to "unknown".
     */
    private fun interruptionFilter(manager: NotificationManager?): String =
        when (manager?.currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_ALL -> "all"
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "priority"
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> "alarms"
            NotificationManager.INTERRUPTION_FILTER_NONE -> "none"
            else -> "unknown"
        }

    /**
     * Notification-event usage ties the in-app player's volume to the notification stream, the
     * same stream whose volume attentionBlockers and diagnostics read.
     */
    private fun notificationAudioAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    /**
     * No initial delay, 220 ms on, 140 ms off, 260 ms on, so 620 ms in total.
     */
    private fun normalVibrationPattern(): LongArray =
        longArrayOf(0L, 220L, 140L, 260L)

    /**
     * No initial delay, then 600 on, 200 off, 600 on, 200 off, 900 on, so 2500 ms in total and
     * 2100 ms of vibration.
     */
    private fun criticalVibrationPattern(): LongArray =
        longArrayOf(0L, 600L, 200L, 600L, 200L, 900L)
}
