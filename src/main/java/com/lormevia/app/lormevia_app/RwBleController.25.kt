package com.lormevia.app.lormevia_app

import android.content.Context
import com.example.blesdk.bean.sync.BloodOxySyncBean
import com.example.blesdk.bean.sync.BloodPressSyncBean
import com.example.blesdk.bean.sync.BloodSugarSyncBean
import com.example.blesdk.bean.sync.HeartRateSyncBean
import com.example.blesdk.bean.sync.HrvSyncBean
import com.example.blesdk.bean.sync.PressureSyncBean
import com.example.blesdk.bean.sync.SleepSyncBean
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Receives ring SDK callbacks. Each synced metric is cached in memory, counted in the batch
 * statistics, and forwarded per record unless a bulk history sync is running.
 */
class RwBleController(
    private val context: Context
) : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {

    /**
     * One entry per night key. Repeated batches for a night merge into its segments instead of
     * adding entries.
     */
    private val rwSleepHistoryByNight = ConcurrentHashMap<Long, RwSleepNight>()
    /**
     * Each list is wrapped for synchronized access because the SDK callbacks append to it while
     * other code may read its size.
     */
    private val rwHeartRate = Collections.synchronizedList(ArrayList<RwScalarSample>())
    private val rwSpO2 = Collections.synchronizedList(ArrayList<RwScalarSample>())
    private val rwStress = Collections.synchronizedList(ArrayList<RwScalarSample>())
    private val rwHrv = Collections.synchronizedList(ArrayList<RwScalarSample>())
    private val rwBloodPressure = Collections.synchronizedList(ArrayList<RwBloodPressureSample>())
    private val rwSyncBatchStats = RwSyncBatchStats()
    private var currentDeviceId: String? = null
    /**
     * Written outside the sync callbacks and read inside them. Volatile makes a change visible to
     * the callback thread without locking.
     */
    @Volatile
    private var rwHistoryBulkSyncActive: Boolean = false

    override fun onSyncSleep(data: MutableList<SleepSyncBean>?) {
        val batchSize = data?.size ?: 0
        var sleepSegmentCount = 0
        data?.forEachIndexed { index, item ->
            val sdkTotalMinutes = item.totalSleepTime.toInt().coerceAtLeast(0)
            val asleepSec = resolveRwSleepStartSec(item)
            val awakeSec = resolveRwSleepEndSec(
                bean = item,
                startSec = asleepSec,
                itemMinutes = item.items?.sumOf { it.len.coerceAtLeast(0) } ?: 0
            )
            // If the wake time is not after the sleep start, it cannot bound the night, so the SDK
            // record time stands in as the record time.
            val recordedAtSec = if (awakeSec.compareTo(asleepSec) <= 0) {
                epochSec(item.time)
            } else {
                awakeSec
            }
            val itemMinutes = item.items?.sumOf { it.len.coerceAtLeast(0) } ?: 0
            emitDebugLog(
                "rw_sync_sleep_raw",
                mapOf(
                    "index" to index,
                    "batch" to batchSize,
                    "sdkTime" to epochSec(item.time),
                    "asleepTime" to epochSec(item.asleepTime),
                    "awakeTime" to epochSec(item.awakeTime),
                    "totalMinutes" to sdkTotalMinutes,
                    "itemMinutes" to itemMinutes,
                    "items" to (item.items?.joinToString(",", limit = 48, truncated = "...") { "${it.sleepType}:${it.len.coerceAtLeast(0)}" } ?: "")
                )
            )
            val segments = mutableListOf<Map<String, Any?>>()
            val parsedSegments = mutableListOf<RwSleepSeg>()
            // Stages are laid end to end from the sleep start, clipped at the wake time when it is known.
            var cursorStartSec = asleepSec
            item.items?.forEach { stage ->
                val stageMinutes = stage.len.coerceAtLeast(0)
                if (stageMinutes <= 0) return@forEach
                // Stage lengths are minutes. For example, stages of 30 and 90 from 23:00 give
                // 23:00–23:30 and 23:30–01:00. Clipping only applies when the wake time is after
                // the start.
                var cursorEndSec = cursorStartSec + stageMinutes * 60L
                if (awakeSec > asleepSec) {
                    cursorEndSec = minOf(cursorEndSec, awakeSec)
                }
                // After clipping, a stage that starts at or past the wake time has no length and
                // is dropped. The cursor does not advance, so every later stage is dropped too.
                if (cursorEndSec <= cursorStartSec) {
                    return@forEach
                }
                val stageName = sleepStageName(stage.sleepType)
                segments.add(
                    mapOf(
                        "stage" to stageName,
                        "startAt" to isoFromEpochSec(cursorStartSec),
                        "endAt" to isoFromEpochSec(cursorEndSec)
                    )
                )
                parsedSegments.add(
                    RwSleepSeg(
                        stage = stageName,
                        startSec = cursorStartSec,
                        endSec = cursorEndSec
                    )
                )
                cursorStartSec = cursorEndSec
            }
            // If no stage survived but the SDK reports sleep and a valid interval, the whole night
            // is stored as one "light" segment rather than lost.
            if (segments.isEmpty() && sdkTotalMinutes > 0 && awakeSec > asleepSec) {
                segments.add(
                    mapOf(
                        "stage" to "light",
                        "startAt" to isoFromEpochSec(asleepSec),
                        "endAt" to isoFromEpochSec(awakeSec)
                    )
                )
                parsedSegments.add(
                    RwSleepSeg(
                        stage = "light",
                        startSec = asleepSec,
                        endSec = awakeSec
                    )
                )
            }
            // The night key comes from recordedAtSec, the wake time or the SDK time, not from the
            // sleep start. A night from 23:00 to 07:00 is therefore filed under the day it ended,
            // and later batches for that night merge into the same entry.
            val nightKey = dayStartSecFromEpochSec(recordedAtSec)
            val existingNight = rwSleepHistoryByNight[nightKey]
            val mergedSegments = mergeRwSleepSegments(
                existing = existingNight?.segments.orEmpty(),
                incoming = parsedSegments
            )
            // Each segment is floored to whole minutes before summing, so a 90-second segment
            // counts as 1 and the total can fall short of sdkTotalMinutes.
            val mergedMinutes = mergedSegments.sumOf { (it.endSec - it.startSec) / 60L }.toInt()
            emitDebugLog(
                "rw_sync_sleep_merge",
                mapOf(
                    "nightOf" to nightKey,
                    "previousSegments" to (existingNight?.segments?.size ?: 0),
                    "incomingSegments" to parsedSegments.size,
                    "mergedSegments" to mergedSegments.size,
                    "mergedMinutes" to mergedMinutes,
                    "sdkTotalMinutes" to sdkTotalMinutes
                )
            )
            // An item with no usable segments leaves the stored night untouched. The summary below
            // still sends whatever was merged earlier for that key.
            if (parsedSegments.isNotEmpty()) {
                rwSleepHistoryByNight[nightKey] = RwSleepNight(
                    nightKey,
                    recordedAtSec,
                    mergedSegments,
                    if (sdkTotalMinutes > 0) 80 else 0
                )
            }
            // This counts sleep records, not segments, and it counts records that stored nothing.
            sleepSegmentCount += 1
            rwSyncBatchStats.sleep += 1
            // During a bulk history sync the per-record send is skipped. Caching and batch
            // statistics still run, so the data stays available once the sync ends.
            if (!rwHistoryBulkSyncActive) {
                sendHealthData(
                    "sleep_summary",
                    mapOf(
                        "recordedAtSec" to recordedAtSec,
                        "totalMinutes" to sdkTotalMinutes,
                        "segments" to mergedSegments.map { segment ->
                            mapOf(
                                "stage" to segment.stage,
                                "startAt" to isoFromEpochSec(segment.startSec),
                                "endAt" to isoFromEpochSec(segment.endSec)
                            )
                        },
                        "score" to if (sdkTotalMinutes > 0) 80 else 0,
                        "nightOf" to nightKey,
                        "sdkTime" to epochSec(item.time),
                        "asleepTime" to asleepSec,
                        "awakeTime" to awakeSec
                    )
                )
            }
        }
        emitHistoryMetricReady("sleep", 20, sleepSegmentCount)
        noteRwSyncCoreCallback("sleep")
    }

    override fun onSyncHr(data: MutableList<HeartRateSyncBean>?) {
        var cached = 0
        data?.forEach { item ->
            item.items?.forEach { point ->
                val recordedAtSec = epochSec(point.timeMills)
                val bpm = point.hr
                addScalarSample(rwHeartRate, RwScalarSample(recordedAtSec, bpm))
                // Every reading is cached and sent, including zero. Only positive readings count
                // toward the figure reported as ready.
                if (bpm > 0) cached += 1
                rwSyncBatchStats.heartRate += 1
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData(
                        "heart_rate",
                        mapOf(
                            "recordedAtSec" to recordedAtSec,
                            "bpm" to bpm
                        )
                    )
                }
            }
        }
        val batchItems = data?.sumOf { it.items?.size ?: 0 } ?: 0
        emitDebugLog(
            "rw_sync_hr_cached",
            mapOf(
                "batch" to batchItems,
                "cached" to cached,
                "total" to rwHeartRate.size
            )
        )
        emitHistoryMetricReady("heart_rate", 30, cached)
        noteRwSyncCoreCallback("heart_rate")
    }

    override fun onSyncBp(data: MutableList<BloodPressSyncBean>?) {
        var cached = 0
        data?.forEach { item ->
            item.items?.forEach { point ->
                if (point.timeMills <= 0L) return@forEach
                val recordedAtSec = epochSec(point.timeMills)
                val systolic = point.sp
                val diastolic = point.dp
                addBloodPressureSample(
                    RwBloodPressureSample(
                        recordedAtSec,
                        systolic,
                        diastolic
                    )
                )
                // A reading counts as ready only when both the systolic and diastolic values are
                // positive.
                if (systolic > 0 && diastolic > 0) cached += 1
                rwSyncBatchStats.bloodPressure += 1
                // The reminder runtime sees every blood pressure point, even during a bulk sync
                // and even when currentDeviceId is still null.
                NativeBloodPressureReminderRuntime.handleEvent(
                    context,
                    mapOf(
                        "type" to "blood_pressure",
                        "vendor" to "rw",
                        "source" to "rw_history",
                        "channel" to "history",
                        "id" to currentDeviceId,
                        "recordedAtSec" to recordedAtSec,
                        "systolic" to systolic,
                        "diastolic" to diastolic
                    )
                )
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData(
                        "blood_pressure",
                        mapOf(
                            "recordedAtSec" to recordedAtSec,
                            "channel" to "history",
                            "source" to "rw_history",
                            "systolic" to systolic,
                            "diastolic" to diastolic
                        )
                    )
                }
            }
        }
        // This counts every point the SDK delivered, including those skipped for a bad timestamp,
        // so it can exceed the stored total.
        val batchItems = data?.sumOf { it.items?.size ?: 0 } ?: 0
        emitDebugLog(
            "rw_sync_bp_cached",
            mapOf(
                "batch" to batchItems,
                "cached" to cached,
                "total" to rwBloodPressure.size
            )
        )
        emitHistoryMetricReady("blood_pressure", 40, cached)
        noteRwSyncCoreCallback("blood_pressure")
    }

    override fun onSyncBo(data: MutableList<BloodOxySyncBean>?) {
        var cached = 0
        data?.forEach { item ->
            item.items?.forEach { point ->
                val recordedAtSec = epochSec(point.timeMills)
                val percent = point.bloodOxy
                addScalarSample(rwSpO2, RwScalarSample(recordedAtSec, percent))
                // Zero percent readings are kept in the list but do not count as ready.
                if (percent > 0) cached += 1
                rwSyncBatchStats.spo2 += 1
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData(
                        "spo2",
                        mapOf(
                            "recordedAtSec" to recordedAtSec,
                            "percent" to percent
                        )
                    )
                }
            }
        }
        val batchItems = data?.sumOf { it.items?.size ?: 0 } ?: 0
        emitDebugLog(
            "rw_sync_spo2_cached",
            mapOf(
                "batch" to batchItems,
                "cached" to cached,
                "total" to rwSpO2.size
            )
        )
        emitHistoryMetricReady("spo2", 50, cached)
        noteRwSyncCoreCallback("spo2")
    }

    override fun onSyncHrv(data: MutableList<HrvSyncBean>?) {
        var cached = 0
        data?.forEach { item ->
            item.items?.forEach { point ->
                val recordedAtSec = epochSec(point.timeMills)
                val value = point.hrv
                addScalarSample(rwHrv, RwScalarSample(recordedAtSec, value))
                // Non-positive values are stored and sent but not counted as ready.
                if (value > 0) cached += 1
                rwSyncBatchStats.hrv += 1
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData(
                        "hrv",
                        mapOf(
                            "recordedAtSec" to recordedAtSec,
                            "value" to value
                        )
                    )
                }
            }
        }
        val batchItems = data?.sumOf { it.items?.size ?: 0 } ?: 0
        emitDebugLog(
            "rw_sync_hrv_cached",
            mapOf(
                "batch" to batchItems,
                "cached" to cached,
                "total" to rwHrv.size
            )
        )
        emitHistoryMetricReady("hrv", 60, cached)
        noteRwSyncCoreCallback("hrv")
    }

    override fun onSyncPressure(data: MutableList<PressureSyncBean>?) {
        var cached = 0
        data?.forEach { item ->
            item.items?.forEach { point ->
                val recordedAtSec = epochSec(point.timeMills)
                val score = point.pressure
                addScalarSample(rwStress, RwScalarSample(recordedAtSec, score))
                // Only positive scores count as ready. Zero scores are still cached and sent.
                if (score > 0) cached += 1
                rwSyncBatchStats.stress += 1
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData(
                        "emotion_stress",
                        mapOf(
                            "recordedAtSec" to recordedAtSec,
                            "score" to score
                        )
                    )
                }
            }
        }
        val batchItems = data?.sumOf { it.items?.size ?: 0 } ?: 0
        emitDebugLog(
            "rw_sync_stress_cached",
            mapOf(
                "batch" to batchItems,
                "cached" to cached,
                "total" to rwStress.size
            )
        )
        emitHistoryMetricReady("emotion_stress", 70, cached)
        noteRwSyncCoreCallback("emotion_stress")
    }

    /**
     * Blood sugar is never cached locally. It is only forwarded, and every point counts as ready
     * whatever its value.
     */
    override fun onSyncBloodSugar(data: MutableList<BloodSugarSyncBean>?) {
        var sdkCount = 0
        data?.forEach { item ->
            item.items?.forEach { point ->
                rwSyncBatchStats.bloodSugar += 1
                sdkCount += 1
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData(
                        "blood_sugar",
                        mapOf(
                            "recordedAtSec" to epochSec(point.timeMills),
                            "value" to point.sugar.toFloat()
                        )
                    )
                }
            }
        }
        emitHistoryMetricReady("blood_sugar", 80, sdkCount)
        noteRwSyncCoreCallback("blood_sugar")
    }
}
