/*
 * Keeps per-user meal reminder state in private SharedPreferences: the synced user, an enabled
 * flag, completed reminder ids, and "reminderId|notificationId" entries for shown notifications.
 * sync stores what the app reports and clears stale notifications. accepts decides whether an
 * incoming push payload may be shown. track records a displayed notification and schedules its
 * removal at expiry, and clearTracked cancels the notifications through JPush and drops their
 * entries. sync, track and clearTracked are synchronized on the object, so their read-modify-write
 * cycles on the stored sets do not interleave.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

object NutritionMealReminderState {
    const val TYPE = "NUTRITION_MEAL_REMINDER"
    private const val PREFS = "nutrition_meal_reminders"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun sync(context: Context, userId: String, enabled: Boolean, completed: List<String>) {
        val preferences = prefs(context)
        // A stored user that differs from userId, including no stored user (read as ""), means the
        // earlier completions and notifications belong to someone else.
        val changedUser = preferences.getString("user", "") != userId
        val retained = if (changedUser) emptySet()
        else preferences.getStringSet("completed", emptySet()).orEmpty()
        val earliest = LocalDate.now().minusDays(1).toString()
        // Ids are pruned by their first 10 characters compared as strings, which only orders
        // correctly for ids that start with a yyyy-MM-dd date; ids dated yesterday or later are
        // kept.
        val updated = (retained + completed)
            .filter { it.take(10) >= earliest }
            .toSet()
        // A user change or disabling clears every tracked notification; otherwise only
        // notifications for the ids just reported as completed are cancelled.
        if (changedUser || !enabled) clearTracked(context) else completed.forEach { clearTracked(context, it) }
        preferences.edit()
            .putString("user", userId)
            .putBoolean("enabled", enabled)
            .putStringSet("completed", updated)
            .commit()
    }

    /**
     * Returns true only when the payload user matches both the runtime scope and the synced user,
     * reminders are enabled, the session is active and not suppressing this type, the id is not
     * completed, and now lies inside the reminder window.
     */
    fun accepts(context: Context, payload: Map<String, Any?>): Boolean {
        val preferences = prefs(context)
        val messageUser = payload["userId"]?.toString().orEmpty()
        val currentUser = LifeCompanionNativeRuntime.currentScope(context).userId
        if (
            messageUser.isBlank() ||
            messageUser != currentUser ||
            messageUser != preferences.getString("user", "") ||
            !preferences.getBoolean("enabled", false) ||
            !HealthGuardSessionState.isActive(context) ||
            HealthGuardSessionState.suppressProductEvent(context, TYPE)
        ) return false
        val reminderId = payload["reminderId"]?.toString().orEmpty()
        val completed = preferences.getStringSet("completed", emptySet()).orEmpty()
        if (reminderId.isBlank() || completed.contains(reminderId)) return false
        return try {
            // A missing dueAt or expiresAt becomes the string "null", which fails to parse and
            // lands in the catch as false.
            val dueAt = Instant.parse(payload["dueAt"].toString())
            val expiresAt = Instant.parse(payload["expiresAt"].toString())
            val now = Instant.now()
            // A reminder is valid for exactly 30 minutes after it becomes due.
            Duration.between(dueAt, expiresAt).seconds == 1_800L &&
                !now.isBefore(dueAt) &&
                now.isBefore(expiresAt)
        } catch (_: Exception) {
            false
        }
    }

    @Synchronized
    fun track(context: Context, payload: Map<String, Any?>, notificationId: Int) {
        val reminderId = payload["reminderId"]?.toString().orEmpty()
        val preferences = prefs(context)
        // clearTracked splits this entry at the last '|', so the id part may itself contain '|'.
        val next = preferences.getStringSet("notification_ids", emptySet()).orEmpty() +
            "$reminderId|$notificationId"
        preferences.edit().putStringSet("notification_ids", next).commit()
        val expiresAt = runCatching { Instant.parse(payload["expiresAt"].toString()) }.getOrNull()
            ?: return
        // The delay is clamped to 0..1_800_000 ms: an expiry 10 minutes ahead waits 600000 ms, and
        // one already past clears at once.
        Handler(Looper.getMainLooper()).postDelayed({
            clearTracked(context, reminderId)
        }, Duration.between(Instant.now(), expiresAt).toMillis().coerceIn(0L, 1_800_000L))
    }

    @Synchronized
    private fun clearTracked(context: Context, reminderId: String? = null) {
        val preferences = prefs(context)
        val retained = linkedSetOf<String>()
        preferences.getStringSet("notification_ids", emptySet()).orEmpty().forEach { value ->
            val separator = value.lastIndexOf('|')
            // Entries with no '|' or an empty id part are kept and never cancelled here.
            if (separator <= 0 || reminderId != null && value.substring(0, separator) != reminderId) {
                retained.add(value)
                return@forEach
            }
            // A non-numeric notification part is dropped without cancelling anything.
            value.substring(separator + 1).toIntOrNull()?.let {
                JPushInterface.clearNotificationById(context, it)
            }
        }
        preferences.edit().putStringSet("notification_ids", retained).commit()
    }
}
