/*
 * Keeps a long-lived HTTP event-stream connection for the signed-in account and turns each server
 * event into a refresh request that is reported to the status emitter. configure,
 * updateCredentials and setCompanionCommandsEnabled save the scope and call updateConfiguration.
 * That starts, restarts or stops one daemon loop thread, depending on whether the runtime is
 * started and the scope can run. The loop connects in readStream, marks disconnects with a growing
 * backoff, and waits on lock until the backoff ends or a wake arrives. A loop token under one
 * shared lock lets stale threads notice they were replaced and exit without touching state.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Commands run only when both the account and companion switches are on.
 */
internal fun companionRuntimeEnabled(
    accountEnabled: Boolean,
    companionCommandsEnabled: Boolean,
): Boolean = accountEnabled && companionCommandsEnabled

/**
 * Keeps the account scope Dart configures, holds the server's event stream open while started,
 * backs off after failures, and reports its status to Dart through the status emitter.
 */
object LifeCompanionNativeRuntime {
    private const val TAG = "LifeCompanionRuntime"
    private const val PREFS = "life_companion_runtime"
    private const val EVENTS_PATH = "/companion/events"

    /**
     * Equality covers every field, including generation and accessToken, so updateConfiguration
     * restarts a running loop when any of them changes.
     */
    data class AccountScope(
        val enabled: Boolean = false,
        val companionEnabled: Boolean = false,
        val baseUrl: String = "",
        val userId: String = "",
        val generation: Long = 0L,
        val accessToken: String = "",
    ) {
        /**
         * Also needs a base URL and a token, because readStream uses both for its request.
         */
        val runnable: Boolean
            get() = companionRuntimeEnabled(enabled, companionEnabled) &&
                baseUrl.isNotEmpty() && accessToken.isNotEmpty()
    }

    /**
     * Also serves as the monitor for the loop's backoff wait and the notifyAll calls that cut it
     * short.
     */
    private val lock = Object()
    @Volatile private var appContext: Context? = null
    /**
     * A cached copy of the saved scope; null makes scopeLocked read preferences again.
     */
    private var scope: AccountScope? = null
    private var emitter: ((Map<String, Any?>) -> Unit)? = null
    private var started = false
    /**
     * One of "stopped", "disabled", "connecting", "connected" or "backoff".
     */
    private var state = "stopped"
    // Bumped whenever the loop is replaced; a loop whose token is no longer current ends.
    private var loopToken = 0L
    private var loopScope: AccountScope? = null
    /**
     * The open stream of the current loop, kept so that stopLoopLocked can close it from another
     * thread.
     */
    private var connection: HttpURLConnection? = null
    /**
     * Set by wakeLocked to end a backoff wait early; runLoop resets it after each wait.
     */
    private var wake = false
    private var failures = 0
    private var backoffMs = 0L
    private var lastError: String? = null
    private var pendingRefreshReason: String? = null
    private var refreshRequestedAtMs = 0L
    private var lastRefreshStatus: String? = null
    private var lastRefreshDurationMs = 0L
    private var lastRefreshReason: String? = null
    private var lastRefreshAtMs = 0L
    private var changedAtMs = System.currentTimeMillis()

    /**
     * Values are trimmed and trailing slashes removed from the base URL, so the events path is
     * appended with a single slash. The scope is saved before the loop is re-evaluated.
     */
    fun configure(
        contextValue: Context,
        enabled: Boolean,
        companionEnabled: Boolean,
        baseUrl: String,
        userId: String,
        generation: Long,
        accessToken: String,
    ) {
        val previous = currentScope(contextValue)
        val next = AccountScope(
            enabled,
            companionEnabled,
            baseUrl.trim().trimEnd('/'),
            userId.trim(),
            generation,
            accessToken.trim(),
        )
        save(contextValue, next)
        if (previous.userId != next.userId) {
            // Another account's refresh bookkeeping does not carry over.
            synchronized(lock) {
                failures = 0
                backoffMs = 0L
                lastError = null
                pendingRefreshReason = null
                lastRefreshStatus = null
                lastRefreshReason = null
            }
        }
        updateConfiguration(contextValue)
    }

