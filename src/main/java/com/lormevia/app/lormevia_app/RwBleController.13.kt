package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lormevia.app.lormevia_app.sy02.Sy02SessionLogger
import com.example.blesdk.bean.sync.SleepSyncBean
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.time.Instant
import java.time.ZoneId
import java.util.ArrayDeque

class RwBleController(
    private val appContext: Context,
    private val activityProvider: HostActivityProvider,
) : ScanDeviceCallback, RingConnectBleCallback, HealthDataSyncCallback {
    internal val mainHandler = Handler(Looper.getMainLooper())
    private var eventSink: ((Map<String, Any?>) -> Unit)? = null
    @Volatile private var latestConnectionEvent: Map<String, Any?>? = null
    @Volatile private var latestDeviceStateEvent: Map<String, Any?>? = null
    @Volatile private var latestHistoryEvent: Map<String, Any?>? = null
    @Volatile private var latestHistoryDoneEvent: Map<String, Any?>? = null
    @Volatile private var postConnectReady: Boolean = false
    @Volatile private var transportConnected: Boolean = false
    private val eventReplayLock = Any()
    private val eventReplayBuffer = ArrayDeque<Map<String, Any?>>()
    private var uiStatusSink: ((Map<String, Any?>) -> Unit)? = null
    private val sy02SessionLogger = Sy02SessionLogger(appContext)


    internal fun emitDebugLog(message: String, data: Map<String, Any?> = emptyMap()) {
        when {
            // Firmware messages are logged as critical and sync messages as normal; all other
            // messages only go to the event stream.
            message.startsWith("rw_firmware_") -> {
                sy02SessionLogger.recordCritical(message, data)
            }
            message.startsWith("rw_sync_") -> {
                sy02SessionLogger.record(message, data)
            }
        }
        val payload = mutableMapOf<String, Any?>(
            "vendor" to "rw",
            "source" to "rw",
            "message" to message,
        )
        // Keys in data override vendor, source and message.
        payload.putAll(data)
        sendEvent("debug_log", payload)
    }

    // Logs only whitelisted keys and keys named after SDK/BLE classes as a single "detail" line.
    private fun recordSy02NativeBleEvidence(name: String, extra: Map<String, Any?> = emptyMap()) {
        val allow = setOf(
            "autoConnect",
            "transport",
            "status",
            "newState",
            "errorCode",
            "mtu",
            "return",
            "result",
            "throwable",
            "message",
            "timeoutMs",
            "permission",
            "callbackType",
            "enable",
            "filter",
            "reason",
            "action",
            "epoch",
            "connectionEpoch",
            "protocolReady",
            "sdkConnected",
            "systemGattConnected",
            "rssi",
            "connected",
            "transportConnected",
            "connectInFlight",
            "rwScanning",
            "pendingAutoConnectId",
            "connectionRecoveryScheduled",
            "sdkRuntimeResetInFlight",
            "firstGattConnected",
            "firstSdkConnected",
            "secondGattConnected",
            "secondSdkConnected",
        )
        val nativePrefixes = listOf("Bluetooth", "BleDevice", "RingBleError", "SupportMenuBean", "Scan", "DHBleSdk", "Exception")
        // Null values and keys outside the allow list or prefixes are left out of the log line.
        val keyLine = extra.entries
            .filter { it.value != null }
            .filter { it.key in allow || nativePrefixes.any { prefix -> it.key.startsWith(prefix) } }
            .joinToString(" ") { "${it.key}=${it.value}" }
        // These names are logged as critical; every other name is logged at normal level.
        val critical = name == "RingConnectBleCallback.onRingConnectFailed" ||
            name == "DHBleSdk.disconnect" ||
            name.startsWith("foreground_resume_") ||
            name.startsWith("sdk_runtime_reset_") ||
            name.startsWith("stable_connection_failure_")
        // When no key survives the filter, the entry is recorded with no detail.
        val context = if (keyLine.isBlank()) emptyMap() else mapOf("detail" to keyLine)
        if (critical) {
            sy02SessionLogger.recordCritical(name, context)
        } else {
            sy02SessionLogger.record(name, context)
        }
    }

    private fun sy02NativeBleEvidenceLines(): List<String> {
        return sy02SessionLogger.snapshot()
    }

    private fun postEvent(event: Map<String, Any?>) {
        // Without an attached sink the event is dropped here; replay only comes from
        // rememberReplayEvent.
        val sink = eventSink ?: return
        mainHandler.post { sink(event) }
    }

    private fun shouldReplayEvent(type: String): Boolean {
        return when (type) {
            "connection",
            "device_state",
            "battery_updated",
            "firmware_version_updated",
            "history_sync",
            "history_sync_done",
            "history_sync_progress" -> true
            else -> false
        }
    }

    private fun replayEventMatchesActiveTarget(event: Map<String, Any?>): Boolean {
        val activeKeys = activeRwTargetKeys()
        // With no active target, every replayable event is accepted.
        if (activeKeys.isEmpty()) {
            return true
        }
        val candidateKeys = listOf(
            event["id"]?.toString(),
            event["deviceId"]?.toString(),
            event["addressHint"]?.toString(),
            event["bleMac"]?.toString(),
            event["bleDeviceId"]?.toString(),
            event["rawDataFlag"]?.toString(),
        )
            .map { normalizeBleKey(it) }
            .filter { it.isNotEmpty() }
            .toSet()
        // While a target is active, events that carry no identifying key are rejected.
        if (candidateKeys.isEmpty()) {
            return false
        }
        return candidateKeys.any { it in activeKeys }
    }

    private fun rememberReplayEvent(event: Map<String, Any?>) {
        val type = event["type"]?.toString().orEmpty()
        if (!shouldReplayEvent(type)) {
            return
        }
        if (!replayEventMatchesActiveTarget(event)) {
            emitDebugLog(
                "rw_replay_event_ignored",
                mapOf(
                    "type" to type,
                    "id" to (event["id"]?.toString() ?: ""),
                    "addressHint" to (event["addressHint"]?.toString() ?: ""),
                    "reason" to "active_target_mismatch",
                    "activeKeys" to activeRwTargetKeys().joinToString(","),
                ),
            )
            return
        }
        // This is a shallow copy, so later changes to the caller's map do not alter what is
        // replayed.
        val snapshot = HashMap(event)
        synchronized(eventReplayLock) {
            // Battery, firmware and device_state events share one slot, so only the most recent of
            // the three is kept.
            when (type) {
                "connection" -> latestConnectionEvent = snapshot
                "device_state" -> latestDeviceStateEvent = snapshot
                "battery_updated" -> latestDeviceStateEvent = snapshot
                "firmware_version_updated" -> latestDeviceStateEvent = snapshot
                "history_sync" -> latestHistoryEvent = snapshot
                "history_sync_done" -> latestHistoryDoneEvent = snapshot
                "history_sync_progress" -> latestHistoryEvent = snapshot
            }
            eventReplayBuffer.addLast(snapshot)
            // Only the newest 24 events are kept, and the oldest is dropped first.
            while (eventReplayBuffer.size > 24) {
                eventReplayBuffer.removeFirst()
            }
        }
    }

    private fun isLinkFailureReason(reason: String): Boolean {
        return reason == "connection_failed" ||
            reason == "not_connected" ||
            reason.startsWith("foreground_resume_")
    }

    private fun replayBufferedEvents(sink: (Map<String, Any?>) -> Unit) {
        val replay = synchronized(eventReplayLock) {
            val out = mutableListOf<Map<String, Any?>>()
            out.addAll(eventReplayBuffer)
            // The latest-per-type events are appended only when they are no longer in the 24-entry
            // buffer. Matching uses map equality, so a still-buffered copy is not sent twice.
            listOfNotNull(
                latestDeviceStateEvent,
                latestConnectionEvent,
                latestHistoryEvent,
                latestHistoryDoneEvent,
            ).forEach { candidate ->
                if (out.none { it == candidate }) {
                    out.add(candidate)
                }
            }
            out
                .map {
                    // These are fresh copies, so the replay markers never reach the stored
                    // snapshots.
                    HashMap<String, Any?>(it).apply {
                        put("replayed", true)
                        put("replayReason", "event_sink_attached")
                    }
                }
                .filter { event ->
                    val type = event["type"]?.toString().orEmpty()
                    // An event counts as connected through either its connected flag or a state of
                    // "connected".
                    val connectedEvent = event["connected"] == true || event["state"]?.toString() == "connected"
                    // A stale "connected" state must not be replayed while the current link is not ready.
                    if (connectedEvent && (type == "connection" || type == "device_state") && (!transportConnected || !postConnectReady)) {
                        emitDebugLog(
                            "rw_replay_connected_ignored_not_current_ready",
                            mapOf(
                                "id" to (event["id"]?.toString() ?: ""),
                                "type" to type,
                                "connectionEpoch" to (event["connectionEpoch"] ?: ""),
                            ),
                        )
                        false
                    } else {
                        true
                    }
                }
        }
        if (replay.isEmpty()) return
        // Replay runs on the main thread. Each event is wrapped in runCatching so one throwing
        // sink call does not stop the rest.
        mainHandler.post {
            replay.forEach { event ->
                runCatching { sink(event) }
            }
        }
    }

    private fun postUiStatus(event: Map<String, Any?>) {
        val sink = uiStatusSink ?: return
        mainHandler.post { sink(event) }
    }

    // Accepts seconds or milliseconds; a non-positive value means "now".
    private fun epochSec(raw: Long): Long {
        if (raw <= 0L) return System.currentTimeMillis() / 1000L
        // Values above 10_000_000_000 are read as milliseconds, since that many seconds lies
        // centuries ahead. For example, 1_700_000_000_000 becomes 1_700_000_000, while
        // 1_700_000_000 is returned unchanged.
        return if (raw > 10_000_000_000L) raw / 1000L else raw
    }

    private fun isoFromEpochSec(raw: Long): String {
        return Instant.ofEpochSecond(epochSec(raw)).toString()
    }

    private fun dayStartSecFromEpochSec(raw: Long): Long {
        // Day boundaries follow the device's current default time zone.
        val zoneId = ZoneId.systemDefault()
        return Instant.ofEpochSecond(epochSec(raw))
            .atZone(zoneId)
            .toLocalDate()
            .atStartOfDay(zoneId)
            .toEpochSecond()
    }

    /**
     * Fallback order: asleepTime, then awakeTime minus totalSleepTime minutes, then bean.time. For
     * example, awake 1_700_003_600 with 60 minutes gives 1_700_000_000.
     */
    private fun resolveRwSleepStartSec(bean: SleepSyncBean): Long {
        val asleep = bean.asleepTime
        if (asleep > 0L) return epochSec(asleep)
        val awake = bean.awakeTime
        var totalMinutes = bean.totalSleepTime.toInt().coerceAtLeast(0)
        return if (awake > 0L && totalMinutes > 0) {
            (epochSec(awake) - (totalMinutes * 60L)).coerceAtLeast(0L)
        } else {
            epochSec(bean.time)
        }
    }

    private fun resolveRwSleepEndSec(bean: SleepSyncBean, startSec: Long, itemMinutes: Int): Long {
        val awake = bean.awakeTime
        if (awake > 0L) return epochSec(awake)
        val totalMinutes = bean.totalSleepTime.toInt().coerceAtLeast(0)
        // A positive per-item duration takes precedence over the bean's total sleep minutes. With
        // neither set, the end equals the start.
        val durationMin = (if (itemMinutes > 0) itemMinutes else totalMinutes).coerceAtLeast(0)
        return startSec + durationMin * 60L
    }

    private fun sleepStageName(stage: Int): String = sy02SleepStageName(stage)

    // Incoming segments replace the overlapping parts of existing segments.
    private fun mergeRwSleepSegments(
        existing: List<RwSleepSeg>,
        incoming: List<RwSleepSeg>,
    ): List<RwSleepSeg> {
        if (incoming.isEmpty()) return existing.filter { it.endSec > it.startSec }
        val oldSummary = existing.filter { it.endSec > it.startSec }
        val next = incoming.filter { it.endSec > it.startSec }
        if (oldSummary.isEmpty()) return next.sortedBy { it.startSec }

        val result = mutableListOf<RwSleepSeg>()
        oldSummary.forEach { oldSegment ->
            var pieces = listOf(oldSegment)
            for (newSegment in next) {
                // Once new segments have fully covered the old segment, the remaining incoming
                // segments are not checked against it.
                if (pieces.isEmpty()) break
                val nextPieces = mutableListOf<RwSleepSeg>()
                for (piece in pieces) {
                    if (newSegment.endSec <= piece.startSec || newSegment.startSec >= piece.endSec) {
                        nextPieces.add(piece)
                    } else {
                        if (newSegment.startSec > piece.startSec) {
                            nextPieces.add(RwSleepSeg(piece.stage, piece.startSec, minOf(newSegment.startSec, piece.endSec)))
                        }
                        if (newSegment.endSec < piece.endSec) {
                            nextPieces.add(RwSleepSeg(piece.stage, maxOf(newSegment.endSec, piece.startSec), piece.endSec))
                        }
                    }
                }
                pieces = nextPieces.filter { it.endSec > it.startSec }
            }
            result.addAll(pieces)
        }
        // Incoming segments are kept whole, even where they overlap one another.
        result.addAll(next)
        return result
            .filter { it.endSec > it.startSec }
            .sortedWith(compareBy<RwSleepSeg> { it.startSec }.thenBy { it.endSec })
    }

    private fun cutoffSecForHours(hours: Int): Long {
        val nowSec = System.currentTimeMillis() / 1000L
        // Values below 1 are treated as one hour.
        return nowSec - (hours.coerceAtLeast(1) * 3600L)
    }

    private fun cutoffDaySecForDays(days: Int): Long {
        val todaySec = dayStartSecFromEpochSec(System.currentTimeMillis() / 1000L)
        // For days = 1 this is today's local midnight; for days = 7 it is midnight six days
        // earlier. Values below 1 count as 1.
        return todaySec - ((days.coerceAtLeast(1) - 1) * 86400L)
    }

    private fun addScalarSample(
        list: MutableList<RwScalarSample>,
        sample: RwScalarSample,
        maxKeep: Int = 4000,
    ) {
        // Samples with a non-positive timestamp or value are ignored.
        if (sample.tsSec <= 0L || sample.value.toDouble() <= 0.0) return
        // Callers that read the list must lock on the same list object.
        synchronized(list) {
            // A sample with an existing timestamp replaces the old one, so each second holds at
            // most one sample.
            val index = list.indexOfFirst { it.tsSec == sample.tsSec }
            if (index >= 0) {
                list[index] = sample
            } else {
                list.add(sample)
            }
            if (list.size > maxKeep) {
                // Sorting happens only when trimming, so the removed entries are the oldest by
                // timestamp rather than by insertion.
                if (list.size > 1) list.sortBy { it.tsSec }
                repeat(list.size - maxKeep) { list.removeAt(0) }
            }
        }
    }

}
