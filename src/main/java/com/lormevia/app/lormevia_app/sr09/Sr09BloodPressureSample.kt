package com.lormevia.app.lormevia_app.sr09

/**
 * Systolic and diastolic are not range-checked here.
 */
data class Sr09BloodPressureSample(
  val timestampSec: Long,
  val systolic: Int,
  val diastolic: Int,
)