    /**
     * Remembers the context first, so scopeLocked can reach preferences when nothing is cached.
     */
    fun currentScope(context: Context): AccountScope {
        remember(context)
        return synchronized(lock) { scopeLocked() }
    }

    fun companionCommandsEnabled(context: Context): Boolean =
        currentScope(context).let { companionRuntimeEnabled(it.enabled, it.companionEnabled) }

    fun setCompanionCommandsEnabled(context: Context, enabled: Boolean) {
        save(context, currentScope(context).copy(companionEnabled = enabled))
        updateConfiguration(context)
    }

    /** A refreshed token is taken only for the account the runtime is scoped to. */
    fun updateCredentials(context: Context, userId: String, accessToken: String): Boolean {
        // Returns false, changing nothing, for a blank token, when no account is scoped, or for
        // another user id; only a match saves the token and restarts the loop with it.
        val current = currentScope(context)
        val token = accessToken.trim()
        if (token.isEmpty() || current.userId.isEmpty() || userId.trim() != current.userId) return false
        save(context, current.copy(accessToken = token))
        updateConfiguration(context)
        return true
    }

    fun setStatusEmitter(statusEmitter: ((Map<String, Any?>) -> Unit)?) {
        synchronized(lock) { emitter = statusEmitter }
    }

    fun statusSnapshot(): Map<String, Any?> = statusPayload()

    /**
     * Built under lock, so all fields come from one consistent moment.
     */
    fun statusPayload(): Map<String, Any?> = synchronized(lock) {
        val current = scopeLocked()
        mapOf(
            "state" to state,
            "active" to isActiveLocked(),
            "connected" to (state == "connected"),
            "accountEnabled" to current.enabled,
            "companionEnabled" to current.companionEnabled,
            "runtimeEnabled" to companionRuntimeEnabled(current.enabled, current.companionEnabled),
            "ready" to current.runnable,
            "userId" to current.userId,
            "baseUrl" to current.baseUrl,
            "generation" to current.generation,
            "hasAccessToken" to current.accessToken.isNotEmpty(),
            "failures" to failures,
            "backoffMs" to backoffMs,
            "lastError" to lastError,
            "pendingRefreshReason" to pendingRefreshReason,
            "refreshRequestedAtMs" to refreshRequestedAtMs,
            "lastRefreshStatus" to lastRefreshStatus,
            "lastRefreshDurationMs" to lastRefreshDurationMs,
            "lastRefreshReason" to lastRefreshReason,
            "lastRefreshAtMs" to lastRefreshAtMs,
            "changedAtMs" to changedAtMs,
        )
    }

    /** Loads the persisted scope (a fresh process has none in memory) without connecting. */
    fun prepare(context: Context): Map<String, Any?> {
        remember(context)
        synchronized(lock) { scope = null }
        return statusSnapshot()
    }

    /**
     * Marks the runtime started; updateConfiguration then starts the loop if the scope is runnable
     * and otherwise reports "disabled".
     */
    fun start(context: Context): Map<String, Any?> {
        remember(context)
        synchronized(lock) { started = true }
        return updateConfiguration(context)
    }

    /**
     * Stopping ends the loop and closes its connection; the saved scope is kept for a later start.
     */
    fun stop(context: Context): Map<String, Any?> {
        remember(context)
        synchronized(lock) {
            started = false
            stopLoopLocked()
            setStateLocked("stopped")
        }
        emit()
        return statusSnapshot()
    }

    /** Rereads the scope; a started runtime reconnects only when the scope it runs with changed. */
    fun updateConfiguration(context: Context): Map<String, Any?> {
        remember(context)
        synchronized(lock) {
            scope = null
            val current = scopeLocked()
            // A started runtime restarts only when the scope differs from the one the loop runs
            // with, or when no loop is active. Calling this again with an unchanged scope leaves a
            // connected stream alone.
            if (started && (loopScope != current || !isActiveLocked())) {
                stopLoopLocked()
                if (current.runnable) startLoopLocked(current) else setStateLocked("disabled")
            } else if (!started && state != "stopped") {
                setStateLocked("stopped")
            }
        }
        emit()
        return statusSnapshot()
    }

