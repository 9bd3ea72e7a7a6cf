/*
 * Defines the probe schedule, measured from when the readiness gate starts, and the test for a
 * connected but silent protocol. Delays add up cumulatively, and the terminal deadline adds an
 * observation tail after the last probe.
 */
package com.lormevia.app.lormevia_app

import kotlin.ranges.coerceAtMost

internal object RwProtocolReadinessPolicy {
  const val FIRST_PROBE_DELAY_MS = 1_500L
  val RETRY_DELAYS_MS = longArrayOf(4_000L, 4_000L, 4_000L)
  const val POST_LAST_PROBE_OBSERVE_MS = 5_000L
  const val WAITING_STATUS = "connecting"

  /**
   * Three retry delays plus the first probe give four attempts.
   */
  val MAX_PROBE_ATTEMPTS: Int = RETRY_DELAYS_MS.size + 1

  fun probeDelayFromGateStartMs(attemptIndex: Int): Long {
    if (attemptIndex <= 0) return FIRST_PROBE_DELAY_MS
    var delayMs = FIRST_PROBE_DELAY_MS
    // Index 0 gives 1500, index 1 gives 5500, index 2 gives 9500 and index 3 gives 13500. Higher
    // indexes stay at 13500.
    for (i in 0 until attemptIndex.coerceAtMost(RETRY_DELAYS_MS.size)) {
      delayMs += RETRY_DELAYS_MS[i]
    }
    return delayMs
  }

  fun probeDelaysFromGateStartMs(): LongArray {
    return LongArray(MAX_PROBE_ATTEMPTS) { index ->
      probeDelayFromGateStartMs(index)
    }
  }

  fun terminalDelayFromGateStartMs(): Long {
    // With the current constants this is 13500 + 5000 = 18500 ms.
    return probeDelayFromGateStartMs(MAX_PROBE_ATTEMPTS - 1) +
      POST_LAST_PROBE_OBSERVE_MS
  }

  fun hasCompletedProbeSchedule(probeAttempts: Int): Boolean {
    return probeAttempts >= MAX_PROBE_ATTEMPTS
  }

  fun hasProtocolEvidence(evidence: RwConnectionReadyEvidence): Boolean {
    return evidence.batterySeen ||
      evidence.firmwareSeen ||
      evidence.functionMenuSeen ||
      evidence.businessDataSeen
  }

  fun shouldRecordUnresponsiveProtocol(
    transportConnected: Boolean,
    systemGattConnected: Boolean?,
    sdkConnected: Boolean?,
    probeIssued: Boolean,
    evidence: RwConnectionReadyEvidence,
  ): Boolean {
    // The protocol counts as unresponsive only if every connection signal is true, a probe went
    // out, and no battery, firmware, menu or business data was seen.
    return transportConnected &&
      systemGattConnected == true &&
      sdkConnected == true &&
      probeIssued &&
      !hasProtocolEvidence(evidence)
  }
}
