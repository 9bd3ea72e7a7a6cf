/*
 * Plain JUnit, without Robolectric, for the pure function NotificationSoundRules.blockers, which
 * names every setting that would keep a notification from sounding. The local helper defaults each
 * input to a value that allows sound, so each case changes only the inputs it tests.
 */
package com.lormevia.app.lormevia_app

import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationSoundRulesTest {
    private fun blockers(
        permission: Boolean = true,
        appEnabled: Boolean = true,
        ringerMode: String = "normal",
        volume: Int = 5,
        filter: String = "all",
        channelEnabled: Boolean = true,
        channelSound: Boolean = true,
    ) = NotificationSoundRules.blockers(
        postNotificationsPermissionGranted = permission,
        appNotificationsEnabled = appEnabled,
        ringerMode = ringerMode,
        notificationVolumeIndex = volume,
        interruptionFilter = filter,
        channelImportanceEnabled = channelEnabled,
        channelHasSound = channelSound,
    )

    @Test
    fun nothingBlocksWhenEverySettingAllowsSound() {
        assertEquals(emptyList<String>(), blockers())
        // Values the platform could not name do not count as blockers.
        assertEquals(emptyList<String>(), blockers(ringerMode = "unknown", filter = "unknown"))
    }

    @Test
    fun eachSettingThatSilencesTheSoundIsNamedInOrder() {
        // The names come in a fixed order, whatever the order of the arguments: permission, app,
        // the channel's two settings, ringer, volume and finally do-not-disturb.
        assertEquals(
            listOf(
                "notification_permission_denied",
                "app_notifications_disabled",
                "channel_disabled",
                "channel_sound_off",
                "ringer_silent",
                "notification_volume_zero",
                "do_not_disturb",
            ),
            blockers(
                permission = false,
                appEnabled = false,
                ringerMode = "silent",
                volume = 0,
                filter = "none",
                channelEnabled = false,
                channelSound = false,
            ),
        )
        // Vibrate mode gets its own name, ringer_vibrate, distinct from ringer_silent.
        assertEquals(listOf("ringer_vibrate"), blockers(ringerMode = "vibrate"))
    }

    @Test
    fun everyDoNotDisturbFilterButAllBlocks() {
        listOf("priority", "alarms", "none").forEach {
            assertEquals(listOf("do_not_disturb"), blockers(filter = it))
        }
    }
}
