package com.lormevia.app.lormevia_app

/**
 * Names every setting that keeps a health notification sound from being heard. An empty list
 * means nothing blocks it; the names go to Flutter as they are.
 */
object NotificationSoundRules {
    fun blockers(
        postNotificationsPermissionGranted: Boolean,
        appNotificationsEnabled: Boolean,
        ringerMode: String,
        notificationVolumeIndex: Int,
        interruptionFilter: String,
        channelImportanceEnabled: Boolean,
        channelHasSound: Boolean,
    ): List<String> {
        val blockers = mutableListOf<String>()
        if (!postNotificationsPermissionGranted) blockers += "notification_permission_denied"
        if (!appNotificationsEnabled) blockers += "app_notifications_disabled"
        if (!channelImportanceEnabled) blockers += "channel_disabled"
        if (!channelHasSound) blockers += "channel_sound_off"
        // Vibrate and silent both mute the notification stream; "unknown" is not counted.
        when (ringerMode) {
            "silent" -> blockers += "ringer_silent"
            "vibrate" -> blockers += "ringer_vibrate"
        }
        if (notificationVolumeIndex <= 0) blockers += "notification_volume_zero"
        // Any Do Not Disturb filter other than "all" may hold the sound back; "unknown" is not
        // counted.
        if (interruptionFilter in setOf("priority", "alarms", "none")) blockers += "do_not_disturb"
        return blockers
    }
}
