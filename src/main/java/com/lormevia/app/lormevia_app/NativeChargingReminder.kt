/*
 * Posts charging-started and battery-full reminders at most once per local day and keeps a
 * per-account receipt for each one posted. handleEvent reads a battery event, checks that the
 * active account is present and matches, checks the settings flags, and tracks plug-in transitions
 * with a stored charging flag before calling deliver. pending and acknowledge let a caller list
 * and remove receipts, but only while its account is still the active one. All public methods
 * synchronize on the object, so the receipt read-modify-write steps do not interleave within the
 * process.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Native delivery/dedupe for charging reminders only. Each delivered reminder
 * leaves a receipt under the active account until it is acknowledged.
 */
object NativeChargingReminder {
    private const val PREFS = "FlutterSharedPreferences"
    private const val WAS_CHARGING = "native.health.notice.was_charging"
    private const val START_DAY = "flutter.health.notice.charge.start.day"
    private const val FULL_DAY = "flutter.health.notice.charge.full.day"
    private const val RECEIPTS = "flutter.health.notice.charge.receipts."
    /**
     * Once a new receipt is added, the oldest entries beyond this count are dropped.
     */
    private const val MAX_RECEIPTS = 120

    @Synchronized
    fun handleEvent(
        context: Context,
        event: Map<*, *>,
        expectedAccount: String? = null,
    ) {
        // An event without a boolean batteryCharging value is ignored, and no stored state
        // changes.
        val isCharging = event["batteryCharging"] as? Boolean ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val account = activeAccount(context, prefs)
        // An empty account means there is no active session or no userId, and a mismatch stops an
        // event meant for one account from acting under another.
        if (account.isEmpty() ||
            (expectedAccount != null && account != expectedAccount)
        ) {
            return
        }
        // Both flags default to true, so settings that were never saved count as enabled.
        if (!prefs.getBoolean("flutter.general.health_notice", true) ||
            !prefs.getBoolean("flutter.general.health_notice.charging", true)
        ) {
            return
        }
        val wasCharging = prefs.getBoolean(WAS_CHARGING, false)
        // Clearing the flag on unplug makes the next plug-in count as a new start.
        if (!isCharging) {
            if (wasCharging) {
                prefs.edit().putBoolean(WAS_CHARGING, false).apply()
            }
            return
        }
        val now = System.currentTimeMillis()
        val day = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date(now))
        // On a plug-in edge, if today's start reminder was already sent, only the flag is set. If
        // delivery fails, the flag stays false, so the next charging event tries again.
        if (!wasCharging) {
            if (prefs.getString(START_DAY, null) != day) {
                val delivered = deliver(
                    context,
                    prefs,
                    account,
                    START_DAY,
                    "started",
                    3104,
                    day,
                    now,
                )
                if (delivered) {
                    prefs.edit().putBoolean(WAS_CHARGING, true).apply()
                }
            } else {
                prefs.edit().putBoolean(WAS_CHARGING, true).apply()
            }
        }
        // Any value whose text parses is accepted, so 100 and "100" both give 100.0, while 99.5
        // does not trigger. This check runs on every charging event, and FULL_DAY limits it to
        // once per day.
        val level = event["batteryPercent"]?.toString()?.toDoubleOrNull()
        if (level == 100.0 && prefs.getString(FULL_DAY, null) != day) {
            deliver(context, prefs, account, FULL_DAY, "full", 3105, day, now)
        }
    }

    private fun deliver(
        context: Context,
        prefs: SharedPreferences,
        account: String,
        dayKey: String,
        kind: String,
        notificationId: Int,
        day: String,
        now: Long,
    ): Boolean {
        // The account is read again just before posting, so a session change after the caller's
        // check stops delivery.
        if (activeAccount(context, prefs) != account) {
            return false
        }
        // A thrown exception counts as not posted, and then neither the day key nor a receipt is
        // written.
        val posted = runCatching {
            NativeHealthAlertEngine.post(
                context,
                notificationId,
                NativeAppLocalization.text(
                    context,
                    "health.alert.charging.title",
                ),
                NativeAppLocalization.text(
                    context,
                    "health.alert.charging.$kind",
                ),
                false,
            )
        }.getOrDefault(false)
        if (!posted) {
            return false
        }
        val key = RECEIPTS + account
        val receipts = readReceipts(prefs, key)
        // A second receipt of the same kind on the same day replaces the earlier timestamp.
        receipts.put("charge:$kind:$day", now)
        // Keys are sorted oldest first, so with 121 entries only the single oldest one is removed.
        val keys = receipts.keys().asSequence()
            .sortedBy { receipts.optLong(it) }
            .toList()
        keys.take((keys.size - MAX_RECEIPTS).coerceAtLeast(0)).forEach(
            receipts::remove,
        )
        // The day key and receipts are saved together with a synchronous commit.
        prefs.edit()
            .putString(dayKey, day)
            .putString(key, receipts.toString())
            .commit()
        return true
    }

    @Synchronized
    fun pending(
        context: Context,
        expectedAccount: String,
    ): Map<String, Long> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (expectedAccount.isEmpty() ||
            activeAccount(context, prefs) != expectedAccount
        ) {
            return emptyMap()
        }
        val receipts = readReceipts(prefs, RECEIPTS + expectedAccount)
        // The returned keys are the ids that acknowledge expects.
        return receipts.keys().asSequence().associateWith { receipts.optLong(it) }
    }

    @Synchronized
    fun acknowledge(
        context: Context,
        expectedAccount: String,
        id: String,
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (expectedAccount.isEmpty() ||
            activeAccount(context, prefs) != expectedAccount
        ) {
            return
        }
        val key = RECEIPTS + expectedAccount
        val receipts = readReceipts(prefs, key)
        // An unknown id leaves storage untouched.
        if (receipts.remove(id) == null) {
            return
        }
        val editor = prefs.edit()
        // When the last receipt is acknowledged, the key is removed instead of storing an empty
        // object.
        if (receipts.length() == 0) {
            editor.remove(key)
        } else {
            editor.putString(key, receipts.toString())
        }
        editor.commit()
    }

    private fun activeAccount(
        context: Context,
        prefs: SharedPreferences,
    ): String {
        if (!HealthGuardSessionState.isActive(context)) {
            return ""
        }
        val json =
            prefs.getString("flutter.lormevia_user_profile_json", null) ?: return ""
        // Malformed profile JSON or a missing userId yields an empty string, which callers treat
        // as no account.
        return runCatching { JSONObject(json).optString("userId").trim() }
            .getOrDefault("")
    }

    private fun readReceipts(
        prefs: SharedPreferences,
        key: String,
    ): JSONObject =
        runCatching { JSONObject(prefs.getString(key, "{}") ?: "{}") }
            .getOrDefault(JSONObject())
}
