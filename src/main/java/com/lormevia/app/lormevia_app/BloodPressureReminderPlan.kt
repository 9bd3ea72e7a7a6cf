/*
 * Bundles samples into one reminder whose id hashes the sorted sample keys, so sample order does
 * not matter.
 */
package com.lormevia.app.lormevia_app

data class BloodPressureReminderPlan(
    val samples: List<BloodPressureReminderSample>,
    val historical: Boolean,
) {
    val latest: BloodPressureReminderSample
        get() = samples.maxBy { it.measuredAtMs }

    val id: String
        get() = "bp-${bloodPressureReminderHash(samples.map { it.key }.sorted().joinToString("|"))}"
}
