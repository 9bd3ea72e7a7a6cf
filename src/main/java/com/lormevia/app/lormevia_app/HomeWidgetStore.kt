/*
 * Persists one home-widget snapshot as a single JSON string in SharedPreferences and rebuilds it
 * from there or from a loosely typed map. saveSnapshot flattens every field, and the metric rows
 * become a nested array. loadSnapshot and snapshotFromMap read the same key names back. Both fill
 * the same defaults for keys that are missing or hold the wrong type, so a sparse source still
 * yields a complete HomeWidgetSnapshotData. The two readers share no state; only saveSnapshot and
 * loadSnapshot touch the preferences file.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object HomeWidgetStore {
    /**
     * Public so other code can open the same preferences file; the whole snapshot lives under the
     * one KEY_JSON entry.
     */
    const val PREFS_NAME = "lormevia_home_widget"
    private const val KEY_JSON = "snapshot_json"

    /**
     * Each save replaces the whole stored JSON, so fields not written here are lost on the next
     * load. apply() updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    fun saveSnapshot(context: Context, snapshot: HomeWidgetSnapshotData) {
        val json = JSONObject().apply {
            put("localeTag", snapshot.localeTag)
            put("deviceName", snapshot.deviceName)
            put("statusTitle", snapshot.statusTitle)
            put("statusDetail", snapshot.statusDetail)
            put("connected", snapshot.connected)
            put("showConnectedDeviceImage", snapshot.showConnectedDeviceImage)
            // The key is written only when a battery level is known, so loadSnapshot's has/isNull
            // check turns its absence back into null rather than 0.
            snapshot.batteryPercent?.let { put("batteryPercent", it) }
            put("batteryCharging", snapshot.batteryCharging)
            put("showBattery", snapshot.showBattery)
            put("updatedAtMs", snapshot.updatedAtMs)
            put("heroMetricKey", snapshot.heroMetricKey)
            put("heroLabel", snapshot.heroLabel)
            put("heroValue", snapshot.heroValue)
            put("heroHint", snapshot.heroHint)
            put("chartState", snapshot.chartState)
            // Metric rows keep their list order as a JSON array of {key, label, value} objects,
            // which loadSnapshot reads back index by index.
            put(
                "metrics",
                JSONArray().apply {
                    snapshot.metrics.forEach { metric ->
                        put(
                            JSONObject().apply {
                                put("key", metric.key)
                                put("label", metric.label)
                                put("value", metric.value)
                            },
                        )
                    }
                },
            )
            put("steps", snapshot.steps)
            put("stepsGoal", snapshot.stepsGoal)
            put("stepsCalories", snapshot.stepsCalories)
            put("stepsDistanceKm", snapshot.stepsDistanceKm)
            put("stepsProgress", snapshot.stepsProgress)
            put("stepsStatusHint", snapshot.stepsStatusHint)
            put("sleepHours", snapshot.sleepHours)
            put("sleepScore", snapshot.sleepScore)
            put("sleepDeepText", snapshot.sleepDeepText)
            put("sleepLightText", snapshot.sleepLightText)
            put("sleepQualityText", snapshot.sleepQualityText)
            put("sleepStatusHint", snapshot.sleepStatusHint)
            put("heartRateBpm", snapshot.heartRateBpm)
            put("spo2Percent", snapshot.spo2Percent)
            put("stressScore", snapshot.stressScore)
        }
        // Nothing is returned, so the caller gets no report of a failed write.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JSON, json.toString())
            .apply()
    }

    /**
     * Returns null when nothing was saved, when the stored text is blank, or when parsing throws;
     * runCatching turns a corrupt string into null instead of an exception.
     */
    fun loadSnapshot(context: Context): HomeWidgetSnapshotData? {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_JSON, null)
            ?.trim()
            .orEmpty()
        if (raw.isEmpty()) return null
        return runCatching {
            val root = JSONObject(raw)
            val metricRows = mutableListOf<HomeWidgetMetricRow>()
            root.optJSONArray("metrics")?.let { array ->
                for (index in 0 until array.length()) {
                    // An array slot that is not an object is skipped, so one bad row does not drop
                    // the other metrics.
                    val item = array.optJSONObject(index) ?: continue
                    metricRows +=
                        HomeWidgetMetricRow(
                            key = item.optString("key"),
                            label = item.optString("label"),
                            value = item.optString("value"),
                        )
                }
            }
            HomeWidgetSnapshotData(
                localeTag = root.optString("localeTag", "zh"),
                deviceName = root.optString("deviceName"),
                statusTitle = root.optString("statusTitle"),
                statusDetail = root.optString("statusDetail").trim().ifEmpty { null },
                connected = root.optBoolean("connected"),
                showConnectedDeviceImage = root.optBoolean("showConnectedDeviceImage", true),
                batteryPercent = if (root.has("batteryPercent") && !root.isNull("batteryPercent")) {
                    root.optInt("batteryPercent")
                } else {
                    null
                },
                batteryCharging = root.optBoolean("batteryCharging"),
                showBattery = root.optBoolean("showBattery", true),
                updatedAtMs = root.optLong("updatedAtMs"),
                heroMetricKey = root.optString("heroMetricKey"),
                heroLabel = root.optString("heroLabel"),
                heroValue = root.optString("heroValue"),
                heroHint = root.optString("heroHint"),
                chartState = root.optString("chartState"),
                metrics = metricRows,
                steps = root.optInt("steps", 0),
                stepsGoal = root.optInt("stepsGoal", 10000),
                stepsCalories = root.optString("stepsCalories", "--"),
                stepsDistanceKm = root.optString("stepsDistanceKm", "--"),
                stepsProgress = root.optInt("stepsProgress", 0),
                stepsStatusHint = root.optString("stepsStatusHint", ""),
                sleepHours = root.optDouble("sleepHours", 0.0),
                sleepScore = root.optInt("sleepScore", 0),
                sleepDeepText = root.optString("sleepDeepText", "--"),
                sleepLightText = root.optString("sleepLightText", "--"),
                sleepQualityText = root.optString("sleepQualityText", ""),
                sleepStatusHint = root.optString("sleepStatusHint", ""),
                heartRateBpm = root.optInt("heartRateBpm", 0),
                spo2Percent = root.optInt("spo2Percent", 0),
                stressScore = root.optInt("stressScore", 0),
            )
        }.getOrNull()
    }

    /**
     * Builds a snapshot from an untyped map and never throws on wrong types. A value of the wrong
     * type falls back to the same default that loadSnapshot uses. Strings come from toString(), so
     * a numeric label such as 5 becomes "5".
     */
    fun snapshotFromMap(map: Map<*, *>): HomeWidgetSnapshotData {
        val metrics = mutableListOf<HomeWidgetMetricRow>()
        (map["metrics"] as? List<*>)?.forEach { item ->
            val entry = item as? Map<*, *> ?: return@forEach
            metrics +=
                HomeWidgetMetricRow(
                    key = entry["key"]?.toString().orEmpty(),
                    label = entry["label"]?.toString().orEmpty(),
                    value = entry["value"]?.toString().orEmpty(),
                )
        }
        // Whole and fractional numbers are both accepted; a Double is truncated, so 87.9 becomes
        // 87. A String such as "87" is not parsed and gives null.
        val batteryPercent =
            when (val raw = map["batteryPercent"]) {
                is Int -> raw
                is Long -> raw.toInt()
                is Double -> raw.toInt()
                else -> null
            }
        return HomeWidgetSnapshotData(
            localeTag = map["localeTag"]?.toString() ?: "zh",
            deviceName = map["deviceName"]?.toString().orEmpty(),
            statusTitle = map["statusTitle"]?.toString().orEmpty(),
            statusDetail = (map["statusDetail"] as? String)?.trim()?.ifEmpty { null },
            connected = map["connected"] == true,
            showConnectedDeviceImage = map["showConnectedDeviceImage"] != false,
            batteryPercent = batteryPercent,
            batteryCharging = map["batteryCharging"] == true,
            showBattery = map["showBattery"] != false,
            updatedAtMs = (map["updatedAtMs"] as? Number)?.toLong() ?: 0L,
            heroMetricKey = map["heroMetricKey"]?.toString().orEmpty(),
            heroLabel = map["heroLabel"]?.toString().orEmpty(),
            heroValue = map["heroValue"]?.toString().orEmpty(),
            heroHint = map["heroHint"]?.toString().orEmpty(),
            chartState = map["chartState"]?.toString().orEmpty(),
            metrics = metrics,
            steps = (map["steps"] as? Number)?.toInt() ?: 0,
            stepsGoal = (map["stepsGoal"] as? Number)?.toInt() ?: 10000,
            stepsCalories = map["stepsCalories"]?.toString() ?: "--",
            stepsDistanceKm = map["stepsDistanceKm"]?.toString() ?: "--",
            stepsProgress = (map["stepsProgress"] as? Number)?.toInt() ?: 0,
            stepsStatusHint = map["stepsStatusHint"]?.toString().orEmpty(),
            sleepHours = (map["sleepHours"] as? Number)?.toDouble() ?: 0.0,
            sleepScore = (map["sleepScore"] as? Number)?.toInt() ?: 0,
            sleepDeepText = map["sleepDeepText"]?.toString() ?: "--",
            sleepLightText = map["sleepLightText"]?.toString() ?: "--",
            sleepQualityText = map["sleepQualityText"]?.toString().orEmpty(),
            sleepStatusHint = map["sleepStatusHint"]?.toString().orEmpty(),
            heartRateBpm = (map["heartRateBpm"] as? Number)?.toInt() ?: 0,
            spo2Percent = (map["spo2Percent"] as? Number)?.toInt() ?: 0,
            stressScore = (map["stressScore"] as? Number)?.toInt() ?: 0,
        )
    }
}
