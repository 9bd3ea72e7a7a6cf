package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.blesdk.DHBleSdk
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.OnFileTransferCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class RwBleController(
    context: Context,
) : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
    private val context = context.applicationContext
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val devices = ConcurrentHashMap<String, RwDeviceState>()
    private var currentDeviceId: String? = null
    private val firmwareDiagnostics = FirmwareDiagnosticsTracker(
        context = this.context,
        prefs = prefs(),
        vendor = "rw",
        prefLastFirmware = PREF_LAST_FIRMWARE,
        prefLastFirmwareSource = PREF_LAST_FIRMWARE_SOURCE,
        prefLastFirmwareUpdatedAtMs = PREF_LAST_FIRMWARE_UPDATED_AT_MS,
        emitDebugLog = ::emitDebugLog,
    )

    @Volatile
    var firmwareUpdateState: Map<String, Any?> = emptyMap()
        private set

    fun startFirmwareUpdate(url: String?, version: String?, accessToken: String?): Map<String, Any?> {
        val normalizedUrl = url?.trim().orEmpty()
        val targetVersion = version?.trim().orEmpty()
        if (normalizedUrl.isEmpty()) {
            return mapOf("success" to false, "message" to "固件下载地址为空")
        }
        val targetDevice = connectedState()
        val targetId = targetDevice?.id ?: currentDeviceId ?: prefs().getString(PREF_LAST_ID, "").orEmpty()
        val currentVersion = devices[targetId]?.firmwareVersion
            ?.takeIf(::isResolvableFirmwareVersion)
            ?: firmwareDiagnostics.snapshot(targetId)["currentVersion"]?.toString().orEmpty()
        firmwareDiagnostics.markOtaStarted(targetId, currentVersion, targetVersion)
        persistRwOtaDiagnostics(targetId, currentVersion, targetVersion, "started")
        emitDebugLog(
            "rw_firmware_diagnostics_ota_started",
            mapOf("id" to targetId, "previousVersion" to currentVersion, "targetVersion" to targetVersion),
        )
        updateFirmwareState(
            state = "downloading",
            progress = 1,
            latestVersion = targetVersion,
            firmwareUrl = normalizedUrl,
            message = "正在下载固件",
        )

        return try {
            val firmwareFile = downloadFirmwareFile(normalizedUrl, accessToken)
            updateFirmwareState("transferring", 5, targetVersion, normalizedUrl, "正在传输固件")
            val latch = CountDownLatch(1)
            val completed = AtomicBoolean(false)
            var failed = 0
            DHBleSdk.ringOtaWithFileData(
                firmwareFile.absolutePath,
                object : OnFileTransferCallback {
                    override fun onProgress(progress: Float) {
                        val percent = progressToPercent(progress).coerceIn(5, 99)
                        updateFirmwareState("transferring", percent, targetVersion, normalizedUrl, "正在升级固件")
                    }

                    override fun onFinish() {
                        completed.set(true)
                        firmwareDiagnostics.markOtaFinished(targetId, "success", "completed")
                        persistRwOtaDiagnostics(targetId, currentVersion, targetVersion, "success")
                        if (FirmwareDiagnosticsTracker.isKnownVersion(targetVersion)) {
                            firmwareDiagnostics.restoreVersion(targetId, targetVersion, System.currentTimeMillis(), "ota_target_assumed")
                            prefs().edit()
                                .putString(PREF_LAST_FIRMWARE, targetVersion)
                                .putString(PREF_LAST_FIRMWARE_SOURCE, "ota_target_assumed")
                                .putLong(PREF_LAST_FIRMWARE_UPDATED_AT_MS, System.currentTimeMillis())
                                .apply()
                        }
                        emitDebugLog(
                            "rw_firmware_diagnostics_ota_success",
                            mapOf("id" to targetId, "previousVersion" to currentVersion, "targetVersion" to targetVersion),
                        )
                        updateFirmwareState("completed", 100, targetVersion, normalizedUrl, "固件升级完成")
                        latch.countDown()
                    }

                    override fun onFail(code: Int) {
                        failed = code
                        val reason = "sdk_fail_$code"
                        firmwareDiagnostics.markOtaFinished(targetId, "failed", "transferring", reason)
                        persistRwOtaDiagnostics(targetId, currentVersion, targetVersion, "failed", "transferring", reason)
                        emitDebugLog(
                            "rw_firmware_diagnostics_ota_failed",
                            mapOf("id" to targetId, "stage" to "transferring", "reason" to reason),
                        )
                        updateFirmwareState("failed", 0, targetVersion, normalizedUrl, "固件升级失败：$code")
                        latch.countDown()
                    }
                },
            )
            latch.await(15, TimeUnit.MINUTES)
            val ok = completed.get()
            if (ok) {
                mapOf("success" to true, "completed" to true, "version" to targetVersion, "message" to "固件升级完成")
            } else {
                // No SDK failure code was reported, so the wait ran out.
                if (failed == 0) {
                    val reason = "timeout"
                    firmwareDiagnostics.markOtaFinished(targetId, "failed", "transferring", reason)
                    persistRwOtaDiagnostics(targetId, currentVersion, targetVersion, "failed", "transferring", reason)
                    emitDebugLog(
                        "rw_firmware_diagnostics_ota_failed",
                        mapOf("id" to targetId, "stage" to "transferring", "reason" to reason),
                    )
                    updateFirmwareState("failed", 0, targetVersion, normalizedUrl, "固件升级超时")
                }
                mapOf(
                    "success" to false,
                    "completed" to false,
                    "version" to targetVersion,
                    "message" to if (failed == 0) "固件升级超时" else "固件升级失败：$failed",
                )
            }
        } catch (error: Exception) {
            val reason = error.message ?: error.javaClass.simpleName
            firmwareDiagnostics.markOtaFinished(targetId, "failed", "downloading", reason)
            persistRwOtaDiagnostics(targetId, currentVersion, targetVersion, "failed", "downloading", reason)
            emitDebugLog(
                "rw_firmware_diagnostics_ota_failed",
                mapOf("id" to targetId, "stage" to "downloading", "reason" to reason),
            )
            updateFirmwareState("failed", 0, targetVersion, normalizedUrl, error.message ?: "固件升级失败")
            mapOf("success" to false, "completed" to false, "version" to targetVersion, "message" to (error.message ?: "固件升级失败"))
        }
    }

    fun resetFirmwareUpdateState(): Boolean {
        firmwareUpdateState = emptyMap()
        return true
    }

    private fun persistRwOtaDiagnostics(
        deviceId: String,
        previousVersion: String,
        targetVersion: String,
        outcome: String,
        failureStage: String = "",
        failureReason: String = "",
    ) {
        val now = System.currentTimeMillis()
        prefs().edit().apply {
            putString(PREF_FW_DIAG_OTA_PREVIOUS_VERSION, previousVersion)
            putString(PREF_FW_DIAG_OTA_TARGET_VERSION, targetVersion)
            putString(PREF_FW_DIAG_OTA_OUTCOME, outcome)
            putString(PREF_FW_DIAG_OTA_FAILURE_STAGE, failureStage)
            putString(PREF_FW_DIAG_OTA_FAILURE_REASON, failureReason)
            if (outcome == "started") {
                putLong(PREF_FW_DIAG_OTA_STARTED_AT_MS, now)
                putLong(PREF_FW_DIAG_OTA_ENDED_AT_MS, 0L)
            } else {
                putLong(PREF_FW_DIAG_OTA_ENDED_AT_MS, now)
            }
        }.apply()
    }

    private fun updateFirmwareState(
        state: String,
        progress: Int,
        latestVersion: String,
        firmwareUrl: String,
        message: String,
    ) {
        val payload = mapOf<String, Any?>(
            "type" to "firmware_update",
            "vendor" to "rw",
            "source" to "rw",
            "state" to state,
            "progress" to progress.coerceIn(0, 100),
            "latestVersion" to latestVersion,
            "version" to latestVersion,
            "url" to firmwareUrl,
            "message" to message,
            "updatedAt" to System.currentTimeMillis(),
        )
        firmwareUpdateState = payload
        sendEvent("firmware_update", payload)
    }

    @Throws(IOException::class)
    private fun downloadFirmwareFile(firmwareUrl: String, accessToken: String?): File {
        val firmwareDir = File(context.cacheDir, "rw_firmware").apply { mkdirs() }
        val outputFile = File(firmwareDir, "rw_ota_${System.currentTimeMillis()}.bin")
        val connection = (URL(firmwareUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            if (accessToken != null && accessToken.trim().isNotEmpty()) {
                setRequestProperty("Authorization", "Bearer ${accessToken.trim()}")
            }
        }
        try {
            connection.inputStream.use { input ->
                outputFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } finally {
            connection.disconnect()
        }
        if (!outputFile.exists() || outputFile.length() <= 0L) {
            throw IllegalStateException("\u9365\u8f70\u6b22\u93c2\u56e6\u6b22\u6d93\u5b2d\u6d47\u6fb6\u8fab\u89e6")
        }
        return outputFile
    }

    private fun publicMeasurementType(type: String?): String? {
        return if (type == "stress") "emotion_stress" else type
    }

    fun listKnownDevices(): List<Map<String, Any?>> {
        return devices.values.map { state ->
            mapOf(
                "id" to state.id,
                "name" to state.name,
                "addressHint" to state.addressHint,
                "batteryPercent" to state.batteryPercent,
                "batteryCharging" to state.batteryCharging,
                "firmwareVersion" to state.firmwareVersion,
                "connected" to state.connected,
                "status" to state.status,
                "busy" to state.busy,
                "vendor" to "rw",
                "bleMac" to (state.bleMac ?: state.addressHint),
                "bleDeviceId" to state.bleDeviceId,
                "rawDataFlag" to state.rawDataFlag,
            )
        }
    }

    fun runOnBackground(action: () -> Unit) {
        executor.execute(action)
    }

    fun runOnBackgroundWithResult(action: () -> Boolean, callback: (Boolean) -> Unit) {
        executor.execute {
            val ok = try {
                action()
            } catch (error: Throwable) {
                emitDebugLog("rw_background_action_failed", mapOf("error" to (error.message ?: error.javaClass.simpleName)))
                false
            }
            mainHandler.post { callback(ok) }
        }
    }

    private fun batteryRetryDelayMs(attempt: Int): Long = when (attempt) {
        1 -> 600L
        2 -> 1_200L
        else -> 2_000L
    }

    // An RSSI of 0 means no reading is available.
    private fun isWeakAutoReconnectSignal(rssi: Int): Boolean {
        return rssi != 0 && rssi <= -90
    }

    // The SDK reports progress either as a fraction (0..1) or as a percentage.
    private fun progressToPercent(progress: Float): Int {
        return if (progress <= 1f) (progress * 100f).toInt() else progress.toInt()
    }

    companion object {
        private const val PREF_LAST_ID = "last_id"
        private const val PREF_LAST_FIRMWARE = "last_firmware"
        private const val PREF_LAST_FIRMWARE_SOURCE = "last_firmware_source"
        private const val PREF_LAST_FIRMWARE_UPDATED_AT_MS = "last_firmware_updated_at_ms"
        private const val PREF_FW_DIAG_OTA_PREVIOUS_VERSION = "firmware_diag_ota_previous"
        private const val PREF_FW_DIAG_OTA_TARGET_VERSION = "firmware_diag_ota_target"
        private const val PREF_FW_DIAG_OTA_OUTCOME = "firmware_diag_ota_outcome"
        private const val PREF_FW_DIAG_OTA_STARTED_AT_MS = "firmware_diag_ota_started_at_ms"
        private const val PREF_FW_DIAG_OTA_ENDED_AT_MS = "firmware_diag_ota_ended_at_ms"
        private const val PREF_FW_DIAG_OTA_FAILURE_STAGE = "firmware_diag_ota_failure_stage"
        private const val PREF_FW_DIAG_OTA_FAILURE_REASON = "firmware_diag_ota_failure_reason"
    }
}
