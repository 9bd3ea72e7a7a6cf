package com.lormevia.app.lormevia_app

internal object F01ConnectionTimingPolicy {
  enum class BondState {
    NONE,
    BONDING,
    BONDED,
    UNKNOWN,
  }

  data class Request(
    val bondState: BondState,
    val autoConnect: Boolean,
    val retryTier: Int,
    val otaChannel: Boolean,
  )

  data class Plan(
    val discoveryDelayMs: Long,
    val discoveryTimeoutMs: Long,
    val rationale: String,
  )

  const val NORMAL_DISCOVERY_DELAY_MS = 300L
  const val NORMAL_DISCOVERY_TIMEOUT_MS = 6_000L
  // Discovery over the OTA channel gets a longer timeout.
  const val OTA_DISCOVERY_TIMEOUT_MS = 24_000L
  const val DISCOVERY_CALLBACK_GRACE_MS = 1_500L
  private const val RECENT_GATT_RELEASE_WINDOW_MS = 5_000L
  private const val RECENT_GATT_RELEASE_SETTLE_MS = 800L

  fun directF01ReconnectSettleMs(nowMs: Long, lastGattReleaseAtMs: Long): Long {
    // A value of zero or below means no release has been recorded.
    if (lastGattReleaseAtMs <= 0L) return 0L
    // A clock that reads earlier than the release counts as elapsed 0, so it is still recent.
    // Release at 10_000 and now 13_000 gives 800 ms. Now 15_000 gives 0.
    val elapsed = (nowMs - lastGattReleaseAtMs).coerceAtLeast(0L)
    return if (elapsed < RECENT_GATT_RELEASE_WINDOW_MS) RECENT_GATT_RELEASE_SETTLE_MS else 0L
  }

  /**
   * Auto-connect needs no settle delay. A confirmed F01 target only waits when
   * a GATT release happened recently; other direct connects use the generic
   * settle time.
   */
  fun directConnectSettleMs(
    confirmedF01: Boolean,
    autoConnect: Boolean,
    nowMs: Long,
    lastGattReleaseAtMs: Long,
    genericDirectSettleMs: Long,
  ): Long {
    if (autoConnect) return 0L
    if (confirmedF01) {
      return directF01ReconnectSettleMs(nowMs, lastGattReleaseAtMs)
    }
    // A negative configured settle time becomes 0.
    return genericDirectSettleMs.coerceAtLeast(0L)
  }

  fun plan(request: Request): Plan {
    // Bond state and retry tier do not change the plan; only the OTA channel
    // extends the discovery timeout.
    val delay = NORMAL_DISCOVERY_DELAY_MS
    val timeout = if (request.otaChannel) OTA_DISCOVERY_TIMEOUT_MS else NORMAL_DISCOVERY_TIMEOUT_MS
    // Fixed text; it does not vary with the request.
    val rationale = "acl_settle_300ms"
    return Plan(delay, timeout, rationale)
  }
}
