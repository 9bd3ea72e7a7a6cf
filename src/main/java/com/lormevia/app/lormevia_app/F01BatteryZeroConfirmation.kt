/*
 * Decides whether a zero-percent battery reading is accepted, held, or should trigger a
 * confirmation query. It keeps at most one candidate, tied to a session and valid for 30 seconds.
 * The expected order is: observe returns REQUEST_QUERY and creates the candidate, the caller calls
 * armQuery to mark the query as sent, and a later observe with queryReply true confirms it. Every
 * public method is synchronized because they all read or change the shared candidate.
 */
package com.lormevia.app.lormevia_app

/** Session-scoped confirmation of zero-battery readings before they are accepted. */
internal class F01BatteryZeroConfirmation {
  enum class Decision { ACCEPT, HOLD, REQUEST_QUERY }

  private data class Candidate(
    val session: Long,
    val startedAtMs: Long,
    var querySent: Boolean = false,
    var confirmed: Boolean = false
  )

  private var candidate: Candidate? = null

  @Synchronized
  fun observe(
    session: Long,
    nowMs: Long,
    percent: Int?,
    charging: Boolean,
    queryReply: Boolean
  ): Decision {
    // Any charging or positive reading clears a pending zero candidate.
    if (charging || (percent != null && percent > 0)) {
      candidate = null
      return Decision.ACCEPT
    }
    // When not charging, a null percent is accepted and the candidate is left untouched.
    if (percent != 0) return Decision.ACCEPT

    val activeCandidate = current(session, nowMs)
    if (activeCandidate == null) {
      candidate = Candidate(session = session, startedAtMs = nowMs)
      return Decision.REQUEST_QUERY
    }
    if (activeCandidate.confirmed) return Decision.ACCEPT
    // A reply counts only after armQuery has marked the query as sent; an earlier reply returns
    // HOLD.
    if (queryReply && activeCandidate.querySent) {
      activeCandidate.confirmed = true
      return Decision.ACCEPT
    }
    return Decision.HOLD
  }

  @Synchronized
  fun armQuery(session: Long, nowMs: Long): Boolean {
    val activeCandidate = current(session, nowMs) ?: return false
    if (activeCandidate.confirmed || activeCandidate.querySent) return false
    activeCandidate.querySent = true
    return true
  }

  @Synchronized
  fun isConfirmed(session: Long, nowMs: Long): Boolean =
    current(session, nowMs)?.confirmed == true

  @Synchronized
  fun reset() {
    candidate = null
  }

  private fun current(session: Long, nowMs: Long): Candidate? {
    val value = candidate ?: return null
    // If the candidate started at 1000, it is still current at 31000 (a difference of 30000) but
    // expires at 31001. A negative difference or a different session also yields null, so observe
    // then starts a new candidate.
    if (value.session != session || nowMs - value.startedAtMs !in 0..30_000) return null
    return value
  }
}
