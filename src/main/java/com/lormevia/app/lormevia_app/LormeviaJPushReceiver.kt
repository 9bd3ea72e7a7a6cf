package com.lormevia.app.lormevia_app

import android.util.Base64

import java.util.Locale

/**
 * URL-safe Base64 without line wrapping gives a single-line key without '+' or '/' for any userId.
 * Padding is kept, e.g. "a" -> "YQ==".
 */
internal fun accountPushQueueKey(prefix: String, userId: String): String {
    val encodedUserId = Base64.encodeToString(
        userId.toByteArray(Charsets.UTF_8),
        Base64.URL_SAFE or Base64.NO_WRAP
    )
    return "$prefix$encodedUserId"
}

/**
 * Trimming and Locale.ROOT uppercasing make the match ignore case, whitespace and device locale.
 */
internal fun isAppUpgradePushType(type: String): Boolean {
    return type.trim().uppercase(Locale.ROOT) == "APP_UPGRADE_AVAILABLE"
}

internal fun isUserHealthAlertPushType(type: String): Boolean {
    return type.trim().uppercase(Locale.ROOT) == "HEALTH_CRITICAL_ALERT"
}

/**
 * Missing fields become empty, e.g. only versionCode=5 gives ":5".
 */
internal fun appUpgradeReleaseKey(payload: Map<String, Any?>): String {
    return listOf(
        payload["releaseId"]?.toString()?.trim().orEmpty(),
        payload["versionCode"]?.toString()?.trim().orEmpty()
    ).joinToString(":")
}

internal fun shouldAcceptRemoteCompanionTask(companionCommandsEnabled: Boolean): Boolean {
    return companionCommandsEnabled
}

internal fun shouldScheduleRemoteMeasurementWorker(
    appInForeground: Boolean,
    deliveredToUi: Boolean
): Boolean {
    // Schedules unless the app is in the foreground and the UI already received the push.
    return !appInForeground || !deliveredToUi
}
