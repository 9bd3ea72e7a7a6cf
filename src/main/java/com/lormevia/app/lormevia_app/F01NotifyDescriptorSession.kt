/*
 * Tracks at most one in-flight descriptor write and resolves its callback through
 * F01NotifySubscriptionPolicy. tryBegin claims the single slot and stamps it with the current
 * generation. complete asks the policy for an action and frees the slot only on ACCEPT while a
 * write is pending. reset bumps the generation and drops any pending attempt, and each method
 * locks the instance.
 */
package com.lormevia.app.lormevia_app

/**
 * Adapts [F01NotifySubscriptionPolicy.descriptorCallbackAction] to descriptor writes.
 * Instances keep one pending attempt under one monitor.
 */
class F01NotifyDescriptorSession {
    data class Attempt(
        val generation: Long,
        val channel: F01NotifySubscriptionPolicy.Channel,
        val startedAtMs: Long,
    )

    data class Completion(
        val action: F01NotifySubscriptionPolicy.CallbackAction,
        val channel: F01NotifySubscriptionPolicy.Channel? = null,
        val elapsedMs: Long = 0L,
    )

    /**
     * Bumped only by reset; every Attempt records the value current when it began, which isPending
     * also compares.
     */
    private var generation: Long = 0L
    private var pending: Attempt? = null

    @Synchronized
    fun reset(): Long {
        generation++
        pending = null
        return generation
    }

    @Synchronized
    fun generation(): Long = generation

    @Synchronized
    fun pendingChannel(): F01NotifySubscriptionPolicy.Channel? = pending?.channel

    @Synchronized
    fun hasPendingWrite(): Boolean = pending != null

    @Synchronized
    fun tryBegin(
        channel: F01NotifySubscriptionPolicy.Channel,
        startedAtMs: Long,
    ): Attempt? {
        // A second begin while a write is outstanding is refused with null rather than replacing
        // the first.
        if (pending != null) return null
        val attempt = Attempt(generation, channel, startedAtMs)
        pending = attempt
        return attempt
    }

    @Synchronized
    fun cancel(attempt: Attempt): Boolean {
        // Data-class equality is used, so any Attempt with equal fields counts as the pending one.
        if (pending != attempt) return false
        pending = null
        return true
    }

    @Synchronized
    fun isPending(attempt: Attempt): Boolean = pending == attempt && generation == attempt.generation

    @Synchronized
    fun complete(
        isCccDescriptor: Boolean,
        callbackChannel: F01NotifySubscriptionPolicy.Channel?,
        completedAtMs: Long,
    ): Completion {
        val current = pending
        val action = F01NotifySubscriptionPolicy.descriptorCallbackAction(
            isCccDescriptor,
            current?.channel,
            callbackChannel,
        )
        // Rejected callbacks, or ones arriving with no pending write, leave the slot unchanged, so
        // a matching callback can still complete it later.
        if (action != F01NotifySubscriptionPolicy.CallbackAction.ACCEPT || current == null) {
            return Completion(action)
        }
        pending = null
        return Completion(
            action = action,
            channel = current.channel,
            elapsedMs = (completedAtMs - current.startedAtMs).coerceAtLeast(0L),
        )
    }
}
