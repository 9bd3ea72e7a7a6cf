package com.lormevia.app.lormevia_app

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.blesdk.DHBleSdk
import com.example.blesdk.bean.function.DrinkReminderBean
import com.example.blesdk.bean.function.SupportMenuBean
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Bridges the SDK's connect, health-sync and scan callbacks. It also owns the per-metric interval
 * cache and the realtime measurement sessions.
 */
class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
  private val mainHandler: Handler = Handler(Looper.getMainLooper())
  /**
   * These sets are written from SDK callbacks and from the main-thread timeout, so they use a
   * concurrent backing map.
   */
  private val activeRealtimeMeasurements: MutableSet<String> =
    Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
  private val realtimeFirstSampleSeen: MutableSet<String> =
    Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
  private var currentDeviceId: String? = null
  private var currentDevice: BleDevice? = null
  @Volatile private var connectInFlight = false
  private var supportMenu: SupportMenuBean? = null
  @Volatile private var postConnectReady = false
  @Volatile private var postConnectBatterySeen = false
  @Volatile private var postConnectFirmwareSeen = false
  @Volatile private var postConnectFunctionMenuSeen = false

  private fun buildBatteryReturn(
    current: RwDeviceState?,
    rawBattery: Int? = null,
    rawPowerStatus: Int? = null,
    charging: Boolean = false,
    errorCode: Int? = null,
    source: String = "none",
  ): Map<String, Any?> {
    // The stored device state wins. A raw reading is used only if it lies within 0..100, so a raw
    // 150 gives a null percent.
    val percent = current?.batteryPercent ?: rawBattery?.takeIf { it in 0..100 }
    // Charging follows the same priority as the percent: stored state first, then a raw power
    // status of 1, then the caller's flag.
    val resolvedCharging = when {
      current != null -> current.batteryCharging
      rawPowerStatus != null -> rawPowerStatus == 1
      else -> charging
    }
    return mapOf(
      "batteryPercent" to percent,
      "batteryCharging" to resolvedCharging,
      "id" to (current?.id ?: currentDeviceId ?: ""),
      "addressHint" to (current?.addressHint ?: (currentDevice?.bleMac ?: "")),
      "vendor" to "rw",
      "bleMac" to (current?.bleMac ?: currentDevice?.bleMac ?: ""),
      "bleDeviceId" to (current?.bleDeviceId ?: currentDevice?.bleDeviceId ?: ""),
      "rawDataFlag" to (current?.rawDataFlag ?: currentDevice?.rawDataFlag ?: ""),
      "batteryReadSource" to source,
      "batteryReadErrorCode" to errorCode,
      "batteryRawPower" to rawBattery,
      "batteryRawPowerStatus" to rawPowerStatus,
    )
  }

  /**
   * Trims and lowercases the name, then maps aliases, so " Blood_Oxygen " becomes "spo2". Unknown
   * names pass through lowercased.
   */
  private fun rwMetricType(metricType: String): String =
    when (metricType.trim().lowercase()) {
      "blood_oxygen" -> "spo2"
      "emotion_stress" -> "stress"
      else -> metricType.trim().lowercase()
    }

  @Volatile private var autoDetectIntervalMinutes: Int = 0

  private val realtimeDataCallbacks =
    ConcurrentHashMap<String, MutableList<() -> Unit>>()
  private val metricIntervalMinutes = ConcurrentHashMap<String, Int>()
  private val metricIntervalEnabled = ConcurrentHashMap<String, Boolean>()

  /**
   * Only 30, 60 or 120 are reported. Any other stored value reads as 0, meaning off.
   */
  fun getAutoDetectIntervalMinutes(): Int =
    when (autoDetectIntervalMinutes) {
      30, 60, 120 -> autoDetectIntervalMinutes
      else -> 0
    }

  fun getAutoDetectSnapshot(timeoutMs: Long = 2500L): Map<String, Any?> {
    // A null connection state counts as disconnected. That reply carries no "complete" key.
    val connected = sdkBleConnected() == true
    if (!connected) {
      return mapOf(
        "connected" to false,
        "deviceId" to (currentDeviceId ?: ""),
        "metrics" to emptyMap<String, Any?>(),
      )
    }
    val result = ConcurrentHashMap<String, Map<String, Any?>>()
    // Holds one count per queried metric. accept() counts down even for a null bean, so a null
    // reply ends the wait early but leaves that metric out.
    val latch = CountDownLatch(5)
    fun accept(metric: String, bean: DrinkReminderBean?) {
      if (bean != null) {
        // Normalised here so the cached minutes compare with the normalised values in
        // setMetricInterval.
        val minutes = normalizeRwMetricIntervalMinutes(bean.remindDuration)
        result[metric] = mapOf(
          "enabled" to bean.isOpen,
          "minutes" to minutes,
        )
        // Caching the device's reply lets a later setMetricInterval skip an unchanged write.
        metricIntervalMinutes[metric] = minutes
        metricIntervalEnabled[metric] = bean.isOpen
      }
      latch.countDown()
    }
    // Subscriptions are made before the five requests so a fast reply is not missed.
    DHBleSdk.subscribeData(object : DrinkReminderBack {
      override fun back(bean: DrinkReminderBean?) = accept("heart_rate", bean)
    })
    DHBleSdk.subscribeData(object : BloodOxygenBack {
      override fun back(bean: DrinkReminderBean?) = accept("spo2", bean)
    })
    DHBleSdk.subscribeData(object : BloodPressureBack {
      override fun back(bean: DrinkReminderBean?) = accept("blood_pressure", bean)
    })
    DHBleSdk.subscribeData(object : HrvBack {
      override fun back(bean: DrinkReminderBean?) = accept("hrv", bean)
    })
    DHBleSdk.subscribeData(object : StressBack {
      override fun back(bean: DrinkReminderBean?) = accept("stress", bean)
    })
    DHBleSdk.getTimedHeartRateJL()
    DHBleSdk.getTimedBloodOxygenJL()
    DHBleSdk.getTimedBloodPressureJL()
    DHBleSdk.getTimedHRVJL()
    DHBleSdk.getTimedStressJL()
    // The timeout is clamped to 300..5000 ms, so 10000 waits 5000. The await result is ignored, so
    // a partial map is returned on timeout.
    latch.await(timeoutMs.coerceIn(300L, 5000L), TimeUnit.MILLISECONDS)
    emitDebugLog(
      "rw_auto_detect_snapshot",
      mapOf(
        "deviceId" to (currentDeviceId ?: ""),
        "metrics" to result,
      ),
    )
    return mapOf(
      "connected" to true,
      "deviceId" to (currentDeviceId ?: ""),
      "metrics" to result.toMap(),
      "complete" to (result.size == 5),
    )
  }

  /**
   * Only stores and logs the value; nothing is sent to the device. It always returns true.
   */
  fun setAutoDetectIntervalMinutes(minutes: Int): Boolean {
    val normalized =
      when (minutes) {
        30, 60, 120 -> minutes
        else -> 0
      }
    autoDetectIntervalMinutes = normalized
    val enabled = normalized != 0
    emitDebugLog(
      "rw_auto_detect_interval_set",
      mapOf(
        "minutes" to normalized,
        "enabled" to enabled,
      ),
    )
    return true
  }

  fun setMetricInterval(metricType: String, minutes: Int, enabled: Boolean): Boolean {
    return try {
      val normalized = rwMetricType(metricType)
      val normalizedMinutes = normalizeRwMetricIntervalMinutes(minutes)
      val currentMinutes = metricIntervalMinutes[normalized]
      val currentEnabled = metricIntervalEnabled[normalized]
      // Skip the device write only when a known setting already matches.
      val unchanged =
        currentMinutes != null && currentEnabled != null &&
          !shouldSetRwMetricInterval(
            currentMinutes = currentMinutes,
            currentEnabled = currentEnabled,
            desiredMinutes = normalizedMinutes,
            desiredEnabled = true,
          )
      if (unchanged) {
        metricIntervalMinutes[normalized] = normalizedMinutes
        metricIntervalEnabled[normalized] = true
        emitDebugLog(
          "rw_metric_interval_skip_unchanged",
          mapOf(
            "metricType" to metricType,
            "normalized" to normalized,
            "minutes" to normalizedMinutes,
            "enabled" to true,
          ),
        )
        return true
      }
      // The 00:00–23:59 window covers the whole day.
      val bean = DrinkReminderBean().apply {
        isOpen = true
        remindDuration = normalizedMinutes
        startHour = 0
        startMin = 0
        endHour = 23
        endMin = 59
      }
      when (normalized) {
        "heart_rate" -> DHBleSdk.setTimedHeartRateJL(bean)
        "spo2" -> DHBleSdk.setTimedBloodOxygenJL(bean)
        "blood_pressure" -> DHBleSdk.setTimedBloodPressureJL(bean)
        "blood_sugar" -> DHBleSdk.setTimedBloodSugarJL(bean)
        "hrv" -> DHBleSdk.setTimedHRVJL(bean)
        "stress" -> DHBleSdk.setTimedStressJL(bean)
        "ppg" -> DHBleSdk.setTimedPPGJL(bean)
        "temperature" -> {
          // Temperature is refused with a log, while other unknown types return false silently. In
          // both cases the cache is left untouched.
          emitDebugLog(
            "rw_metric_interval_ignored_unsupported",
            mapOf(
              "metricType" to metricType,
              "normalized" to normalized,
            ),
          )
          return false
        }
        else -> return false
      }
      // The cache is updated only after the SDK call returned without throwing.
      metricIntervalMinutes[normalized] = normalizedMinutes
      metricIntervalEnabled[normalized] = true
      emitDebugLog(
        "rw_metric_interval_set",
        mapOf(
          "metricType" to metricType,
          "normalized" to normalized,
          "minutes" to normalizedMinutes,
          "enabled" to true,
        ),
      )
      true
    } catch (e: Exception) {
      Log.e("RwBleController", "setMetricInterval failed", e)
      false
    }
  }

  /**
   * Until the function menu arrives, supportMenu is null and the resolver gets null capabilities.
   */
  fun isRealtimeMeasurementSupported(type: String): Boolean =
    resolveRwRealtimeMeasurementSupported(
      type,
      supportMenu?.let {
        RwRealtimeCapabilities(
          heartRate = it.isHr,
          spo2 = it.isBloodOxy,
          bloodPressure = it.isBloodPress,
          bloodSugar = it.isBloodSugar,
          hrv = it.isHrv,
          stress = it.isPressure,
        )
      },
    )

  fun startRealtimeMeasurement(type: String): Boolean {
    return try {
      // A start is refused until post-connect setup is done. The caller then gets a "stopped"
      // state with the reason "not_ready".
      if (!isRwOperationalReady()) {
        sendMeasurementState(type, "stopped", mapOf("reason" to "not_ready"))
        emitDebugLog(
          "rw_realtime_start_blocked_not_ready",
          mapOf(
            "measurement" to type,
            "ready" to postConnectReady,
            "connectInFlight" to connectInFlight,
            "batterySeen" to postConnectBatterySeen,
            "firmwareSeen" to postConnectFirmwareSeen,
            "functionMenuSeen" to postConnectFunctionMenuSeen,
            "connected" to (connectedState()?.connected == true),
            "id" to (connectedState()?.id ?: currentDeviceId ?: ""),
            "status" to (connectedState()?.status ?: ""),
          ),
        )
        return false
      }
      if (!isRealtimeMeasurementSupported(type)) {
        sendMeasurementState(type, "stopped", mapOf("reason" to "unsupported"))
        emitDebugLog(
          "rw_realtime_start_blocked_unsupported",
          mapOf(
            "measurement" to type,
            "supportMenuSeen" to (supportMenu != null),
          ),
        )
        return false
      }

      val publicType = publicMeasurementType(type)
      // Each supported type maps to its device control key. Any other type returns false without
      // sending a state.
      val key =
        when (type) {
          "heart_rate" -> 3
          "spo2" -> 9
          "hrv" -> 10
          "stress" -> 13
          "blood_sugar" -> 16
          "blood_pressure" -> 4
          else -> return false
        }

      // Clearing this flag makes the no-data timeout judge this run rather than an earlier one.
      realtimeFirstSampleSeen.remove(publicType)
      val ackObserved = AtomicBoolean(false)
      val rejectedObserved = AtomicBoolean(false)
      // Int.MIN_VALUE marks that no rejection code was recorded.
      val rejectedError = AtomicInteger(Int.MIN_VALUE)
      val ackLatch = CountDownLatch(1)

      val controlCallback = object : ControlHealthDataBack {
        override fun back(
          controlKey: Byte,
          params: ByteArray?,
          errorCode: Int,
        ) {
          // The callback sees every control key, so replies for other measurements are ignored.
          if (controlKey != key.toByte()) return
          activeRealtimeMeasurements.add(publicType)
          ackObserved.set(true)
          ackLatch.countDown()
          sendMeasurementState(type, "started", mapOf("ack" to true))
          emitDebugLog(
            "rw_realtime_ack",
            mapOf("measurement" to publicType, "key" to controlKey, "errorCode" to errorCode),
          )
        }

        override fun onErrorCode(
          controlKey: Byte,
          errorCode: Int,
          success: Boolean,
        ) {
          // Error reports with success set are not rejections.
          if (controlKey != key.toByte() || success) return
          rejectedObserved.set(true)
          rejectedError.set(errorCode)
          ackLatch.countDown()
          sendMeasurementState(type, "stopped", mapOf("ackError" to errorCode))
          emitDebugLog(
            "rw_realtime_error",
            mapOf("measurement" to publicType, "key" to key.toByte(), "errorCode" to errorCode),
          )
        }
      }

      val dataCallback = object : DataBack {
        override fun baseBack(realTimeData: RealTimeData?) {
          if (realTimeData == null) return
          realtimeFirstSampleSeen.add(publicType)
          activeRealtimeMeasurements.add(publicType)
          sendMeasurementState(type, "measuring")
          emitRealtimeHealthData(publicType, realTimeData)
          emitDebugLog(
            "rw_realtime_sample",
            mapOf("metric" to publicType, "bleDeviceId" to realTimeData.bleDeviceId, "rawId" to realTimeData.id),
          )
        }
      }

      // Earlier callbacks for the same type are disposed first, so two runs never both deliver
      // samples.
      disposeRealtimeCallbacks(publicType)
      DHBleSdk.subscribeData(dataCallback)
      DHBleSdk.subscribeData(controlCallback)
      // The disposers are stored so the timeout or a later start can unsubscribe both callbacks.
      realtimeDataCallbacks[publicType] = mutableListOf(
        { DHBleSdk.dispose(dataCallback) },
        { DHBleSdk.dispose(controlCallback) },
      )

      sendMeasurementState(type, "starting")
      emitDebugLog("rw_realtime_start_command", mapOf("measurement" to publicType, "key" to key.toByte()))
      DHBleSdk.controlHealthDataJL(key.toByte(), 1.toByte())
      // A missing ack within 1.2 s is not a failure; the start continues with ack=false. Only an
      // explicit rejection returns false.
      ackLatch.await(1_200L, TimeUnit.MILLISECONDS)
      if (rejectedObserved.get()) {
        emitDebugLog(
          "rw_realtime_start_rejected",
          mapOf("measurement" to publicType, "key" to key.toByte(), "errorCode" to rejectedError.get()),
        )
        return false
      }
      // The measurement is marked active even without an ack, so the timeout below can still stop
      // it.
      activeRealtimeMeasurements.add(publicType)
      sendMeasurementState(type, "started", mapOf("ack" to ackObserved.get()))
      emitDebugLog("rw_realtime_started", mapOf("measurement" to publicType, "key" to key.toByte(), "ack" to ackObserved.get()))
      val timeoutMs = when (type) {
        "blood_pressure" -> 70_000L
        "hrv" -> 90_000L
        else -> 45_000L
      }
      // This runs on the main looper. It stops the measurement only if it is still active and no
      // sample has arrived. Once a sample was seen, the measurement keeps running.
      mainHandler.postDelayed({
        if (activeRealtimeMeasurements.contains(publicType) && !realtimeFirstSampleSeen.contains(publicType)) {
          // A second argument of 0 sends the stop for the same key that was started with 1.
          DHBleSdk.controlHealthDataJL(key.toByte(), 0.toByte())
          activeRealtimeMeasurements.remove(publicType)
          disposeRealtimeCallbacks(publicType)
          sendMeasurementState(type, "stopped", mapOf("reason" to "measurement_timeout", "timeoutMs" to timeoutMs))
          emitDebugLog(
            "rw_realtime_measurement_timeout",
            mapOf("measurement" to publicType, "publicType" to type, "timeoutMs" to timeoutMs),
          )
          emitError(
            code = SdkErrorCodes.TIMEOUT,
            message = SdkErrorCodes.TIMEOUT,
            detail = mapOf(
              "metric" to type,
              "measurement" to type,
              "platformCode" to -5,
              "platformMessage" to "Измерение не дало данных. Надеть кольцо или попробовать позже.",
            ),
          )
        }
      }, timeoutMs)
      true
    } catch (e: Exception) {
      Log.e("RwBleController", "startRealtimeMeasurement failed", e)
      // An exception is reported as "failed", not "stopped", and the message falls back to the
      // exception's class name.
      sendMeasurementState(type, "failed", mapOf("reason" to "exception", "error" to (e.message ?: e.javaClass.simpleName)))
      false
    }
  }

}
