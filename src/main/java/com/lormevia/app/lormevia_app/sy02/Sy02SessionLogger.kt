/*
 * Keeps a bounded in-memory log of connection and sync steps plus a separate critical log, and
 * passes every formatted line to sink as it is made. beginConnection opens a session and turns
 * recording on. freezeAfterSyncSuccess turns it off, and record then drops steps until the next
 * beginConnection or sync_attempt_start. All state is guarded by lock.
 */
package com.lormevia.app.lormevia_app.sy02

import java.util.ArrayDeque

class Sy02SessionLogger(
  private val limit: Int,
  private val sink: (String) -> Unit
) {
  private companion object {
    const val CRITICAL_LIMIT = Int.MAX_VALUE
  }

  private val lock = Any()
  private val lines = ArrayDeque<String>()
  private val criticalLines = ArrayDeque<String>()
  private var active = false
  private var session = 0
  private var currentDeviceId = ""

  fun beginConnection(reason: String, data: Map<String, Any?> = emptyMap()) {
    synchronized(lock) {
      // A missing or blank id neither resets the log nor replaces the remembered device.
      val id = data["id"]?.toString()?.trim().orEmpty()
      // A connection to a different device starts a fresh log.
      if (id.isNotEmpty() && currentDeviceId.isNotEmpty() && id != currentDeviceId) {
        lines.clear()
        criticalLines.clear()
        session = 0
      }
      if (id.isNotEmpty()) currentDeviceId = id

      // Counts connections to the same device and restarts after a device change; for example,
      // devices A, A, B give sessions 1, 2, 1.
      session += 1
      active = true
      appendLocked("connection_session_start", mapOf("reason" to reason) + data)
    }
  }

  fun record(step: String, data: Map<String, Any?> = emptyMap()) {
    synchronized(lock) {
      // Reopens a frozen log, so a retry after success is recorded without a new connection.
      if (!active && step == "sync_attempt_start") {
        active = true
      }
      if (!active) return
      appendLocked(step, data)
    }
  }

  fun recordCritical(step: String, data: Map<String, Any?> = emptyMap()) {
    synchronized(lock) {
      // Critical lines are kept even while inactive, and only a device change clears them.
      criticalLines.addLast(formatLine(step, data))
      while (criticalLines.size > CRITICAL_LIMIT) criticalLines.removeFirst()
    }
  }

  fun freezeAfterSyncSuccess(data: Map<String, Any?> = emptyMap()) {
    synchronized(lock) {
      if (!active) return
      appendLocked("sync_success", data)
      active = false
    }
  }

  fun snapshot(): List<String> = synchronized(lock) {
    (lines + criticalLines)
      .distinct()
      .sortedBy { line -> line.substringAfter("timeMs=", "0").substringBefore(' ').toLongOrNull() ?: 0L }
  }

  private fun appendLocked(step: String, data: Map<String, Any?>) {
    lines.addLast(formatLine(step, data))
    while (lines.size > limit) lines.removeFirst()
  }

  private fun formatLine(step: String, data: Map<String, Any?>): String {
    val details = data
      .filter { it.value != null }
      .entries
      .joinToString(" ") { "${it.key}=${it.value}" }
    val line = buildString {
      append("timeMs=")
      append(System.currentTimeMillis())
      append(" session=")
      append(session)
      append(" ")
      append(step)
      if (details.isNotBlank()) {
        append(" ")
        append(details)
      }
    }
    // Runs while lock is held, for every line, including ones trimmed right after.
    sink(line)
    return line
  }
}
