/*
 * Keeps a single capture lease in the night_sound_capture preferences and decides whether a
 * capture may carry on across restarts. arm writes a fresh lease, cancel only clears its wanted
 * flag, adoptProcess moves it to this process, and eligible checks owner, binding, boot, clock and
 * process before returning it. All of these run under one lock shared by every instance in the
 * process.
 */
package com.lormevia.app.lormevia_app.sleep

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID

internal class NightSoundRecoveryStore(private val context: Context) {
    companion object {
        private val lock = Any()
        /**
         * A new random value each time the process loads the class, so a lease written by an
         * earlier process carries a different token.
         */
        val processToken: String = UUID.randomUUID().toString()
        /**
         * Cached exit checks keyed by session and process token, so the system is asked only once
         * per key.
         */
        private val checkedExits = mutableMapOf<String, Boolean>()
    }
    private fun getPrefs(): SharedPreferences = context.getSharedPreferences("night_sound_capture", Context.MODE_PRIVATE)
    /**
     * Returns -1 when the boot count setting cannot be read.
     */
    fun bootCount(): Int = try {
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    } catch (_: RuntimeException) {
        -1
    }
    /**
     * Returns null when no session is stored or it is not a valid UUID; missing fields fall back
     * to the defaults given here.
     */
    fun read(): NightSoundCaptureLease? = synchronized(lock) {
        val id = getPrefs().getString("session", null) ?: return@synchronized null
        try {
            UUID.fromString(id)
            NightSoundCaptureLease(id, getPrefs().getString("owner", "").orEmpty(), getPrefs().getLong("startedAt", 0), getPrefs().getLong("startedElapsed", -1), getPrefs().getLong("endElapsed", -1), getPrefs().getInt("boot", -1), getPrefs().getString("process", "").orEmpty(), getPrefs().getInt("pid", 0), getPrefs().getBoolean("wanted", false))
        } catch (_: IllegalArgumentException) { null }
    }
    /**
     * Throws IllegalArgumentException for a non-UUID id and IllegalStateException
     * storage_unavailable when the commit fails; the end is kept on the elapsed realtime clock.
     */
    fun arm(owner: String, id: String, requestedEnd: Long): NightSoundCaptureLease = synchronized(lock) {
        UUID.fromString(id)
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        NightSoundCaptureLease(id, NightSoundStore.bucket(owner), now, elapsed, elapsed + NightSoundDeadline.duration(now, requestedEnd), bootCount(), processToken, Process.myPid()).also { check(write(it)) { "storage_unavailable" } }
    }
    private fun write(lease: NightSoundCaptureLease): Boolean = getPrefs().edit()
        .putString("session", lease.sessionId)
        .putString("owner", lease.ownerHash)
        .putLong("startedAt", lease.startedAt)
        .putLong("startedElapsed", lease.startedElapsed)
        .putLong("endElapsed", lease.endElapsed)
        .putInt("boot", lease.bootCount)
        .putString("process", lease.processToken)
        .putInt("pid", lease.processId)
        .putBoolean("wanted", lease.wanted)
        .commit()
    /**
     * Nothing stored or a different session counts as success; the lease is kept and only marked
     * as not wanted.
     */
    fun cancel(id: String? = null): Boolean = synchronized(lock) {
        val lease = read() ?: return@synchronized true
        if (id != null && id != lease.sessionId) return@synchronized true
        if (!lease.wanted) true else write(lease.copy(wanted = false))
    }
    fun adoptProcess(id: String): Boolean = synchronized(lock) {
        val lease = read() ?: return false
        lease.sessionId == id && lease.wanted && write(lease.copy(processToken = processToken, processId = Process.myPid()))
    }
    fun eligible(owner: String): NightSoundCaptureLease? = synchronized(lock) {
        val lease = read() ?: return null
        val binding = context.getSharedPreferences("night_sound_binding", Context.MODE_PRIVATE).getString("owner", "").orEmpty()
        // The lease must match both the requested owner's bucket and the bound owner.
        if (lease.ownerHash != NightSoundStore.bucket(owner) || lease.ownerHash != binding) return null
        val boot = bootCount()
        val elapsed = SystemClock.elapsedRealtime()
        if (!lease.canContinue(binding, boot, elapsed, processToken)) {
            if (lease.wanted) cancel(lease.sessionId)
            return null
        }
        // A lease left by another process is dropped if that process was ended by the user.
        if (lease.processToken != processToken && wasStoppedByUser(lease)) {
            cancel(lease.sessionId)
            return null
        }
        lease
    }

    private fun wasStoppedByUser(lease: NightSoundCaptureLease): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val key = "${lease.sessionId}:${lease.processToken}"
        // A failed query is cached as false too.
        return checkedExits.getOrPut(key) {
            try {
                val exit = context.getSystemService(ActivityManager::class.java)!!
                    .getHistoricalProcessExitReasons(context.packageName, lease.processId, 1)
                    .firstOrNull()
                exit?.reason == ApplicationExitInfo.REASON_USER_REQUESTED ||
                    exit?.reason == ApplicationExitInfo.REASON_USER_STOPPED
            } catch (_: RuntimeException) {
                false
            }
        }
    }
}
