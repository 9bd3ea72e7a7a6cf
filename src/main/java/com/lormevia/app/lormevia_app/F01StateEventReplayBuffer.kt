/*
 * Routes event maps of type "steps_updated" or "battery_updated" either to a caller-supplied
 * delivery callback or, when delivery is unavailable or the callback throws, into a buffer that
 * keeps only the newest event per type. route handles live events and replay later drains the
 * buffer. Both share pendingByType under one lock, and deliver runs while that lock is held. Any
 * other type, or a call with coalescing turned off, is returned unhandled and untouched so the
 * caller must deal with it.
 */
package com.lormevia.app.lormevia_app

class F01StateEventReplayBuffer {
    data class RouteResult(
        val handled: Boolean,
        val delivered: Boolean,
        val buffered: Boolean,
        val replaced: Boolean,
        val error: String = "",
    )

    data class ReplayResult(
        val type: String,
        val eventId: String,
        val delivered: Boolean,
        val error: String = "",
    )

    private val lock = Any()
    /**
     * Keyed by event type, so at most one pending event per replayable type. The linked map keeps
     * first-insertion order, and re-putting an existing type does not move it.
     */
    private val pendingByType = linkedMapOf<String, Map<String, Any>>()

    fun route(
        event: Map<String, Any>,
        deliveryAvailable: Boolean,
        coalesceWhenUnavailable: Boolean = true,
        deliver: (Map<String, Any>) -> Unit,
    ): RouteResult {
        /**
         * A missing "type" key becomes "", which is not replayable, so the event is reported
         * unhandled.
         */
        val type = event["type"]?.toString().orEmpty()
        if (!coalesceWhenUnavailable || !isReplayable(type)) {
            return RouteResult(handled = false, delivered = false, buffered = false, replaced = false)
        }
        synchronized(lock) {
            if (!deliveryAvailable) {
                // put returns the displaced event, so replaced is true when an older buffered
                // event of this type was overwritten and lost.
                val replaced = pendingByType.put(type, event) != null
                return RouteResult(
                    handled = true,
                    delivered = false,
                    buffered = true,
                    replaced = replaced,
                )
            }

            return try {
                deliver(event)
                // A successful live delivery drops any older buffered event of the same type, so a
                // later replay cannot resend stale data after newer data.
                pendingByType.remove(type)
                RouteResult(handled = true, delivered = true, buffered = false, replaced = false)
            } catch (error: Throwable) {
                // A throwing callback buffers this event instead, and only the exception's simple
                // class name is kept in the result.
                val replaced = pendingByType.put(type, event) != null
                RouteResult(
                    handled = true,
                    delivered = false,
                    buffered = true,
                    replaced = replaced,
                    error = error.javaClass.simpleName,
                )
            }
        }
    }

    fun replay(
        deliveryAvailable: Boolean,
        deliver: (Map<String, Any>) -> Unit,
    ): List<ReplayResult> {
        // Checked before taking the lock, so an unavailable call leaves the buffer unchanged.
        if (!deliveryAvailable) {
            return emptyList()
        }
        synchronized(lock) {
            if (pendingByType.isEmpty()) {
                return emptyList()
            }
            val results = ArrayList<ReplayResult>(pendingByType.size)
            val iterator = pendingByType.entries.iterator()
            while (iterator.hasNext()) {
                val (type, event) = iterator.next()
                // A missing "eventId" is reported as "".
                val eventId = event["eventId"]?.toString().orEmpty()
                try {
                    deliver(event)
                    // Removal goes through the iterator to stay valid during the loop. Entries
                    // whose delivery throws stay buffered for the next replay.
                    iterator.remove()
                    results.add(ReplayResult(type = type, eventId = eventId, delivered = true))
                } catch (error: Throwable) {
                    results.add(
                        ReplayResult(
                            type = type,
                            eventId = eventId,
                            delivered = false,
                            error = error.javaClass.simpleName,
                        ),
                    )
                }
            }
            return results
        }
    }

    internal fun pendingTypesForTest(): Set<String> =
        synchronized(lock) { pendingByType.keys.toSet() }

    private fun isReplayable(type: String): Boolean =
        type == "steps_updated" || type == "battery_updated"
}
