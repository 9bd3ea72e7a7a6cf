/*
 * Keeps at most one pending timeout per trimmed, lowercased metric and schedules it through the
 * injected scheduler. arm replaces any earlier timeout for that metric, and clear and clearAll
 * cancel pending ones.
 */
package com.lormevia.app.lormevia_app

/**
 * 按测量项安排 stop 等待超时回调。同一测量项重新 arm 时会取消旧任务，
 * 并用递增的代次保证只有最新一次等待能触发回调。
 */
class F01RealtimeStopAwaiter(
    private val scheduler: F01RealtimeStopAwaitScheduler,
) {
    private data class Entry(
        val generation: Long,
        val task: Runnable,
    )

    private var nextGeneration: Long = 0L
    private val entries = mutableMapOf<String, Entry>()

    fun arm(metric: String, delayMs: Long, onTimeout: () -> Unit) {
        val key = metric.trim().lowercase()
        if (key.isBlank()) return
        clear(key)
        val generation = ++nextGeneration
        val task = Runnable {
            val currentEntry = entries[key]
            // The generation check stops a task that a newer arm replaced from firing if it was
            // not cancelled in time. For example, arming twice gives generations 1 and 2, and only
            // task 2 calls onTimeout.
            if (currentEntry?.generation == generation) {
                entries.remove(key)
                onTimeout()
            }
        }
        entries[key] = Entry(generation, task)
        // Negative delays are posted as 0.
        scheduler.postDelayed(task, delayMs.coerceAtLeast(0L))
    }

    fun clear(metric: String) {
        val key = metric.trim().lowercase()
        entries.remove(key)?.let { entry -> scheduler.removeCallbacks(entry.task) }
    }

    fun clearAll() {
        entries.values.forEach { entry -> scheduler.removeCallbacks(entry.task) }
        entries.clear()
    }

    fun isAwaiting(metric: String): Boolean = entries.containsKey(metric.trim().lowercase())
}