    fun requestRefresh(context: Context, reason: String): Map<String, Any?> {
        // Ignored while commands are disabled. Otherwise the reason is recorded, and a loop in
        // backoff is woken to reconnect at once.
        if (!companionCommandsEnabled(context)) return statusSnapshot()
        synchronized(lock) {
            pendingRefreshReason = reason
            refreshRequestedAtMs = System.currentTimeMillis()
            wakeLocked()
        }
        emit()
        return statusSnapshot()
    }

    /**
     * Clears the pending reason and records the result; it does not check that the reason matches
     * the pending request.
     */
    fun completeRefresh(status: String, durationMs: Long, reason: String?): Map<String, Any?> {
        synchronized(lock) {
            pendingRefreshReason = null
            lastRefreshStatus = status
            lastRefreshDurationMs = durationMs
            lastRefreshReason = reason
            lastRefreshAtMs = System.currentTimeMillis()
            changedAtMs = lastRefreshAtMs
        }
        emit()
        return statusSnapshot()
    }

    fun markConnected(): Map<String, Any?> {
        synchronized(lock) {
            failures = 0
            backoffMs = 0L
            lastError = null
            setStateLocked("connected")
        }
        emit()
        return statusSnapshot()
    }

    /** Each disconnect lengthens the wait before the next attempt as ReconnectBackoff says: 1, 2, 5, 10, 30, 60 s. */
    fun markDisconnected(reason: String?, token: Long? = null): Map<String, Any?> {
        synchronized(lock) {
            // A token from a replaced loop is ignored, so an old thread cannot count failures
            // against the new one.
            if (token != null && loopToken != token) return statusSnapshot()
            failures++
            backoffMs = ReconnectBackoff.delaySeconds(failures - 1) * 1_000L
            lastError = reason
            // A runtime that has been stopped reports "stopped" instead of "backoff", so
            // wakeLocked will not wake it.
            setStateLocked(if (started) "backoff" else "stopped")
        }
        Log.i(TAG, "disconnected reason=$reason failures=$failures")
        emit()
        return statusSnapshot()
    }

    fun isRuntimeActive(): Boolean = synchronized(lock) { isActiveLocked() }

    fun interruptBackoff() {
        synchronized(lock) { wakeLocked() }
    }

    /** Coming to the foreground retries at once instead of waiting out the backoff. */
    fun onAppForeground() {
        interruptBackoff()
    }

    private fun remember(context: Context) {
        // Falls back to the given context when it has no application context.
        appContext = context.applicationContext ?: context
    }

    /**
     * Without a remembered context, this returns an empty, disabled scope and caches nothing.
     */
    private fun scopeLocked(): AccountScope =
        scope ?: appContext?.let(::read)?.also { scope = it } ?: AccountScope()

    private fun read(context: Context): AccountScope {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return AccountScope(
            prefs.getBoolean("enabled", false),
            prefs.getBoolean("companionEnabled", false),
            prefs.getString("baseUrl", "").orEmpty(),
            prefs.getString("userId", "").orEmpty(),
            prefs.getLong("generation", 0L),
            prefs.getString("accessToken", "").orEmpty(),
        )
    }

