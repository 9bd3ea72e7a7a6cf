/*
 * Abstracts posting and cancelling delayed tasks for the stop awaiter.
 */
package com.lormevia.app.lormevia_app

interface F01RealtimeStopAwaitScheduler {
    fun postDelayed(task: Runnable, delayMs: Long)
    fun removeCallbacks(task: Runnable)
}
