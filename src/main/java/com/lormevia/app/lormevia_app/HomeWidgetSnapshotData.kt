/*
 * Holds one snapshot of the values a home widget shows in read-only fields: device and connection
 * status, battery, a highlighted metric, chart state, metric rows, and step, sleep and vital
 * figures.
 */
package com.lormevia.app.lormevia_app

/**
 * Being a data class, it gets value equality and copy(). Every field after metrics has a default,
 * so callers may omit them, leaving zero counts, a 10000-step goal and "--" text placeholders.
 */
data class HomeWidgetSnapshotData(
  val localeTag: String,
  val deviceName: String,
  val statusTitle: String,
  val statusDetail: String?,
  val connected: Boolean,
  val showConnectedDeviceImage: Boolean,
  val batteryPercent: Int?,
  val batteryCharging: Boolean,
  val showBattery: Boolean,
  val updatedAtMs: Long,
  val heroMetricKey: String,
  val heroLabel: String,
  val heroValue: String,
  val heroHint: String,
  val chartState: String,
  val metrics: List<HomeWidgetMetricRow>,
  val steps: Int = 0,
  val stepsGoal: Int = 10000,
  val stepsCalories: String = "--",
  val stepsDistanceKm: String = "--",
  val stepsProgress: Int = 0,
  val stepsStatusHint: String = "",
  val sleepHours: Double = 0.0,
  val sleepScore: Int = 0,
  val sleepDeepText: String = "--",
  val sleepLightText: String = "--",
  val sleepQualityText: String = "",
  val sleepStatusHint: String = "",
  val heartRateBpm: Int = 0,
  val spo2Percent: Int = 0,
  val stressScore: Int = 0,
)
