/*
 * Tracks abnormal blood pressure readings per signed-in account and device and posts reminder
 * notifications for them, keeping a per-device ledger as JSON in the shared Flutter preferences.
 * Device events enter through handleEvent, which loads or creates a cached State, lets the policy
 * collect abnormal samples, and arms a main-looper timer. When the timer fires, or a sync or
 * connection ends, pending samples are recalibrated and flushed into a plan; deliver posts the
 * plan and records a receipt. All public entry points and the timer body lock the same object
 * monitor, so the shared states map and each State change one caller at a time.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object NativeBloodPressureReminderRuntime {
    private const val STORE = "FlutterSharedPreferences"
    private const val FLUTTER = STORE
    private const val KEY_PREFIX = "flutter.health.notice.bp.v2."
    private const val QUIET_MS = 2_000L
    private const val SYNC_WATCHDOG_MS = 150_000L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * In-memory cache keyed exactly like each State's storageKey, so load returns the same
     * instance until suspendSession clears it.
     */
    private val states = mutableMapOf<String, State>()

    private class State(
        val account: String,
        val device: String,
        val policy: BloodPressureReminderPolicy,
    ) {
        // True between a history sync start and its end or watchdog expiry; while set, scheduling
        // waits for deadline instead of the quiet delay.
        var syncing: Boolean = false
        var deadline: Long = 0L
        // Counts consecutive failed posts; schedule stops arming timers at 3 until resume or a
        // successful delivery resets it.
        var retries: Int = 0
        // The single posted runnable for this state, or null; schedule always removes the previous
        // one before posting a new one.
        var timer: Runnable? = null
        // Insertion-ordered so deliver can drop the oldest receipt once more than 120 are kept.
        val receipts: LinkedHashMap<String, Map<String, Any>> = linkedMapOf()

        // The device id is lowercased before hashing, so case variants of one device id share a
        // ledger.
        val storageKey: String get() = KEY_PREFIX + account + "." + bloodPressureReminderHash(device.lowercase(Locale.ROOT))
    }

    @Synchronized
    fun handleEvent(context: Context, event: Map<String, Any?>, expectedAccount: String = "") {
        val type = event["type"]?.toString()
        if (type !in setOf("blood_pressure", "history_sync", "history_sync_done", "connection")) return
        val application = context.applicationContext
        val account = account(application)
        // A non-blank expectedAccount must match the signed-in account; a blank one accepts any
        // signed-in account.
        if (account.isBlank() || expectedAccount.isNotBlank() && expectedAccount != account) return
        if (!enabled(application)) return
        if (event["vendor"]?.toString().orEmpty().lowercase(Locale.ROOT) == "sr09") return
        // Takes the first of deviceId, id or storageDeviceId that is non-null and non-empty after
        // trimming; with none, the event is ignored.
        val device = listOf(
            event["deviceId"],
            event["id"],
            event["storageDeviceId"],
        ).firstNotNullOfOrNull { it?.toString()?.trim()?.takeIf(String::isNotEmpty) } ?: return
        val state = load(application, account, device)
        val nowMs = System.currentTimeMillis()
        when (type) {
            "history_sync" -> when (event["state"]?.toString()?.lowercase(Locale.ROOT)) {
                "started", "start", "running" -> {
                    // The deadline is set only on the first start, so repeated running events do
                    // not extend it: a start at 1,000 ms gives 151,000 ms even if running follows
                    // at 50,000 ms.
                    if (!state.syncing) state.deadline = nowMs + SYNC_WATCHDOG_MS
                    state.syncing = true
                    schedule(application, state)
                }
                "completed", "failed", "finished", "done", "cancelled" -> finish(application, state)
                else -> Unit
            }
            "connection" -> when (event["state"]?.toString()?.lowercase(Locale.ROOT)) {
                "disconnected", "idle", "failed" -> finish(application, state)
                else -> Unit
            }
            "history_sync_done" -> finish(application, state)
            "blood_pressure" -> {
                // A null sample from fromEvent drops the event with no scheduling.
                val raw = BloodPressureReminderSample.fromEvent(event, device, nowMs) ?: return
                val calibration = calibration(application, account, device)
                val sample = calibration?.apply(raw) ?: raw
                // Normal or already-delivered readings are not ingested, but a pending backlog
                // without a timer gets one armed here.
                if (!sample.abnormal || sample.key in state.policy.delivered) {
                    if (state.timer == null && state.policy.pending.isNotEmpty()) schedule(application, state)
                    return
                }
                val before = state.policy.pending[sample.key]
                val plan = state.policy.ingest(sample, nowMs, state.syncing)
                // Persists only when ingest changed the pending entry for this key; deliver
                // persists on its own.
                val dirty = before != state.policy.pending[sample.key]
                if (dirty) persist(application, state)
                plan?.let { deliver(application, state, it) }
                schedule(application, state)
            }
        }
    }

    @Synchronized
    fun resume(context: Context, expectedAccount: String) {
        val application = context.applicationContext
        val account = account(application)
        // Unlike handleEvent, a blank expectedAccount never matches here.
        if (account.isBlank() || account != expectedAccount || !enabled(application)) return
        for (state in loadAccount(application, account)) {
            // Resetting retries lets states that stopped after three failed posts try again.
            state.retries = 0
            schedule(application, state)
        }
    }

    @Synchronized
    fun notices(context: Context, expectedAccount: String): Map<String, Any> {
        val account = account(context)
        if (account.isBlank() || account != expectedAccount || HealthGuardSessionState.isActivitySleepOnly(context)) {
            return mapOf("notices" to emptyList<Map<String, Any>>(), "pending" to false)
        }
        val loaded = loadAccount(context.applicationContext, account)
        // Reading notices also re-arms timers for any loaded state with pending samples but no
        // timer.
        loaded
            .filter { it.timer == null && it.policy.pending.isNotEmpty() }
            .forEach { schedule(context.applicationContext, it) }
        val notices = loaded.flatMap { it.receipts.values }
        // Reports pending only if notices can actually be posted and some state still has retries
        // left.
        val pending =
            enabled(context) &&
                HealthNotificationSoundManager.canPostNotifications(context) &&
                loaded.any { it.policy.pending.isNotEmpty() && it.retries < 3 }
        return mapOf("notices" to notices, "pending" to pending)
    }

    @Synchronized
    fun acknowledgeNotice(context: Context, expectedAccount: String, id: String): Boolean {
        // Returns true for any matching account, even when no receipt has the id.
        if (account(context) != expectedAccount || expectedAccount.isBlank()) return false
        for (state in loadAccount(context.applicationContext, expectedAccount)) {
            if (state.receipts.remove(id) != null) persist(context.applicationContext, state)
        }
        return true
    }

    @Synchronized
    fun suspendSession() {
        // Cancels every timer and forgets cached states; the stored ledgers stay in preferences
        // and are reloaded on next use.
        states.values.forEach {
            it.timer?.let(handler::removeCallbacks)
            it.timer = null
            it.syncing = false
        }
        states.clear()
    }

    @Synchronized
    fun clearData(context: Context, userId: String?, all: Boolean): Boolean {
        // Runs first so no cached State is later persisted over the keys removed here; it runs
        // even when the call then returns false.
        suspendSession()
        val prefs = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        // With all set, every account's ledgers match; otherwise the trailing dot keeps user "ab"
        // from matching keys of user "abc".
        val prefix = when {
            all -> KEY_PREFIX
            userId.isNullOrBlank() -> return false
            else -> KEY_PREFIX + userId.trim() + "."
        }
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        // commit writes synchronously and its result is returned to the caller.
        return editor.commit()
    }

    /**
     * Returns an empty string when the session is inactive, the profile is missing, or its JSON
     * cannot be parsed.
     */
    private fun account(context: Context): String {
        if (!HealthGuardSessionState.isActive(context)) return ""
        val raw = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .getString("flutter.lormevia_user_profile_json", null) ?: return ""
        return runCatching { JSONObject(raw).optString("userId").trim() }.getOrDefault("")
    }

    /**
     * Both notification toggles default to true when never stored.
     */
    private fun enabled(context: Context): Boolean =
        !HealthGuardSessionState.isActivitySleepOnly(context) &&
            context.getSharedPreferences(STORE, Context.MODE_PRIVATE).run {
                getBoolean("flutter.general.health_notice", true) &&
                    getBoolean("flutter.general.health_notice.abnormal_bp", true)
            }

    /**
     * Scans every stored preference for a calibration key of this account whose suffix equals the
     * device id ignoring case.
     */
    private fun calibration(context: Context, account: String, device: String): BloodPressureReminderCalibration? {
        val prefix = "flutter.bp_calibration.v1.$account::"
        val raw = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).all
            .entries
            .firstOrNull { (key, _) ->
                key.startsWith(prefix) && key.removePrefix(prefix).equals(device, true)
            }
            ?.value as? String
            ?: return null
        return runCatching {
            val object0 = JSONObject(raw)
            // The stored record must also name this account and device; this return leaves
            // calibration with null.
            if (object0.optString("userId") != account || !object0.optString("deviceId").equals(device, true)) return null
            BloodPressureReminderCalibration(
                object0.getInt("referenceSys"),
                object0.getInt("referenceDia"),
                object0.getInt("rawSysAtCalibration"),
                object0.getInt("rawDiaAtCalibration"),
                object0.getInt("deltaSys"),
                object0.getInt("deltaDia"),
            ).takeIf { it.valid }
        }.getOrNull()
    }

    /**
     * Ends a sync or connection: cancels the timer, flushes pending samples at once, then schedule
     * re-arms only if some remain.
     */
    private fun finish(context: Context, state: State) {
        state.syncing = false
        state.timer?.let(handler::removeCallbacks)
        state.timer = null
        refreshPendingCalibration(context, state)
        state.policy.flush(System.currentTimeMillis())?.let { deliver(context, state, it) }
        schedule(context, state)
    }

    private fun schedule(context: Context, state: State) {
        state.timer?.let(handler::removeCallbacks)
        state.timer = null
        if (state.policy.pending.isEmpty() || state.retries >= 3 || !enabled(context) ||
            !HealthNotificationSoundManager.canPostNotifications(context)
        ) return
        val nowMs = System.currentTimeMillis()
        // While a history sync runs, wait for its watchdog deadline; otherwise back off per retry.
        val delay = when {
            // Once the watchdog deadline has passed, the delay is zero and the flush happens on
            // the next looper turn.
            state.syncing -> (state.deadline - nowMs).coerceAtLeast(0L)
            // Linear backoff: after two failed posts the delay is 60,000 ms.
            state.retries > 0 -> 30_000L * state.retries
            else -> QUIET_MS
        }
        val runnable = Runnable {
            // Inside this lambda, this is the object itself, so the timer locks the same monitor
            // as the @Synchronized entry points.
            synchronized(this) {
                state.timer = null
                // A sign-out, account switch or disabled setting since scheduling turns the timer
                // into a no-op and leaves no new timer.
                if (account(context) != state.account || !enabled(context)) return@Runnable
                // A firing timer also means any sync watchdog has expired, so the sync is treated
                // as over.
                state.syncing = false
                refreshPendingCalibration(context, state)
                state.policy.flush(System.currentTimeMillis())?.let { deliver(context, state, it) }
                schedule(context, state)
            }
        }
        state.timer = runnable
        handler.postDelayed(runnable, delay)
    }

    private fun refreshPendingCalibration(context: Context, state: State) {
        val calibration = calibration(context, state.account, state.device)
        // Iterates a copy because entries are replaced or removed inside the loop.
        for ((key, value) in state.policy.pending.toMap()) {
            // Start again from the raw reading so the current calibration is applied once.
            val raw = value.copy(
                systolic = value.rawSystolic,
                diastolic = value.rawDiastolic,
            )
            val calibrated = calibration?.apply(raw) ?: raw
            // A reading that the current calibration moves into the normal range is dropped from
            // pending, not reported.
            if (calibrated.abnormal) {
                state.policy.pending[key] = calibrated
            } else {
                state.policy.pending.remove(key)
            }
        }
        // Always persists, since recalibration may have changed stored values even without
        // removals.
        persist(context, state)
    }

    private fun deliver(context: Context, state: State, plan: BloodPressureReminderPlan) {
        // Rechecked here because flush and delivery can run from a timer after the session
        // changed.
        if (account(context) != state.account || !enabled(context)) return
        val latest = plan.latest
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(latest.measuredAtMs))
        val title = NativeAppLocalization.text(
            context,
            if (plan.historical) "health.alert.bp.history.title" else "health.alert.bp.title",
        )
        // Historical plans report a sample count with the latest reading; live plans report the
        // latest reading and its measurement time.
        val body = if (plan.historical) {
            NativeAppLocalization.text(
                context,
                "health.alert.bp.history.body",
                plan.samples.size,
                latest.systolic,
                latest.diastolic,
                timestamp,
            )
        } else {
            NativeAppLocalization.text(context, "health.alert.bp.body", latest.systolic, latest.diastolic) +
                "\n" + NativeAppLocalization.text(context, "health.alert.bp.measured", timestamp)
        }
        // A thrown exception counts as a failed post.
        val posted = runCatching {
            NativeHealthAlertEngine.post(
                context,
                if (plan.historical) 3112 else 3102,
                title,
                body,
                !plan.historical,
                if (plan.historical) null else "HEALTH_CRITICAL_ALERT",
            )
        }.getOrDefault(false)
        if (!posted) {
            // The plan is not acknowledged, so its samples stay pending for the backoff retry.
            state.retries++
            return
        }
        val nowMs = System.currentTimeMillis()
        state.policy.acknowledge(plan, nowMs)
        state.retries = 0
        // Derived from account and plan id, so posting the same plan again overwrites its receipt
        // instead of adding one.
        val id = "bp-" + bloodPressureReminderHash("${state.account}|${plan.id}")
        state.receipts[id] = mapOf("id" to id, "title" to title, "content" to body, "timestampMs" to nowMs)
        // Re-putting an existing id keeps its original position, so eviction is by first
        // insertion.
        while (state.receipts.size > 120) state.receipts.remove(state.receipts.keys.first())
        persist(context, state)
    }

    /**
     * Loads every stored ledger of the account by the device recorded inside it, then returns all
     * cached states for that account, including ones never stored.
     */
    private fun loadAccount(context: Context, account: String): List<State> {
        val prefix = KEY_PREFIX + account + "."
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).all
            .filterKeys { it.startsWith(prefix) }
            .values
            .mapNotNull { runCatching { JSONObject(it as String).getString("device") }.getOrNull() }
            .forEach { load(context, account, it) }
        return states.values.filter { it.account == account }
    }

    private fun load(context: Context, account: String, device: String): State {
        val key = KEY_PREFIX + account + "." + bloodPressureReminderHash(device.lowercase(Locale.ROOT))
        states[key]?.let { return it }
        val policy = BloodPressureReminderPolicy()
        val state = State(account, device, policy)
        // Without a stored ledger the new State starts empty.
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(key, null)?.let { raw ->
            runCatching {
                val object0 = JSONObject(raw)
                val delivered = object0.optJSONArray("delivered") ?: JSONArray()
                for (i in 0 until delivered.length()) policy.delivered += delivered.getString(i)
                policy.lastLiveAtMs = object0.optLong("lastLiveAtMs")
                val pending = object0.optJSONArray("pending") ?: JSONArray()
                for (i in 0 until pending.length()) {
                    val sub = pending.getJSONObject(i)
                    val sample = BloodPressureReminderSample(
                        deviceId = device,
                        measuredAtMs = sub.getLong("at"),
                        rawSystolic = sub.getInt("rawSys"),
                        rawDiastolic = sub.getInt("rawDia"),
                        systolic = sub.getInt("sys"),
                        diastolic = sub.getInt("dia"),
                        historical = sub.getBoolean("history"),
                        minuteIdentity = sub.optBoolean("minuteIdentity", false),
                    )
                    policy.pending[sample.key] = sample
                }
                val receipts = object0.optJSONArray("receipts") ?: JSONArray()
                for (i in 0 until receipts.length()) {
                    val sub = receipts.getJSONObject(i)
                    state.receipts[sub.getString("id")] = mapOf(
                        "id" to sub.getString("id"),
                        "title" to sub.getString("title"),
                        "content" to sub.getString("content"),
                        "timestampMs" to sub.getLong("timestampMs"),
                    )
                }
            }.onFailure {
                Log.w("BloodPressureReminder", "Reminder cache could not be completely restored")
            }
        }
        states[key] = state
        return state
    }

    private fun persist(context: Context, state: State) {
        // Raw and calibrated values are both stored so refreshPendingCalibration can recalibrate
        // from the raw reading.
        val pending = JSONArray(state.policy.pending.values.map { sample ->
            mapOf(
                "at" to sample.measuredAtMs,
                "rawSys" to sample.rawSystolic,
                "rawDia" to sample.rawDiastolic,
                "sys" to sample.systolic,
                "dia" to sample.diastolic,
                "history" to sample.historical,
                "minuteIdentity" to sample.minuteIdentity,
            )
        })
        val payload = JSONObject()
            .put("device", state.device)
            .put("delivered", JSONArray(state.policy.delivered.toList()))
            .put("lastLiveAtMs", state.policy.lastLiveAtMs)
            .put("pending", pending)
            .put("receipts", JSONArray(state.receipts.values.toList()))
        val saved = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit()
            .putString(state.storageKey, payload.toString())
            .commit()
        // A failed commit leaves the in-memory state ahead of storage; it is only logged.
        if (!saved) Log.e("BloodPressureReminder", "Reminder ledger could not be persisted")
    }
}
