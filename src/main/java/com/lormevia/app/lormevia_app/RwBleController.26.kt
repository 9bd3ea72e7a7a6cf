package com.lormevia.app.lormevia_app

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.blesdk.DHBleSdk
import com.example.blesdk.bean.sync.BodyTempSyncBean
import com.example.blesdk.bean.sync.BreatheSyncBean
import com.example.blesdk.bean.sync.MuslimCountItemBean
import com.example.blesdk.bean.sync.MuslimCountSyncBean
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import com.example.blesdk.callback.data.FirmwareCallback
import java.time.Instant
import java.time.ZoneId
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {

    internal val mainHandler = Handler(Looper.getMainLooper())
    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    private var currentDeviceId: String? = null

    private val firmwareRequestLock = Any()

    @Volatile
    private var firmwareRequestInFlight = false
    @Volatile
    private var lastFirmwareRequestAtMs = 0L
    @Volatile
    private var firmwareRequestToken = 0
    @Volatile
    private var rwHistoryBulkSyncActive = false
    @Volatile
    private var activeFirmwareCallback: FirmwareCallback? = null

    /**
     * Sample lists are synchronized wrappers, and callers iterating them must hold the list's
     * lock.
     */
    private val rwHeartRate = Collections.synchronizedList(ArrayList<RwScalarSample>())
    private val rwSpO2 = Collections.synchronizedList(ArrayList<RwScalarSample>())
    private val rwStress = Collections.synchronizedList(ArrayList<RwScalarSample>())
    private val rwHrv = Collections.synchronizedList(ArrayList<RwScalarSample>())
    private val rwBloodPressure = Collections.synchronizedList(ArrayList<RwBloodPressureSample>())
    private val rwSleepHistoryByNight = ConcurrentHashMap<Long, RwSleepNight>()
    private val rwDailySteps = ConcurrentHashMap<Long, Int>()
    private val rwSyncBatchStats = RwSyncBatchStats()
    private val firmwareDiagnostics = FirmwareDiagnosticsTracker()

    override fun onSyncTemp(temps: List<BodyTempSyncBean>?) {
        // This counts items only for the log. Temperature data is neither stored nor sent.
        val batchItems = temps?.sumOf { it.items?.size ?: 0 } ?: 0
        emitDebugLog(
            "rw_sync_temp_ignored_unsupported",
            mapOf(
                "batch" to batchItems,
                "reason" to "sy02_temperature_not_supported"
            )
        )
        noteRwSyncCoreCallback("temperature")
    }

    override fun onSyncMuslimCount(data: List<MuslimCountSyncBean>?) {
        var batch = 0
        data?.forEach { b ->
            b.items?.forEach { it: MuslimCountItemBean ->
                batch++
                rwSyncBatchStats.muslimCount++
                if (!rwHistoryBulkSyncActive) {
                    sendHealthData("muslim_count", mapOf(
                        "recordedAtSec" to epochSec(it.timeMills),
                        "count" to it.count
                    ))
                }
            }
            // Besides each item, the bean's own total is emitted and counted as one more record.
            // For example, a bean with 3 items adds 4 to the batch.
            batch++
            rwSyncBatchStats.muslimCount++
            if (!rwHistoryBulkSyncActive) {
                sendHealthData("muslim_count", mapOf(
                    "recordedAtSec" to epochSec(b.time),
                    "count" to b.totalCount
                ))
            }
        }
        emitHistoryMetricReady("muslim_count", 85, batch)
        noteRwSyncCoreCallback("muslim_count")
    }

    override fun onSyncBreath(breaths: List<BreatheSyncBean>?) {
        val batch = breaths?.size ?: 0
        emitHistoryMetricReady("breath", 90, batch)
        noteRwSyncCoreCallback("breath")
    }

    private fun rwSleepNightToMap(night: RwSleepNight): Map<String, Any> {
        // Segments are sorted by start time and carry both epoch seconds and ISO strings.
        val segs = night.segments.sortedBy { it.startSec }.map { s ->
            mapOf(
                "stage" to s.stage,
                "start" to s.startSec,
                "end" to s.endSec,
                "startAt" to isoFromEpochSec(s.startSec),
                "endAt" to isoFromEpochSec(s.endSec)
            )
        }
        return mapOf(
            "nightOf" to night.nightSec,
            "recordedAtSec" to night.recordedAtSec,
            "score" to night.score,
            "segments" to segs
        )
    }

    fun getLastNightSleep(): Map<String, Any> {
        // This is the newest stored night, whatever its date. With no nights, a zero placeholder
        // map without recordedAtSec is returned.
        val night = rwSleepHistoryByNight.values.maxByOrNull { it.nightSec }
        if (night != null) return rwSleepNightToMap(night)
        return mapOf("nightOf" to 0, "segments" to emptyList<Any>(), "score" to 0)
    }

    fun getSleepHistory(daysBack: Int): List<Map<String, Any>> {
        val cutoffDay = dayStartSecFromEpochSec(System.currentTimeMillis() / 1000L) -
            daysBack.coerceAtLeast(1) * 86400L
        return rwSleepHistoryByNight.values
            .filter { it.nightSec >= cutoffDay }
            .sortedBy { it.nightSec }
            .map { rwSleepNightToMap(it) }
    }

    fun getTodaySummary(): Map<String, Any> {
        val nowSec = System.currentTimeMillis() / 1000L
        val dayStart = dayStartSecFromEpochSec(nowSec)
        val zone = ZoneId.systemDefault()
        // The next local midnight comes from the calendar, not dayStart + 86400, so 23 h and 25 h
        // DST days are bounded correctly.
        val nextDayStart = Instant.ofEpochSecond(dayStart)
            .atZone(zone)
            .toLocalDate()
            .plusDays(1)
            .atStartOfDay(zone)
            .toEpochSecond()
        val dailySteps = rwDailySteps[dayStart]
        val steps = when {
            dailySteps != null -> dailySteps
            else -> 0
        }
        val latestHr = latestScalarForLocalDay(rwHeartRate, dayStart, nextDayStart)?.toInt() ?: 0
        val latestSpO2 = latestScalarForLocalDay(rwSpO2, dayStart, nextDayStart)?.toInt() ?: 0
        val latestBp = latestBloodPressureForLocalDay(dayStart, nextDayStart)
        val latestStress = latestScalarForLocalDay(rwStress, dayStart, nextDayStart)?.toInt() ?: 0
        val latestHrv = latestScalarForLocalDay(rwHrv, dayStart, nextDayStart)?.toInt() ?: 0
        return mapOf(
            "steps" to steps,
            "stepsSessionSinceConnect" to 0,
            "stepsCurrentHour" to 0,
            "latestHeartRateBpm" to latestHr,
            "latestHeartRateStdBpm" to latestHr,
            "latestSpO2" to latestSpO2,
            "latestBodyTempCelsius" to 0.0,
            "latestSystolic" to (latestBp?.systolic ?: 0),
            "latestDiastolic" to (latestBp?.diastolic ?: 0),
            "latestStressScore" to latestStress,
            "latestHrv" to latestHrv,
            "spo2NightDipMinutes" to 0,
            "sedentaryMaxContinuousMinutes" to 0,
            "standMinutes" to 0
        )
    }

    fun getHeartRateSeries(hoursBack: Int): List<Map<String, Any>> =
        scalarSeries(rwHeartRate, hoursBack, "bpm")

    fun getSpO2Series(hoursBack: Int): List<Map<String, Any>> =
        scalarSeries(rwSpO2, hoursBack, "percent")

    fun getBloodPressureSeries(hoursBack: Int): List<Map<String, Any>> {
        val cutoff = cutoffSecForHours(hoursBack)
        // Iterating a synchronized list needs its lock held by hand, or a concurrent add can throw
        // during filter.
        return synchronized(rwBloodPressure) {
            rwBloodPressure
                .filter { it.tsSec >= cutoff && it.systolic > 0 && it.diastolic > 0 }
                .sortedBy { it.tsSec }
                .map { mapOf("ts" to it.tsSec, "systolic" to it.systolic, "diastolic" to it.diastolic) }
        }
    }

    fun getTemperatureSeries(hoursBack: Int): List<Map<String, Any>> = emptyList()

    fun getEmotionStressSeries(hoursBack: Int): List<Map<String, Any>> =
        scalarSeries(rwStress, hoursBack, "score")

    fun getHrvSeries(hoursBack: Int): List<Map<String, Any>> =
        scalarSeries(rwHrv, hoursBack, "value")

    fun getStepsHistory(daysBack: Int): List<Map<String, Any>> {
        val cutoffDay = cutoffDaySecForDays(daysBack)
        return rwDailySteps.entries
            .filter { it.key >= cutoffDay && it.value >= 0 }
            .sortedBy { it.key }
            .map { mapOf("day" to it.key, "steps" to it.value) }
    }

    fun getFirmwareVersion(): Map<String, Any?> {
        val version = Ref.ObjectRef<String>().apply { element = "-" }
        val rawVersion = Ref.ObjectRef<Map<String, Any?>>().apply { element = emptyMap() }
        val errorCode = Ref.ObjectRef<Any?>()
        val latch = CountDownLatch(1)
        val callback = RwFirmwareVersionCallback(rawVersion, this, version, latch, errorCode)

        try {
            DHBleSdk.subscribeData(callback)
            DHBleSdk.getFirmwareVersionJL()
            // This blocks the calling thread for up to 2.5 s. The await result is ignored, so a
            // timeout returns the defaults: "-", an empty raw map and a null error code.
            latch.await(2500, TimeUnit.MILLISECONDS)
        } finally {
            // The callback is disposed even if the request throws. runCatching keeps a dispose
            // failure from hiding the original exception.
            runCatching { DHBleSdk.dispose(callback) }
        }

        devices.values.firstOrNull { it.connected }?.let { state ->
            applyFirmwareSnapshot(state, version.element, "sync_get")
        }

        return mapOf(
            "firmwareVersion" to (devices.values.firstOrNull { it.connected }?.firmwareVersion ?: version.element),
            "rawFirmwareVersion" to rawVersion.element,
            "errorCode" to errorCode.element
        )
    }

    private fun requestFirmwareVersionAsync(attempt: Int = 1) {
        val requestedAt = System.currentTimeMillis()
        // The id comes from the connected device, then from currentDeviceId, and is empty if
        // neither is known.
        val deviceId = connectedState()?.id ?: currentDeviceId.orEmpty()
        val requestToken = Ref.IntRef()
        // Only one firmware request runs at a time; overlapping calls are dropped.
        synchronized(firmwareRequestLock) {
            if (firmwareRequestInFlight) {
                emitDebugLog(
                    "rw_firmware_request_coalesced",
                    mapOf(
                        "token" to firmwareRequestToken,
                        "ageMs" to requestedAt - lastFirmwareRequestAtMs
                    )
                )
                return
            }
            // The in-flight flag and token are set under the lock, so only one caller between two
            // finishes passes the check. Later callers return after logging.
            firmwareRequestInFlight = true
            firmwareRequestToken += 1
            requestToken.element = firmwareRequestToken
            lastFirmwareRequestAtMs = requestedAt
        }
        firmwareDiagnostics.markRequest(deviceId, "rw_sdk_async", attempt)
        val completed = AtomicBoolean(false)
        val callbackRef = Ref.ObjectRef<FirmwareCallback?>()
        try {
            callbackRef.element = RwFirmwareRequestCallback(completed, this, requestToken, callbackRef, attempt, deviceId)
            synchronized(firmwareRequestLock) {
                // Only the current request becomes the active callback. If a newer token has been
                // issued since this one was taken, the older callback is never stored here.
                if (requestToken.element == firmwareRequestToken) {
                    activeFirmwareCallback = callbackRef.element
                }
            }
            emitDebugLog("rw_firmware_request_start", mapOf("token" to requestToken.element, "attempt" to attempt, "id" to deviceId))
            DHBleSdk.subscribeData(callbackRef.element!!)
            DHBleSdk.getFirmwareVersionJL()
            // This is the 3 s timeout on the main looper. It calls finish only when no reply has
            // set completed first, so one request never finishes twice through this path.
            mainHandler.postDelayed({
                if (!completed.get()) {
                    requestFirmwareVersionAsyncFinish(completed, callbackRef, this, requestToken, attempt, deviceId, "timeout")
                }
            }, 3000)
        } catch (e: Exception) {
            Log.e("RwBleController", "requestFirmwareVersionAsync failed", e)
            // A failure while subscribing or sending ends the request through the same finish path
            // as a timeout, tagged "exception".
            requestFirmwareVersionAsyncFinish(completed, callbackRef, this, requestToken, attempt, deviceId, "exception")
        }
    }

}
