/*
 * Receives Android GATT events and routes them into SxrBleController, which holds all the
 * connection state. Most callbacks first re-post themselves onto the main looper, so state is read
 * and changed on one thread; notifications and RSSI reads run on whichever thread delivers them. A
 * connection-state event from a pending handover candidate is handled on its own path. Other
 * events are dropped unless isCurrentGattCallback accepts their GATT. When the current GATT
 * reports activity while a handover is pending, most callbacks cancel the handover and keep the
 * existing connection.
 */
package com.lormevia.app.lormevia_app

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Looper
import java.nio.charset.StandardCharsets

class SxrBleControllerGattCallback internal constructor(
    private val bleController: SxrBleController
) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Off the main thread, the same call is re-posted with identical arguments and this
            // invocation returns; the main-thread run does the work.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                bleController.mainHandler.post { onConnectionStateChange(gatt, status, newState) }
                return
            }
            bleController.trace("gatt_callback_raw callback=connection_state status=$status newState=$newState addr=${gatt.device?.address.orEmpty()} gattHash=${System.identityHashCode(gatt)} current=${bleController.isCurrentGattCallback(gatt)}")
            // Events from the handover candidate never reach the normal path: a successful connect
            // promotes it, a disconnect cancels it, and any other state is ignored.
            if (bleController.isPendingHandoverCallback(gatt)) {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    bleController.promotePendingHandover(gatt, status)
                    return
                }
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    bleController.trace("gatt_handover_candidate_disconnected status=$status")
                    bleController.cancelPendingHandover("candidate_disconnected")
                    // If the candidate drops while the main attempt is still connecting and not
                    // ready, that active connect is failed with reason
                    // disconnected_while_connecting.
                    if (!bleController.connectReady && bleController.connectStage == "connecting" && !bleController.connectingId.isNullOrBlank()) {
                        bleController.failActiveConnect(
                            "connecting",
                            status,
                            "disconnected_while_connecting"
                        )
                    }
                }
                return
            }
            // A callback from a GATT that is neither the candidate nor the current one is traced
            // and ignored.
            if (!bleController.isCurrentGattCallback(gatt)) {
                bleController.trace("gatt_callback_drop callback=connection_state status=$status state=$newState")
                return
            }
            bleController.trace("gatt_state status=$status state=$newState")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // The existing connection reporting connected while a candidate is pending
                    // means the old link won, so the handover is abandoned before normal handling.
                    if (bleController.pendingHandoverGatt != null && bleController.bluetoothGatt === gatt) {
                        bleController.cancelPendingHandover("old_connected_callback")
                        bleController.trace("gatt_handover_old_wins callback=connection_state")
                    }
                    bleController.handleGattConnected(gatt, status)
                }
                BluetoothProfile.STATE_DISCONNECTED -> bleController.handleGattDisconnected(gatt, status)
                else -> bleController.trace("gatt_state_other newState=$newState status=$status")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                bleController.mainHandler.post { onServicesDiscovered(gatt, status) }
                return
            }
            bleController.trace("gatt_callback_raw callback=services_discovered status=$status addr=${gatt.device?.address.orEmpty()} gattHash=${System.identityHashCode(gatt)} current=${bleController.isCurrentGattCallback(gatt)}")
            // The current-callback test is part of this condition too, so a stale GATT cannot
            // cancel a handover before it is dropped below.
            if (bleController.pendingHandoverGatt != null && bleController.bluetoothGatt === gatt && bleController.isCurrentGattCallback(gatt)) {
                bleController.cancelPendingHandover("old_services_callback")
                bleController.trace("gatt_handover_old_wins callback=services_discovered")
            }
            if (!bleController.isCurrentGattCallback(gatt)) {
                bleController.trace("gatt_callback_drop callback=services_discovered status=$status")
                return
            }
            bleController.handleGattServicesDiscovered(gatt, status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                bleController.mainHandler.post { onDescriptorWrite(gatt, descriptor, status) }
                return
            }
            bleController.trace("gatt_callback_raw callback=descriptor_write status=$status uuid=${descriptor.characteristic?.uuid ?: ""} addr=${gatt.device?.address.orEmpty()} gattHash=${System.identityHashCode(gatt)} current=${bleController.isCurrentGattCallback(gatt)}")
            if (bleController.pendingHandoverGatt != null && bleController.bluetoothGatt === gatt && bleController.isCurrentGattCallback(gatt)) {
                bleController.cancelPendingHandover("old_descriptor_callback")
                bleController.trace("gatt_handover_old_wins callback=descriptor_write")
            }
            if (!bleController.isCurrentGattCallback(gatt)) {
                bleController.trace("gatt_callback_drop callback=descriptor_write status=$status")
                return
            }
            bleController.handleGattDescriptorWrite(gatt, descriptor, status)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                bleController.mainHandler.post { onMtuChanged(gatt, mtu, status) }
                return
            }
            bleController.trace("gatt_callback_raw callback=mtu_changed status=$status mtu=$mtu addr=${gatt.device?.address.orEmpty()} gattHash=${System.identityHashCode(gatt)} current=${bleController.isCurrentGattCallback(gatt)}")
            if (!bleController.isCurrentGattCallback(gatt)) {
                bleController.trace("gatt_callback_drop callback=mtu_changed status=$status")
                return
            }
            if (bleController.pendingHandoverGatt != null && bleController.bluetoothGatt === gatt) {
                bleController.cancelPendingHandover("old_mtu_callback")
                bleController.trace("gatt_handover_old_wins callback=mtu_changed")
            }
            // A failed or non-positive MTU report leaves the last good currentGattMtu in place.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 0) {
                bleController.currentGattMtu = mtu
            }
            bleController.trace("gatt_mtu_changed mtu=$mtu status=$status")
            bleController.traceConnection("mtu_changed", "status=$status mtu=$mtu")
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Runs on the delivering thread, with no hop to the main looper.
            val dataBytes = characteristic.value?.size ?: 0
            bleController.trace("gatt_callback_raw callback=characteristic_changed uuid=${characteristic.uuid} bytes=$dataBytes addr=${gatt.device?.address.orEmpty()} gattHash=${System.identityHashCode(gatt)} current=${bleController.isCurrentGattCallback(gatt)}")
            if (!bleController.isCurrentGattCallback(gatt)) {
                bleController.trace("gatt_callback_drop callback=characteristic_changed uuid=${characteristic.uuid}")
                return
            }
            if (bleController.pendingHandoverGatt != null && bleController.bluetoothGatt === gatt) {
                bleController.cancelPendingHandover("old_notify_callback")
                bleController.trace("gatt_handover_old_wins callback=characteristic_changed")
            }
            // Any notification counts as a device response: it refreshes the liveness timestamp
            // and settles a pending health probe, resetting its failure streak.
            bleController.lastDeviceResponseAtMs = System.currentTimeMillis()
            if (bleController.connectionProbePending) {
                bleController.connectionProbePending = false
                bleController.connectionProbeFailureStreak = 0
                bleController.trace("connection_health_probe_ok_from_notify")
            }
            // UUIDs map to short source tags used by the later branches; only dc01 and dc02 go
            // through assembly, journaling and batch tracking.
            val source = when (characteristic.uuid) {
                bleController.f1Uuid -> "dc01"
                bleController.f2Uuid -> "dc02"
                bleController.otaNotifyUuid -> "ota_notify"
                bleController.otaWriteUuid -> "ota_write"
                else -> "unknown"
            }
            val rawBytes = characteristic.value ?: ByteArray(0)
            // Bytes are decoded as UTF-8; if decoding throws, an empty payload is used instead.
            val payload = try {
                String(rawBytes, StandardCharsets.UTF_8)
            } catch (e: Throwable) {
                ""
            }
            if (source == "dc01" || source == "dc02") {
                // If the raw chunk parses as a batch command header, it is reported at once, and
                // the active ticket for this session, if any, is fed to the batch timers.
                val batchCommand = F01BatchHistoryProtocol.commandAtHeader(payload)
                if (batchCommand != null) {
                    bleController.noteCommand0502HealthResponse(batchCommand)
                    bleController.command0502SessionGate.activeTicket(bleController.f01ConnectionSession)?.let { ticket ->
                        bleController.command0502Timers.observeBatch(ticket)
                    }
                }
                // Transport activity is noted for every dc01 or dc02 chunk, whether or not it
                // carries a batch header.
                bleController.command0502Timers.noteBatchTransportActivity()
            }
            // Raw dc02 bytes are traced in verbose mode, or whenever the general notify gate is
            // closed.
            if (source == "dc02" && (bleController.shouldTraceVerboseDc02Notify() || !bleController.shouldProcessIncomingBleNotify())) {
                bleController.traceDc02NotifyBytes(rawBytes, payload)
            }
            val payloads = if (source == "dc01" || source == "dc02") {
                // Chunks from dc01 and dc02 go through the assembler, keyed by session and source,
                // which returns the list of payloads to handle; other sources are handled as the
                // single decoded payload.
                bleController.notifyFrameAssembler.consume(bleController.f01ConnectionSession, source, payload)
            } else {
                listOf(payload)
            }
            // If the assembler reports a pending batch command for this session and source, it is
            // noted and fed to the timers the same way as a header seen above.
            bleController.notifyFrameAssembler.pendingBatchCommand(bleController.f01ConnectionSession, source)?.let { pendingCmd ->
                bleController.noteCommand0502HealthResponse(pendingCmd)
                bleController.command0502SessionGate.activeTicket(bleController.f01ConnectionSession)?.let { ticket ->
                    bleController.command0502Timers.observeBatch(ticket)
                }
            }
            for (data in payloads) {
                if ((source == "dc01" || source == "dc02") && data.isNotBlank()) {
                    val nowMs = System.currentTimeMillis()
                    val clearAckAge = nowMs - bleController.lastHistoryClearAckAtMs
                    // Phase tag for the journal. Within 0 to 5000 ms after the last history-clear
                    // ack, the tag names that command: an ack at 10000 and now 13000 give age 3000
                    // and an after_clear_ack tag, while now 16000 falls through to sync_active or
                    // outside_sync. A zero ack time or a negative age never matches.
                    val phase = when {
                        bleController.lastHistoryClearAckAtMs > 0L && clearAckAge in 0L..5_000L ->
                            "after_clear_ack_${bleController.lastHistoryClearAckCommand}"
                        bleController.isSyncing() -> "sync_active"
                        else -> "outside_sync"
                    }
                    // A failed journal write is only traced; the payload is still processed below.
                    if (!bleController.historyInbox.journalRawUplink(
                            gatt.device?.address.orEmpty(),
                            bleController.f01ConnectionSession,
                            source,
                            phase,
                            data
                        )
                    ) {
                        bleController.trace("f01_uplink_journal_failed source=$source phase=$phase")
                    }
                }
                // Payloads rejected by the per-payload gate are skipped. The drop trace is limited
                // to one per 30000 ms, timed with lastDeviceResponseAtMs, which was set at the top
                // of this callback.
                if (!bleController.shouldProcessIncomingBleNotify(data)) {
                    val nowMs = bleController.lastDeviceResponseAtMs
                    if (nowMs - bleController.lastBackgroundNotifyDropTraceAtMs >= 30_000L) {
                        bleController.lastBackgroundNotifyDropTraceAtMs = nowMs
                        bleController.trace(
                            "ble_notify_drop_background_idle src=$source bytes=${rawBytes.size} ready=${bleController.connectReady} syncing=${bleController.isSyncing()} ota=${bleController.otaInProgress} realtime=${bleController.hasRealtimeRunning()}"
                        )
                    }
                    continue
                }
                // Reaching here with the general gate closed means this payload passed its own
                // check, which is traced with its first 96 characters.
                if (!bleController.shouldProcessIncomingBleNotify() && data.isNotBlank()) {
                    bleController.trace("ble_notify_process_background_protocol src=$source bytes=${rawBytes.size} raw=${data.take(96)}")
                }
                // A payload that differs from the raw chunk came out of assembly, so its first 160
                // characters are traced.
                if (data != payload) {
                    bleController.trace("ble_notify_assembled src=$source length=${data.length} ascii_head=${data.take(160)}")
                }
                bleController.parsePacket(data, source)
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            // RSSI results are only checked against the current GATT; they neither hop to the main
            // looper nor cancel a pending handover.
            if (!bleController.isCurrentGattCallback(gatt)) return
            bleController.handleRemoteRssi(rssi, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                bleController.mainHandler.post { onCharacteristicWrite(gatt, characteristic, status) }
                return
            }
            bleController.trace("gatt_callback_raw callback=characteristic_write status=$status uuid=${characteristic.uuid} addr=${gatt.device?.address.orEmpty()} gattHash=${System.identityHashCode(gatt)} current=${bleController.isCurrentGattCallback(gatt)}")
            if (!bleController.isCurrentGattCallback(gatt)) {
                bleController.trace("gatt_callback_drop callback=characteristic_write status=$status uuid=${characteristic.uuid}")
                return
            }
            if (bleController.pendingHandoverGatt != null && bleController.bluetoothGatt === gatt) {
                bleController.cancelPendingHandover("old_write_callback")
                bleController.trace("gatt_handover_old_wins callback=characteristic_write")
            }
            bleController.trace("gatt_write status=$status uuid=${characteristic.uuid}")
            // OTA write results go to whatever waits on otaWriteLatch, through the stored status
            // and a countdown, and skip the normal write bookkeeping.
            if (characteristic.uuid == bleController.otaWriteUuid) {
                bleController.otaWriteStatus = status
                bleController.otaWriteLatch?.countDown()
                return
            }
            val expectedWriteUuid = bleController.writeCharacteristic?.uuid
            // Only a completion for the write in flight, on the current write characteristic, is
            // treated as a normal write; anything else is traced as unexpected.
            if (bleController.writeInFlight && expectedWriteUuid != null && characteristic.uuid == expectedWriteUuid) {
                val writeTags = F01WriteTagParser.parse(bleController.lastWriteTag)
                // The in-flight sequence, session and start time are captured before the watchdog
                // is cancelled and writeInFlight cleared, so the trace reports the finished write.
                val completeSequence = bleController.inFlightWriteSequence
                val completeSession = bleController.inFlightWriteSession
                val writeStartedAtMs = bleController.inFlightWriteStartedAtMs
                val writeCompletedAtMs = System.currentTimeMillis()
                bleController.cancelWriteCallbackWatchdog("callback_status_$status")
                // writeInFlight is cleared before the success or failure handler runs, so those
                // handlers see no write outstanding.
                bleController.writeInFlight = false
                bleController.previousWriteCompletedAtMs = writeCompletedAtMs
                // The token falls back from command to acknowledgement command to "unknown".
                // Elapsed is -1 when no start time was recorded; a start of 1000 and a completion
                // of 1250 give 250.
                val commandToken = writeTags.command ?: writeTags.acknowledgementCommand ?: "unknown"
                val elapsedMs = if (writeStartedAtMs > 0L) writeCompletedAtMs - writeStartedAtMs else -1L
                bleController.trace("gatt_write_complete command=$commandToken status=$status sequence=$completeSequence session=$completeSession startedAtMs=$writeStartedAtMs completedAtMs=$writeCompletedAtMs elapsedMs=$elapsedMs previousCompletedAtMs=${bleController.previousWriteCompletedAtMs}")
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    bleController.handleNormalWriteSuccess(writeTags)
                } else {
                    bleController.handleNormalWriteFailure(writeTags, status)
                }
            } else {
                bleController.trace("gatt_callback_drop callback=characteristic_write status=$status reason=unexpected_write inFlight=${bleController.writeInFlight} expected=${expectedWriteUuid?.toString().orEmpty()} actual=${characteristic.uuid}")
            }
        }
}
