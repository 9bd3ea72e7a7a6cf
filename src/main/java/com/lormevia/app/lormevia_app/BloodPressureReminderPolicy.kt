/*
 * Decides when abnormal blood pressure samples should produce a reminder plan. `ingest` queues
 * each new abnormal sample. It returns a live plan only when the sample is current, no sync is
 * running and the last live reminder was at least an hour ago. `flush` returns everything still
 * pending. The caller must call `acknowledge` after showing a plan: that is what marks its keys
 * delivered, removes them from pending and starts the hourly window.
 */
package com.lormevia.app.lormevia_app

class BloodPressureReminderPolicy(
    val delivered: MutableSet<String> = linkedSetOf(),
    val pending: MutableMap<String, BloodPressureReminderSample> = linkedMapOf(),
    var lastLiveAtMs: Long = 0
) {
    fun ingest(
        sample: BloodPressureReminderSample,
        now: Long,
        syncActive: Boolean
    ): BloodPressureReminderPlan? {
        if (!sample.abnormal || sample.key in delivered) return null
        if (sample.historical || syncActive) {
            pending[sample.key] = sample.copy(historical = true)
            return null
        }
        // At most one live reminder per hour.
        if (lastLiveAtMs > 0 && now - lastLiveAtMs < 3_600_000L) return null
        pending[sample.key] = sample
        val live = pending.values.filter {
            !it.historical && now - it.measuredAtMs <= BloodPressureReminderSample.LIVE_AGE_MS
        }
        return BloodPressureReminderPlan(live, historical = false)
    }

    fun flush(now: Long): BloodPressureReminderPlan? {
        val samples = pending.values.filterNot { it.key in delivered }
        if (samples.isEmpty()) return null
        return BloodPressureReminderPlan(
            samples,
            historical = samples.size > 1 || samples.any {
                it.historical || now - it.measuredAtMs > BloodPressureReminderSample.LIVE_AGE_MS
            }
        )
    }

    fun acknowledge(plan: BloodPressureReminderPlan, now: Long) {
        plan.samples.forEach {
            delivered += it.key
            pending.remove(it.key)
        }
        if (!plan.historical) lastLiveAtMs = now
    }
}
