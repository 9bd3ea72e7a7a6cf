/*
 * Holds a pressure offset taken from one reference reading and the matching raw device reading,
 * and shifts raw samples by that offset.
 */
package com.lormevia.app.lormevia_app

data class BloodPressureReminderCalibration(
    val referenceSys: Int,
    val referenceDia: Int,
    val rawSys: Int,
    val rawDia: Int,
    val deltaSys: Int,
    val deltaDia: Int,
) {
    /**
     * The deltas must equal reference minus raw, otherwise the calibration is ignored.
     */
    val valid: Boolean
        get() = referenceSys in 80..220 &&
            referenceDia in 40..140 &&
            referenceSys > referenceDia &&
            rawSys in 70..260 &&
            rawDia in 40..160 &&
            rawSys > rawDia &&
            deltaSys == referenceSys - rawSys &&
            deltaDia == referenceDia - rawDia

    fun apply(sample: BloodPressureReminderSample): BloodPressureReminderSample {
        if (!valid) return sample
        var systolic = (sample.rawSystolic + deltaSys).coerceIn(70, 260)
        var diastolic = (sample.rawDiastolic + deltaDia).coerceIn(40, 160)
        // For example, raw 100/98 with zero deltas leaves a 2 mmHg gap, so systolic is raised to
        // 103.
        if (systolic - diastolic < 5) {
            systolic = (diastolic + 5).coerceIn(70, 260)
            if (systolic - diastolic < 5) diastolic = (systolic - 5).coerceIn(40, 160)
        }
        return sample.copy(systolic = systolic, diastolic = diastolic)
    }
}
