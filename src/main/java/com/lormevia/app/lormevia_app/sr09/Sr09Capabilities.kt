/*
 * Records which health metrics a band supports, taken from a band-function flag array or from
 * defaults. supportedProjectMetrics lists the enabled metrics but never ecg or fatigue. toMap
 * exposes every flag, plus hrv, blood_sugar and emotion_stress, which are always false.
 */
package com.lormevia.app.lormevia_app.sr09

data class Sr09Capabilities(
  val heartRate: Boolean = true,
  val spo2: Boolean = true,
  val bloodPressure: Boolean = true,
  val temperature: Boolean = false,
  val sleep: Boolean = true,
  val steps: Boolean = true,
  val ecg: Boolean = false,
  val fatigue: Boolean = true,
  val rawFlags: List<Boolean> = emptyList(),
) {
  fun supportedProjectMetrics(): Set<String> = buildSet {
    if (heartRate) add("heart_rate")
    if (spo2) add("spo2")
    if (bloodPressure) add("blood_pressure")
    if (temperature) add("temperature")
    if (sleep) add("sleep")
    if (steps) add("steps")
  }

  fun toMap(): Map<String, Any> = mapOf(
    "heart_rate" to heartRate,
    "spo2" to spo2,
    "blood_pressure" to bloodPressure,
    "temperature" to temperature,
    "sleep" to sleep,
    "steps" to steps,
    "ecg" to ecg,
    "fatigue" to fatigue,
    "hrv" to false,
    "blood_sugar" to false,
    "emotion_stress" to false,
    "rawFlags" to rawFlags,
  )

  companion object {
    // A result other than 1, or null values, gives the defaults. Otherwise spo2 and bloodPressure
    // both read flag 6, while sleep, steps and fatigue keep their defaults.
    fun fromBandFunction(result: Int, values: BooleanArray?): Sr09Capabilities =
      if (result != 1 || values == null) {
        Sr09Capabilities()
      } else {
        Sr09Capabilities(
          heartRate = flag(values, 7, true),
          spo2 = flag(values, 6, true),
          bloodPressure = flag(values, 6, true),
          temperature = flag(values, 11, false),
          ecg = flag(values, 10, false),
          rawFlags = values.toList(),
        )
      }

    // Reads a one-based position; with a 7-flag array, positions 10 and 11 are missing, so their
    // fallback is returned.
    private fun flag(flags: BooleanArray, oneBasedIndex: Int, fallback: Boolean): Boolean =
      flags.getOrNull(oneBasedIndex - 1) ?: fallback
  }
}
