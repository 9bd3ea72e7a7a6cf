/*
 * Logs the span of one history packet transfer. begin opens the span, each onPacket counts a
 * packet and records its command and time, and finish logs the count and duration and then closes
 * the span. snapshot copies the current fields so callers can inspect them.
 */
package com.lormevia.app.lormevia_app

internal class F01HistorySyncBoundary(
  private val log: (String) -> Unit
) {
  @Volatile
  private var active = false
  @Volatile
  private var packetCount = 0
  @Volatile
  private var startedAtMs = 0L
  @Volatile
  private var lastPacketAtMs = 0L
  @Volatile
  private var lastCommand = ""

  fun begin(reason: String) {
    active = true
    packetCount = 0
    startedAtMs = System.currentTimeMillis()
    // Setting lastPacketAtMs to the start time means a span with no packets yet still has a valid
    // last-packet time.
    lastPacketAtMs = startedAtMs
    lastCommand = ""
    log("history_boundary_begin reason=$reason")
  }

  fun onPacket(command: String, payloadLength: Int, source: String) {
    val now = System.currentTimeMillis()
    // A packet that arrives with no open span starts one named implicit_<source>, so the count and
    // elapsed time still have a start point.
    if (!active) {
      begin("implicit_$source")
    }
    packetCount += 1
    lastPacketAtMs = now
    lastCommand = command
    log("history_boundary_packet cmd=$command payloadLen=$payloadLength source=$source count=$packetCount elapsedMs=${now - startedAtMs}")
  }

  fun finish(command: String, reason: String) {
    // finish on a span that is already closed logs nothing, so repeated finishes are logged only
    // once.
    if (!active) return
    val now = System.currentTimeMillis()
    log("history_boundary_finish cmd=$command reason=$reason count=$packetCount durationMs=${now - startedAtMs}")
    active = false
  }

  fun snapshot(): TransferSnapshot {
    return TransferSnapshot(
      active = active,
      packetCount = packetCount,
      startedAtMs = startedAtMs,
      lastPacketAtMs = lastPacketAtMs,
      lastCommand = lastCommand
    )
  }

  data class TransferSnapshot(
    val active: Boolean,
    val packetCount: Int,
    val startedAtMs: Long,
    val lastPacketAtMs: Long,
    val lastCommand: String
  )
}
