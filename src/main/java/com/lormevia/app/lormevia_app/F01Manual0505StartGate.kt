/*
 * Holds at most one pending manual 0505 request and hands out `Request` values tagged with a
 * generation that act as tickets. `begin` joins the held request when the connection session
 * matches and the device id matches ignoring case; otherwise it replaces the held request with a
 * new one under a fresh generation. `advance`, `consume` and `cancel` act only when the caller's
 * ticket carries the current generation, so a ticket from a replaced or cleared request has no
 * effect.
 */
package com.lormevia.app.lormevia_app

/**
 * Guards one manual 0505 request per connection session and device.
 */
internal class F01Manual0505StartGate {
    enum class Phase {
        WAITING_0502,
        WAITING_QUEUE_IDLE,
    }

    data class Request(
        val generation: Long,
        val connectionSession: Long,
        val deviceId: String,
        val phase: Phase,
    )

    sealed class BeginResult {
        data class Joined(val request: Request) : BeginResult()
        data class Started(val request: Request) : BeginResult()
    }

    /**
     * Volatile so `snapshot` and `isPending` can read it without the monitor.
     */
    @Volatile
    private var current: Request? = null

    private var generation = 0L

    fun snapshot(): Request? = current

    /** True while a manual 0505 request is held. */
    val isPending: Boolean
        get() = current != null

    @Synchronized
    fun begin(
        connectionSession: Long,
        deviceId: String,
        phase: Phase,
    ): BeginResult {
        require(connectionSession > 0L) { "manual 0505 requires a positive connection session" }
        require(deviceId.isNotBlank()) { "manual 0505 requires a device id" }
        // A held request for another session or device is overwritten, and its holder's later
        // calls then fail `matchesLocked`.
        current?.takeIf {
            it.connectionSession == connectionSession &&
                it.deviceId.equals(deviceId, ignoreCase = true)
        }?.let { return BeginResult.Joined(it) }
        generation += 1
        val request = Request(generation, connectionSession, deviceId, phase)
        current = request
        return BeginResult.Started(request)
    }

    @Synchronized
    fun advance(request: Request, phase: Phase): Request? {
        if (!matchesLocked(request)) return null
        // `copy` keeps the generation, so the caller's old ticket still matches after the phase
        // changes.
        current = request.copy(phase = phase)
        return current
    }

    @Synchronized
    fun consume(request: Request): Boolean {
        if (!matchesLocked(request)) return false
        current = null
        return true
    }

    @Synchronized
    fun cancel(request: Request): Boolean = consume(request)

    @Synchronized
    fun cancelCurrent(): Request? {
        val request = current
        current = null
        generation += 1
        return request
    }

    @Synchronized
    fun matches(request: Request): Boolean = matchesLocked(request)

    private fun matchesLocked(request: Request): Boolean =
        current?.generation == request.generation
}
