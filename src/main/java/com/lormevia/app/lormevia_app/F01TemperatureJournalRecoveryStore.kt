/*
 * Guards journal temperature recovery with a per-day, per-device owner claim kept in
 * SharedPreferences. Keys embed the epoch second of today's local midnight, so each day starts
 * unclaimed. recover claims an unclaimed key for the caller before parsing the journal, and
 * refuses when this key or the matching steps key names another user. clear overwrites claims with
 * "cleared", which blocks later recovery for that key on that day unless a user id is itself
 * "cleared". Both methods are synchronized on the instance.
 */
package com.lormevia.app.lormevia_app

import android.content.SharedPreferences
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class F01TemperatureJournalRecoveryStore(
    private val prefs: SharedPreferences,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    private fun today(): LocalDate = Instant.ofEpochMilli(nowMs()).atZone(zone).toLocalDate()
    /**
     * The full key is this prefix plus the uppercased device, for example
     * "f01_temperature_journal_owner.<midnight seconds>.AB12".
     */
    private fun prefix(): String =
        "f01_temperature_journal_owner.${today().atStartOfDay(zone).toEpochSecond()}."

    @Synchronized
    fun recover(
        userId: String,
        deviceId: String,
        eligible: Boolean,
        journal: () -> List<String>,
    ): List<F01RecoveredTemperature> {
        val user = userId.trim()
        val device = deviceId.trim().uppercase()
        if (!eligible || user.isBlank() || device.isBlank() || device == "UNKNOWN_DEVICE") return emptyList()

        val key = prefix() + device
        val persistedOwner = prefs.getString(key, null)
        if (persistedOwner != null && persistedOwner != user) return emptyList() // Do not import a previous owner's bytes.
        val stepsOwner = prefs.getString("f01_steps_journal_owner.${today().atStartOfDay(zone).toEpochSecond()}.$device", null)
        if (stepsOwner != null && stepsOwner != user) return emptyList() // Fail closed while the caches have different claims.
        // The claim is written with a synchronous commit, and a failed write imports nothing.
        if (persistedOwner == null && !prefs.edit().putString(key, user).commit()) return emptyList()

        // The journal lambda runs only after every ownership check has passed.
        return journal()
            .mapNotNull { F01TemperatureJournalRecovery.parse(it, device, today(), zone) }
            .distinctBy { it.tsMillis to it.celsius }
            .sortedBy { it.tsMillis }
    }

    @Synchronized
    fun clear(userId: String, deviceId: String) {
        val user = userId.trim()
        if (user.isBlank()) return
        // A blank deviceId selects every temperature owner key, across all days, that holds this
        // user. Otherwise only today's key for that device is selected.
        val writes = if (deviceId.isBlank()) {
            prefs.all.filter { (key, value) ->
                key.startsWith("f01_temperature_journal_owner.") && value == user
            }.map { it.key }
        } else listOf(prefix() + deviceId.trim().uppercase())
        val editor = prefs.edit()
        writes.forEach { key ->
            val persisted = prefs.getString(key, null)
            // A key held by another user is left alone. A missing key is also marked "cleared",
            // which stops any claim on it for the rest of the day.
            if (persisted == null || persisted == user) editor.putString(key, "cleared")
        }
        editor.commit()
    }
}
