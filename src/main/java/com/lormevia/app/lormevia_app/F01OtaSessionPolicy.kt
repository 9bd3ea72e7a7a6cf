/*
 * Pure decision helpers for an OTA session: whether the app is still waiting for the transfer
 * channel, how long a retry must be held back after a failure, whether another channel discovery
 * attempt is allowed, and how raw failure text becomes user-facing text. No state is kept here, so
 * callers pass in the clock, counters and flags on every call.
 */
package com.lormevia.app.lormevia_app

internal object F01OtaSessionPolicy {
    const val CHANNEL_DISCOVER_RETRY_MAX = 20
    const val RETRY_COOLDOWN_MS = 10_000L

    fun isWaitingForChannel(otaInProgress: Boolean, phase: String): Boolean =
        otaInProgress && (phase == "entering" || phase == "preparing")

    fun retryCooldownRemainingMs(nowMs: Long, lastFailureAtMs: Long): Long {
        if (lastFailureAtMs <= 0L) return 0L
        // A failure time at or after now yields the full cooldown instead of a value larger than
        // it.
        if (nowMs <= lastFailureAtMs) return RETRY_COOLDOWN_MS
        // Example: failure at 1000 and now 4000 leaves 10000 - 3000 = 7000 ms; at now 12000 the
        // result is clamped to 0.
        return (RETRY_COOLDOWN_MS - (nowMs - lastFailureAtMs)).coerceAtLeast(0L)
    }

    fun channelRetryAction(waitingForChannel: Boolean, currentRetryCount: Int): ChannelRetryAction {
        if (!waitingForChannel) return ChannelRetryAction.IGNORE_NOT_WAITING
        // Counts 0 through 19 get RETRY, so at most 20 retries are allowed before EXHAUSTED.
        if (currentRetryCount >= CHANNEL_DISCOVER_RETRY_MAX) return ChannelRetryAction.EXHAUSTED
        return ChannelRetryAction.RETRY
    }

    fun postRecoveryDelaysMs(): List<Long> = listOf(6_000L, 30_000L, 60_000L)

    fun normalizeFailureMessage(raw: String, connected: Boolean): String {
        // Blank input falls back to a default message, and the first phrase matched in branch
        // order wins.
        val message = raw.trim().ifBlank { "OTA升级失败" }
        return when {
            message.contains("进入 OTA 模式失败") && !connected ->
                "进入 OTA 失败：连接已断开，请保持戒指靠近手机并重试"
            message.contains("进入 OTA 模式失败") ->
                "进入 OTA 失败：写入通道异常，请保持前台并重试"
            message.contains("等待 OTA 就绪超时") ->
                "进入 OTA 超时：设备未返回就绪信号，请重试"
            message.contains("等待写入确认超时") ->
                "OTA写入超时：请保持戒指靠近手机、App停留前台后重试"
            message.contains("等待 OTA 成功确认超时") ->
                "固件已写入，等待设备最终确认超时。请保持戒指靠近手机并重新打开设备页确认版本；如未升级成功，请重试"
            message.contains("固件下载失败") -> "固件下载失败：请检查网络后重试"
            else -> message
        }
    }

    enum class ChannelRetryAction {
        IGNORE_NOT_WAITING,
        RETRY,
        EXHAUSTED,
    }
}
