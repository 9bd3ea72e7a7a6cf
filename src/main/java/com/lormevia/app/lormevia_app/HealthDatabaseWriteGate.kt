package com.lormevia.app.lormevia_app

/**
 * FIFO writer gate keyed by connection handle. A transaction keeps the gate
 * from its begin request until it ends, so writes from other handles wait in
 * the queue.
 */
internal class HealthDatabaseWriteGate {
  private data class Request(
    val handle: Int,
    val transactionChange: Boolean?,
    val run: (((Boolean) -> Unit) -> Unit),
    val cancelled: () -> Unit
  )

  private val pending = ArrayDeque<Request>()
  private var owner: Int? = null
  private var transaction = false

  /** Bumped on every grant and release so stale completions are ignored. */
  private var generation = 0L

  @Synchronized
  fun submit(
    handle: Int,
    transactionChange: Boolean?,
    cancelled: () -> Unit,
    run: (((Boolean) -> Unit) -> Unit)
  ) {
    val request = Request(handle, transactionChange, run, cancelled)
    // Writes from the owner of an open transaction run at once, ahead of the queue. A new begin
    // request still queues.
    if (owner == handle && transaction && transactionChange != true) {
      return dispatch(request, generation)
    }
    pending.addLast(request)
    drain()
  }

  @Synchronized
  fun closed(handle: Int) {
    val queued = pending.filter { it.handle == handle }
    pending.removeAll { it.handle == handle }
    // Cancel callbacks run while this gate's lock is held.
    queued.forEach { it.cancelled() }
    if (owner == handle) release()
  }

  private fun drain() {
    if (owner != null || pending.isEmpty()) return
    val request = pending.removeFirst()
    owner = request.handle
    transaction = request.transactionChange == true
    dispatch(request, ++generation)
  }

  private fun dispatch(request: Request, ticket: Long) {
    var resolved = false
    // Only the first completion counts. One arriving after a later grant or release carries an old
    // ticket and is ignored.
    request.run { keepOwnership ->
      synchronized(this) {
        if (resolved || generation != ticket) return@synchronized
        resolved = true
        if (owner != request.handle) return@synchronized
        // The gate is kept only while a transaction stays open. A commit or rollback (false), a
        // failed begin (true with keepOwnership false), or any non-transaction write releases it.
        if (!transaction ||
          request.transactionChange == false ||
          (request.transactionChange == true && !keepOwnership)
        ) release()
      }
    }
  }

  private fun release() {
    owner = null
    transaction = false
    generation++
    drain()
  }
}
