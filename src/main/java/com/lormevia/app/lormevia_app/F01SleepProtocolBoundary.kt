/*
 * Tracks one sleep query: begin resets the snapshot, packet counts each fragment and begins
 * implicitly when no boundary is active, and finish closes an active boundary with a reason and a
 * duration. Each change replaces the whole immutable Snapshot in a volatile field, and snapshot()
 * returns that value as is.
 */
package com.lormevia.app.lormevia_app

/**
 * 单次睡眠请求的协议边界状态机：记录查询开始、收到的分包数量以及结束原因。
 */
class F01SleepProtocolBoundary(private val log: (String) -> Unit) {
    data class Snapshot(
        val active: Boolean,
        val querySentAtMs: Long,
        val fragmentCount: Int,
        val lastCommand: String,
        val lastPacketAtMs: Long,
        val completed: Boolean,
        val completionReason: String,
    )

    @Volatile private var state = Snapshot(false, 0L, 0, "", 0L, false, "")

    fun begin(command: String, reason: String) {
        val now = System.currentTimeMillis()
        state = Snapshot(true, now, 0, command, now, false, "")
        log("sleep_boundary_begin cmd=$command reason=$reason")
    }

    /** 记录一帧睡眠返回；若边界尚未开始则隐式开始。 */
    fun packet(command: String, payloadLength: Int, source: String) {
        val now = System.currentTimeMillis()
        // An implicit begin logs reason implicit_<source>, and the count then reaches 1 for this
        // packet.
        if (!state.active) begin(command, "implicit_$source")
        state = state.copy(
            active = true,
            fragmentCount = state.fragmentCount + 1,
            lastCommand = command,
            lastPacketAtMs = now,
        )
        log("sleep_boundary_packet cmd=$command payloadLen=$payloadLength source=$source count=${state.fragmentCount}")
    }

    fun finish(command: String, reason: String) {
        val before = state
        // Finishing an inactive boundary does nothing, so a repeated finish keeps the first
        // reason.
        if (!before.active) return
        val now = System.currentTimeMillis()
        state = before.copy(
            active = false,
            lastCommand = command,
            lastPacketAtMs = now,
            completed = true,
            completionReason = reason,
        )
        // Duration comes from the pre-finish snapshot: a query at 1000 ms finished at 1500 ms logs
        // durationMs=500.
        log("sleep_boundary_finish cmd=$command reason=$reason fragments=${before.fragmentCount} durationMs=${now - before.querySentAtMs}")
    }

    fun snapshot(): Snapshot = state
}