    /**
     * commit() writes synchronously, so the scope is on disk before the cache is updated and the
     * loop is re-evaluated.
     */
    private fun save(context: Context, value: AccountScope) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", value.enabled)
            .putBoolean("companionEnabled", value.companionEnabled)
            .putString("baseUrl", value.baseUrl)
            .putString("userId", value.userId)
            .putLong("generation", value.generation)
            .putString("accessToken", value.accessToken)
            .commit()
        synchronized(lock) { scope = value }
    }

    /**
     * Active means started with a loop assigned; a loop in backoff still counts as active.
     */
    private fun isActiveLocked(): Boolean = started && loopScope != null

    private fun setStateLocked(value: String) {
        state = value
        changedAtMs = System.currentTimeMillis()
    }

    /**
     * A wake is only recorded during backoff; in any other state it is dropped.
     */
    private fun wakeLocked() {
        if (state == "backoff") {
            wake = true
            lock.notifyAll()
        }
    }

    /**
     * The new token is given to the thread, so each check against loopToken tells whether this
     * loop is still the current one.
     */
    private fun startLoopLocked(current: AccountScope) {
        val token = ++loopToken
        loopScope = current
        Thread({ runLoop(token, current) }, "life_companion_runtime").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Bumping the token retires the running loop; notifyAll lets one waiting in backoff see the
     * change and exit.
     */
    private fun stopLoopLocked() {
        loopToken++
        loopScope = null
        // Closing the connection ends a blocked read on the loop thread.
        connection?.let { open -> Thread { runCatching { open.disconnect() } }.start() }
        connection = null
        wake = false
        lock.notifyAll()
    }

    private fun isCurrent(token: Long): Boolean = synchronized(lock) { loopToken == token }

    /**
     * Each pass connects, reads until the stream ends or fails, records the disconnect, then waits
     * out backoffMs. A normal end of stream also counts as a failure and backs off.
     */
    private fun runLoop(token: Long, current: AccountScope) {
        while (isCurrent(token)) {
            synchronized(lock) {
                if (loopToken != token) return
                setStateLocked("connecting")
            }
            emit()
            val reason = try {
                readStream(token, current)
                "stream_closed"
            } catch (error: Exception) {
                error.message ?: error.javaClass.simpleName
            }
            // A loop that was replaced during the read exits without marking a disconnect.
            if (!isCurrent(token)) return
            markDisconnected(reason, token)
            synchronized(lock) {
                // wait releases the lock, so other calls can change the token or set wake in the
                // meantime; both end the wait early.
                val deadline = System.currentTimeMillis() + backoffMs
                while (loopToken == token && !wake) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) break
                    lock.wait(left)
                }
                wake = false
            }
        }
    }

    private fun readStream(token: Long, current: AccountScope) {
        // The token goes in a bearer header.
        val open = URL(current.baseUrl + EVENTS_PATH).openConnection() as HttpURLConnection
        open.connectTimeout = 10_000
        // A stream quiet for more than 90 s makes readLine throw, which ends the read and leads to
        // a reconnect.
        open.readTimeout = 90_000
        open.setRequestProperty("Accept", "text/event-stream")
        open.setRequestProperty("Authorization", "Bearer ${current.accessToken}")
        synchronized(lock) {
            // If the loop was retired before the connection was stored, it returns without
            // connecting.
            if (loopToken != token) return
            connection = open
        }
        try {
            val status = open.responseCode
            if (status !in 200..299) throw IOException("http_$status")
            synchronized(lock) {
                if (loopToken != token) return
                // Failures and backoff reset only after a 2xx response, so one that fails with an
                // HTTP error keeps the backoff growing.
                failures = 0
                backoffMs = 0L
                lastError = null
                setStateLocked("connected")
            }
            emit()
            val parser = SseDataParser()
            open.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    // The parser is fed line by line; each non-null result is a complete event's
                    // data.
                    parser.accept(line)?.let { onServerEvent(token, it) }
                }
            }
            // Flushes an event still held when the stream ended.
            parser.finish()?.let { onServerEvent(token, it) }
        } finally {
            // Cleared only if it is still this connection, so a newer loop's connection is left in
            // place.
            synchronized(lock) { if (connection === open) connection = null }
            runCatching { open.disconnect() }
        }
    }

    /** Each server event asks Dart for a refresh; a JSON event's type names the reason. */
    private fun onServerEvent(token: Long, data: String) {
        // Data that is not JSON or has no type yields an empty string, and the reason falls back
        // to "server_event".
        val type = runCatching { JSONObject(data).optString("type") }.getOrNull().orEmpty()
        synchronized(lock) {
            if (loopToken != token) return
            pendingRefreshReason = type.ifBlank { "server_event" }
            refreshRequestedAtMs = System.currentTimeMillis()
            changedAtMs = refreshRequestedAtMs
        }
        emit()
    }

    /**
     * The emitter is called outside the lock with a fresh payload; its exceptions are logged and
     * do not reach the caller or the loop.
     */
    private fun emit() {
        val target = synchronized(lock) { emitter } ?: return
        try {
            target(statusPayload())
        } catch (error: Throwable) {
            Log.w(TAG, "status emit failed", error)
        }
    }
}
