/*
 * Runs command batches to a BLE ring one frame at a time and routes each reply, write result or
 * timeout to the next step. enqueueBatch appends a PacketGroupList and calls processBatchQueue.
 * processBatchQueue takes the current group of the head batch and passes it to beginSend, which
 * builds the frame, arms a 5-second timeout on the main-thread Handler and writes it through
 * RingBleConnection. The DeviceLink callbacks feed notifications into onData, which assembles a
 * frame in notifyBuffer; handleProtocolFrame then matches it to the current command and, by
 * CommandKind, either finishes it or writes a follow-up frame. finishCurrentCmd advances
 * groupIndex and re-enters processBatchQueue, so batches and their groups run in queue order.
 * onText drops all queued work and per-link state.
 */
package com.example.blesdk.internal.obfuscated

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.blesdk.bean.function.RecordStatusBean
import com.example.blesdk.bean.function.SupportMenuBean
import com.example.blesdk.bean.function.TouchEventBean
import com.example.blesdk.blering.DevicePushType
import com.example.blesdk.blering.OnDevicePushListener
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.utils.BlueToothUtils
import com.example.blesdk.utils.ByteConvertUtil
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.collections.ArrayDeque

internal object RingBleDataManager : DeviceLink {
    /**
     * Registers this object as the connection listener on first access, so callbacks reach it only
     * after something has touched the object.
     */
    init {
        RingBleConnection.ringListener = this
    }
    /**
     * FIFO of batches; the head stays in the queue while it runs and is removed only once its
     * groupIndex passes the last group.
     */
    val batchQueue = ArrayDeque<PacketGroupList>()
    /**
     * Head batch being worked on; null means processBatchQueue takes the queue head next.
     */
    var currentBatch: PacketGroupList? = null
    /**
     * Set in GET_DEL_GET_DEL after a reply with no data beyond its header, so the next DELETE
     * reply delivers the accumulated buffer instead of asking again.
     */
    var sleepDeletePending = false
    /**
     * Gathers notification chunks until a whole frame is present; reset after each handled frame,
     * on a bad magic byte, on timeout and on teardown.
     */
    val notifyBuffer = ByteArrayOutputStream()
    /**
     * Joins data-key payloads across several replies: the first payload is kept whole and later
     * ones are added without their first 3 bytes.
     */
    val healthDataBuffer = ByteArrayOutputStream()
    var functionMenu: SupportMenuBean? = null
    /**
     * True from sending the init batch's password command until the device answers;
     * failPasswordAuth acts only while it is set.
     */
    var passwordAuthPending = false
    /**
     * Sent with a READ in the init batch and replaced when the device accepts a new password.
     */
    var devicePassword = BleCodec.toPasswordBytes(null)
    /**
     * When non-null, the init batch sends it with DELETE instead of devicePassword; it is adopted
     * on acceptance and cleared on teardown.
     */
    var pendingPassword: ByteArray? = null


    /**
     * Drops the whole batch when Bluetooth is off or the link is down, failing callbacks only for
     * the first group's key; an empty groups list would throw at groups[0].
     */
    fun enqueueBatch(batch: PacketGroupList) {
        synchronized(this) {
            if (!RingBleConnection.isBluetoothEnabled()) {
                BleResultHelper.getInstance().failCallbacks(batch.groups[0].cmdKey.code)
                return
            }
            if (!RingBleConnection.connected) {
                BleResultHelper.getInstance().failCallbacks(batch.groups[0].cmdKey.code)
                return
            }
            batchQueue.addLast(batch)
            XjLogger.d("RingBleDataManager", "enqueueBatch ${batchQueue.size}")
            // Starts sending at once if nothing is in flight; otherwise processBatchQueue returns
            // because the current command is not in WAIT.
            processBatchQueue()
        }
    }

    /**
     * Builds the five-frame init batch: session with user id 1 as 4 bytes, time zone, current
     * time, function list read and password. isPasswordAuthCmd matches on the batch name, so that
     * string has to stay exactly the same.
     */
    override fun onConnectRetry() {
        XjLogger.d("CmdHelper", "getSessionCmd userId=1")
        enqueueBatch(
            PacketGroupList(
                listOf(
                    CommandFrame(
                        CommandKind.SET_ACK,
                        BleKey.BLE_KEY_SESSION,
                        OperationType.CREATE,
                        ByteConvertUtil.IntToBin(1, 4),
                        false
                    ),
                    CommandFrame(
                        CommandKind.SET_ACK,
                        BleKey.BLE_KEY_TIME_ZONE,
                        OperationType.UPDATE,
                        ByteArray(2).apply {
                            // Offset in quarter hours, truncated toward zero: an offset of 5.5
                            // gives 22 and -3 gives -12, stored as the byte 0xF4.
                            this[0] = (BlueToothUtils.getTimeZone() * 4).toInt().toByte()
                            XjLogger.d("CmdHelper", "getZoneCmd ${this[0]}")
                            // Second byte is 3 when the device brand string contains one
                            // particular lowercase brand name, and 2 otherwise.
                            this[1] = if (ByteConvertUtil.getDeviceBrand().contains("samsung")) 3 else 2
                        },
                        false
                    ),
                    CommandFrame(CommandKind.SET_ACK, BleKey.BLE_KEY_TIME, OperationType.UPDATE, ByteArray(0), false),
                    CommandFrame(
                        CommandKind.GET_ACK,
                        BleKey.BLE_KEY_FUNCTION_LIST_V2,
                        OperationType.READ,
                        ByteArray(0),
                        false
                    ),
                    CommandFrame(
                        CommandKind.GET_ACK,
                        BleKey.BLE_KEY_DEVICE_PASSWORD,
                        pendingPassword?.let { OperationType.DELETE } ?: OperationType.READ,
                        pendingPassword ?: devicePassword,
                        false
                    ),
                ), "SDK init set"
            )
        )
    }

    /**
     * When the head batch has no groups left, it is removed, its onFinish is posted to the main
     * thread and the next batch is started by recursion.
     */
    @Synchronized
    fun processBatchQueue() {
        if (currentBatch == null) currentBatch = batchQueue.firstOrNull() ?: return
        val batch = currentBatch ?: return
        if (batch.groupIndex >= batch.groups.size) {
            currentBatch = null
            batchQueue.removeFirstOrNull()
            XjLogger.d("RingBleDataManager", "finishCurrentBatch ${batchQueue.size}")
            batch.onFinish?.let { mainHandler.post(it) }
            processBatchQueue()
            return
        }
        // Selects the group at groupIndex as the one in flight; it stays selected until
        // finishCurrentCmd or a skip clears it.
        if (batch.currentGroup == null) {
            val cmd = batch.let {
                if (it.groupIndex >= it.groups.size) null else it.groups[it.groupIndex].also { group ->
                    batch.currentGroup = group
                }
            }
            if (cmd == null) return
        }
        val cmd = batch.currentGroup ?: return
        // Only a WAIT command starts; a SENDING one is already in flight, so repeated calls do
        // nothing.
        if (cmd.state != TransferState.WAIT) return
        // Skips the init password command unless the menu reports password support; a null
        // functionMenu also skips it because the comparison is with true.
        if (isPasswordAuthCmd(cmd) && functionMenu?.isSupportDevicePasswordAuth() != true) {
            cmd.state = TransferState.FINISH
            batch.currentGroup = null
            batch.groupIndex++
            processBatchQueue()
            return
        }
        // Marks auth as pending before the write so that a reply, timeout or write failure can
        // settle it.
        if (isPasswordAuthCmd(cmd)) {
            passwordAuthPending = true
        }
        beginSend(cmd)
    }

    @Synchronized
    fun beginSend(cmd: CommandFrame) {
        // Clears earlier record list items so a new listing does not mix with an old one.
        if (cmd.state == TransferState.WAIT && cmd.cmdKey == BleKey.BLE_KEY_RECORD_FILE_LIST) {
            BleResultHelper.getInstance().recordFileItems.clear()
        }
        // Reads the first four payload bytes as a big-endian expected size: 00 00 10 00 gives
        // 4096; a shorter payload gives 0.
        if (cmd.state == TransferState.WAIT && cmd.cmdKey == BleKey.BLE_KEY_RECORD_TRANSFER_FILE) {
            val payload = cmd.cmdPayload
            BleResultHelper.getInstance().resetTransfer(
                if (payload.size < 4) {
                    0L
                } else {
                    ((payload[0].toLong() and 0xffL) shl 24) or
                        ((payload[1].toLong() and 0xffL) shl 16) or
                        ((payload[2].toLong() and 0xffL) shl 8) or
                        (payload[3].toLong() and 0xffL)
                },
            )
        }
        // A fresh health read starts from an empty buffer and clears the sleep-delete flag.
        if (cmd.state == TransferState.WAIT &&
            cmd.cmdKey.isDataKey() &&
            cmd.cmdKeyFlag == OperationType.READ
        ) {
            resetHealthBuffer("new health read ${cmd.cmdKey}")
        }
        cmd.state = TransferState.SENDING
        cmd.sent = false
        cmd.received = false
        // retryCount starts at 0, so a timeout or write failure can resend twice before the
        // command fails.
        cmd.retryCount = 0
        cmd.pendingFrames.clear()
        // The timeout is armed before the write, so a write that never completes still ends in
        // retry or failure.
        scheduleCmdTimeout()
        // lastFrame is kept so resendCmd writes exactly the same bytes.
        cmd.lastFrame = if (cmd.cmdKey == BleKey.BLE_KEY_TIME) {
            Log.e("", "buildSetTimePayload" );
            val bytes = cmd.cmdPayload;
            // An empty time payload is filled with the local time as year minus 2000, month
            // (Calendar months start at 0, hence +1), day, hour, minute and second; a 6-byte
            // payload is used as given and any other length throws.
            val payload = if (bytes.isEmpty()) {
                val calendar = Calendar.getInstance();
                byteArrayOf(
                    (calendar[Calendar.YEAR] - 2000).toByte(), (calendar[Calendar.MONTH] + 1).toByte(),
                    calendar[Calendar.DAY_OF_MONTH].toByte(), calendar[Calendar.HOUR_OF_DAY].toByte(),
                    calendar[Calendar.MINUTE].toByte(), calendar[Calendar.SECOND].toByte()
                )
            } else if (bytes.size == 6) {
                bytes
            } else {
                throw IllegalArgumentException("BLE_KEY_TIME payload must contain 6 bytes")
            }
            cmd.buildFrame(payload)
        } else {
            cmd.buildFrame(cmd.cmdPayload)
        }
        RingBleConnection.writeRwData(cmd.lastFrame,)
    }

    fun isPasswordAuthCmd(cmd: CommandFrame): Boolean {
        // Only the password key inside the init batch counts; password commands sent through
        // sendCommand take the normal path.
        return cmd.cmdKey == BleKey.BLE_KEY_DEVICE_PASSWORD && currentBatch?.name == "SDK init set"
    }

    /**
     * Acts once per pending auth and does not finish the command, so the queue stays on the
     * password command.
     */
    fun failPasswordAuth(reason: String) {
        if (!passwordAuthPending) return
        passwordAuthPending = false
        XjLogger.d("RingBleDataManager", "password_auth_failed reason=$reason")
        RingBleConnection.failPasswordAuthAsync(reason)
    }

    /**
     * Timeouts are posted to the main looper, so cmdTimeoutRunnable runs on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs 5 s after the last arm. retryCount 1 and 2 resend; the third timeout fails the
     * command's callbacks with code 5. BLE_KEY_IDENTITY is never resent.
     */
    val cmdTimeoutRunnable = Runnable {
        val cmd = currentBatch?.currentGroup ?: return@Runnable
        XjLogger.d("RingBleDataManager", "cmdTimeoutRunnable 发送超时 ${cmd.cmdKey}")
        // Drops any partial frame so the reply to the resend is parsed from its first byte.
        notifyBuffer.reset()
        cmd.retryCount++
        if (cmd.retryCount <= 2 && cmd.cmdKey != BleKey.BLE_KEY_IDENTITY) {
            resendCmd(cmd)
        } else {
            if (cmd.cmdKey.isDataKey()) {
                resetHealthBuffer("timeout ${cmd.cmdKey}")
            }
            if (cmd.cmdKey.isRecordFileOperation()) {
                BleResultHelper.getInstance().recordFileItems.clear()
                BleResultHelper.getInstance().resetTransfer(0L)
            }
            BleResultHelper.getInstance().findCallbacks(cmd.cmdKey.code)
                .forEach { it.onFail(cmd.cmdKey.code, 5) }
            // The init password command reports auth failure instead of advancing the queue.
            if (isPasswordAuthCmd(cmd)) {
                failPasswordAuth("timeout")
            } else {
                finishCurrentCmd()
            }
        }
    }
    fun scheduleCmdTimeout() {
        // Removing first keeps at most one pending timeout and restarts the full 5 s window.
        mainHandler.removeCallbacks(cmdTimeoutRunnable)
        mainHandler.postDelayed(cmdTimeoutRunnable, 5000L)
    }

    /**
     * Resets per-send flags but keeps retryCount, so timeouts and write failures share one retry
     * budget.
     */
    fun resendCmd(cmd: CommandFrame) {
        cmd.state = TransferState.SENDING
        cmd.sent = false
        cmd.received = false
        cmd.pendingFrames.clear()
        XjLogger.d("RingBleDataManager", "resendCmd 重发 ${cmd.retryCount}")
        scheduleCmdTimeout()
        RingBleConnection.writeRwData(cmd.lastFrame,)
    }

    /**
     * Cancels the timeout before anything else; with no current group, nothing more happens.
     */
    fun finishCurrentCmd() {
        mainHandler.removeCallbacks(cmdTimeoutRunnable)
        val cmd = currentBatch?.currentGroup ?: return
        XjLogger.d("RingBleDataManager", "finishCurrentCmd cmdKey ${cmd.cmdKey}")
        cmd.state = TransferState.FINISH
        currentBatch!!.currentGroup = null
        currentBatch!!.groupIndex++
        processBatchQueue()
    }

    /**
     * Treated as a failed write of the current command. With a shared retry count, one timeout and
     * then one failure reach 2 and resend; the next failure reaches 3 and fails callbacks with
     * code 1.
     */
    override fun onConnect() { synchronized(this) {
        val cmd = currentBatch?.currentGroup ?: return
        cmd.retryCount++
        if (cmd.retryCount <= 2) {
            resendCmd(cmd)
            return
        }
        if (cmd.cmdKey.isDataKey()) {
            resetHealthBuffer("write fail ${cmd.cmdKey}")
        }
        if (cmd.cmdKey.isRecordFileOperation()) {
            BleResultHelper.getInstance().recordFileItems.clear()
            BleResultHelper.getInstance().resetTransfer(0L)
        }
        // The init password command reports auth failure without callbacks and without advancing.
        if (isPasswordAuthCmd(cmd)) {
            failPasswordAuth("write_failed")
            return
        }
        BleResultHelper.getInstance().findCallbacks(cmd.cmdKey.code)
            .forEach { it.onFail(cmd.cmdKey.code, 1) }
        finishCurrentCmd()
    }}

    /**
     * Marks the current command as sent, then handles replies that arrived before it was marked.
     */
    override fun onDisconnect() { synchronized(this) {
        val cmd = currentBatch?.currentGroup ?: return
        cmd.sent = true
        // Replays parked data and record frames in arrival order; pendingFrames is cleared first
        // so the replay does not add to the list it reads.
        if (cmd.pendingFrames.isNotEmpty()) {
            val pendingFrames = cmd.pendingFrames.toList()
            cmd.pendingFrames.clear()
            for (frame in pendingFrames) {
                // Stops once a replayed frame has finished the command or another command has
                // taken its place.
                if (currentBatch?.currentGroup !== cmd) return
                handleProtocolFrame(frame)
            }
            return
        }
        // Without parked frames, finishes once sent when the command's encrypted flag is set or a
        // reply has already arrived.
        if (cmd.sent && (cmd.encrypted || cmd.received)) {
            finishCurrentCmd()
        }
    }}

    /**
     * Tears down per-link state: cancels the timeout, ends the current measurement and clears
     * record and frame buffers.
     */
    override fun onText(text: String) {
        mainHandler.removeCallbacks(cmdTimeoutRunnable)
        HealthMeasurementHelper.finishCurrent()
        BleResultHelper.getInstance().recordFileItems.clear()
        BleResultHelper.getInstance().resetTransfer(0L)
        notifyBuffer.reset()
        resetHealthBuffer("disconnect $text")
        synchronized(this) {
            // Every group of every queued batch, including the one in flight, gets a fail callback
            // before the queue is emptied.
            batchQueue.forEach { batch ->
                batch.groups.forEach {
                    BleResultHelper.getInstance().failCallbacks(it.cmdKey.code)
                }
            }
            batchQueue.clear()
            currentBatch = null
        }
        // Clearing the menu, auth flag and pending password makes the next init batch start from a
        // fresh state.
        functionMenu = null
        passwordAuthPending = false
        pendingPassword = null
    }

    /**
     * Header layout: magic, protocol flag, 2-byte big-endian length, 2 reserved bytes, 2-byte key,
     * 1-byte operation. The payload is copied from offset 6, so it includes key and operation: 13
     * buffered bytes give a 7-byte payload, which must match a length of 7. With fewer than 9
     * bytes, parsing waits for more data.
     */
    override fun onData(value: ByteArray) {
        notifyBuffer.write(value)
        val data = notifyBuffer.toByteArray()
        val frame = if (data.size < 9) {
            null
        } else {
            BleProtocolFrame(
                magic = data[0].toInt() and 0xff,
                protocolFlag = data[1].toInt() and 0xff,
                payloadLength = ((data[2].toInt() and 0xff) shl 8) or (data[3].toInt() and 0xff),
                reserved = ((data[4].toInt() and 0xff) shl 8) or (data[5].toInt() and 0xff),
                bleKey = BleKey.values().firstOrNull { it.code == ((data[6].toInt() and 0xff) shl 8) or (data[7].toInt() and 0xff) } ?: BleKey.BLE_KEY_NONE,
                keyFlag = OperationType.values().firstOrNull { it.code == data[8].toInt() and 0xff } ?: OperationType.UPDATE,
                payload = data.copyOfRange(6, data.size)
            )
        }
        if (frame == null) return
        // A wrong first byte means the buffer is out of step, so all of it is dropped.
        if (frame.magic != 0xab) {
            XjLogger.d("RingBleDataManager", "onNotify invalid magic=0x${frame.magic.toString(16)}, discard notifyBuffer")
            notifyBuffer.reset()
            return
        }
        // An incomplete frame stays in the buffer until more chunks arrive.
        if (frame.payload.size != frame.payloadLength) return;
        // Frames flagged 0x21 are unsolicited pushes: they go to push listeners and are never
        // matched against the current command.
        if (frame.protocolFlag == 0x21) {
            XjLogger.d("RingBleDataManager", "handleProtocol 0x21 push payload ${ByteConvertUtil.bytesToHexString(frame.payload)}")
            notifyBuffer.reset()
            val listeners: CopyOnWriteArrayList<OnDevicePushListener> = DevicePushDispatcher.listeners
            val pair = when (frame.bleKey) {
                BleKey.BLE_KEY_POWER -> DevicePushType.POWER to BleResultHelper.analysisPower(frame.payload)
                BleKey.BLE_KEY_RECORD_STATUS -> {
                    val bean: RecordStatusBean? = BleResultHelper.analysisRecordStatus(frame.payload)
                    bean?.let { DevicePushType.RECORD_STATUS to it }
                }
                BleKey.BLE_KEY_TOUCH_EVENT -> {
                    val payload = frame.payload
                    val bean = if (payload.size < 5) {
                        XjLogger.d("BleResultHelper", "parseTouchEvent short frame length=${payload.size}")
                        null
                    } else {
                        // Indices 3 and 4 are the first two bytes after the 2-byte key and 1-byte
                        // operation.
                        TouchEventBean(ByteConvertUtil.Byte2Int(payload[3]), ByteConvertUtil.Byte2Int(payload[4]))
                    }
                    bean?.let { DevicePushType.TOUCH_EVENT to it }
                }
                else -> {
                    XjLogger.d("", "${frame.bleKey}")
                    null
                }
            }
            // Pushes that do not parse, or that have unhandled keys, are dropped; the buffer has
            // already been reset.
            if (pair == null) return

            DevicePushDispatcher.dispatch(pair.first, pair.second)
            return
        }
        // Frames other than 0x11 get an empty SET_ACK with the same key and operation, queued as
        // its own batch, unless a command is mid-send, in which case no ack is sent.
        if (frame.protocolFlag != 0x11) {
            val ack = CommandFrame(CommandKind.SET_ACK, frame.bleKey, frame.keyFlag, ByteArray(0), true)
            if (currentBatch?.currentGroup?.state == TransferState.SENDING) {
                XjLogger.d("RingBleDataManager", "")
            } else {
                enqueueBatch(PacketGroupList(listOf(ack), ""))
            }
        }
        handleProtocolFrame(frame)
        notifyBuffer.reset()
    }

    /**
     * Frames that are neither data nor record keys are parsed at once, whether or not they answer
     * the current command; data and record frames are parsed only through the accumulation below.
     */
    fun handleProtocolFrame(frame: BleProtocolFrame) {
        if (frame.bleKey == BleKey.BLE_KEY_RECORD_TRANSFER_FILE) {
            XjLogger.d("RingBleDataManager", "handleProtocol record file packet size=${frame.payload.size}")
        } else {
            XjLogger.d("RingBleDataManager", "handleProtocol payload ${ByteConvertUtil.bytesToHexString(frame.payload)}")
        }
        if (!frame.bleKey.isDataKey() && !frame.bleKey.isRecordFileOperation()) {
            BleResultHelper.getInstance().handleFrame(frame)
        }
        val cmd = currentBatch?.currentGroup ?: return
        // A frame for another key leaves the current command untouched.
        if (cmd.cmdKey != frame.bleKey) return
        cmd.received = true
        if (isPasswordAuthCmd(cmd) && passwordAuthPending) {
            // payload[3] is the first byte after key and operation; 0 means accepted. The pending
            // password is then adopted and the function menu is reported to the connect callback.
            if (frame.payload.size > 3 && (frame.payload[3].toInt() and 0xff) == 0) {
                passwordAuthPending = false
                pendingPassword?.let { devicePassword = it }
                pendingPassword = null
                functionMenu?.let {
                    val callback: RingConnectBleCallback? = RingBleConnection.connectCallback
                    callback?.onRingDidFunctionMenu(RingBleConnection.device!!, it)
                }
            } else {
                failPasswordAuth("device_rejected")
                return
            }
        }
        // A successful password UPDATE stores the new password.
        if (cmd.cmdKey == BleKey.BLE_KEY_DEVICE_PASSWORD &&
            cmd.cmdKeyFlag == OperationType.UPDATE &&
            frame.payload.size > 3 &&
            (frame.payload[3].toInt() and 0xff) == 0
        ) {
            devicePassword = cmd.cmdPayload
        }
        // A reply that arrives before the write is confirmed parks data and record frames for
        // onDisconnect to replay; any other reply only sets received, and onDisconnect finishes
        // the command.
        if (!cmd.sent) {
            if (frame.bleKey.isDataKey() || frame.bleKey.isRecordFileOperation()) {
                cmd.pendingFrames.addLast(frame)
            }
            return
        }
        // The first payload keeps its 3-byte key/operation header and later ones drop it, giving
        // one header in total: payloads of 10 and 8 bytes become 15.
        if (frame.bleKey.isDataKey() && frame.payloadLength > 3) {
            if (healthDataBuffer.size() == 0) {
                healthDataBuffer.write(frame.payload)
            } else {
                healthDataBuffer.write(frame.payload, 3, frame.payload.size - 3)
            }
        }
        // Single-reply kinds finish on the first matching reply. Multi-step kinds clear sent and
        // received and re-arm the timeout before each follow-up, so the next reply again waits for
        // write confirmation.
        when (cmd.cmdSendType) {
            CommandKind.SET_ACK,
            CommandKind.GET_ACK,
            CommandKind.ADD_NOTIFY,
            CommandKind.OTHER -> finishCurrentCmd()
            // A reply with data asks again; a reply without data sets sleepDeletePending and asks
            // again; the DELETE reply after that delivers the buffer and finishes; a DELETE reply
            // without the flag asks again.
            CommandKind.GET_DEL_GET_DEL -> {
                if (frame.keyFlag == OperationType.DELETE) {
                    if (sleepDeletePending) {
                        sleepDeletePending = false
                        BleResultHelper.getInstance().handleFrame(
                            frame.copy(payloadLength = healthDataBuffer.size(), payload = healthDataBuffer.toByteArray())
                        )
                        healthDataBuffer.reset()
                        finishCurrentCmd()
                    } else {
                        cmd.received = false
                        cmd.sent = false
                        scheduleCmdTimeout()
                        RingBleConnection.writeRwData(cmd.buildEmptyFrame(),)
                    }
                } else if (frame.payloadLength > 3) {
                    cmd.received = false
                    cmd.sent = false
                    scheduleCmdTimeout()
                    RingBleConnection.writeRwData(cmd.emptyFrame(),)
                } else {
                    sleepDeletePending = true
                    cmd.received = false
                    cmd.sent = false
                    scheduleCmdTimeout()
                    RingBleConnection.writeRwData(cmd.emptyFrame(),)
                }
            }
            // Reads until a DELETE reply, which delivers the whole buffer and finishes.
            CommandKind.GET_GET_DEL -> {
                if (frame.keyFlag == OperationType.DELETE) {
                    BleResultHelper.getInstance().handleFrame(
                        frame.copy(payloadLength = healthDataBuffer.size(), payload = healthDataBuffer.toByteArray())
                    )
                    healthDataBuffer.reset()
                    finishCurrentCmd()
                } else if (frame.payloadLength > 3) {
                    cmd.received = false
                    cmd.sent = false
                    scheduleCmdTimeout()
                    RingBleConnection.writeRwData(cmd.buildEmptyFrame(),)
                } else {
                    cmd.received = false
                    cmd.sent = false
                    scheduleCmdTimeout()
                    RingBleConnection.writeRwData(cmd.emptyFrame(),)
                }
            }
            // Record operations pass every frame to the result helper. A list ends at a payload
            // length of 4 or less (a header and at most one byte); a transfer ends at a short
            // frame only once transferReady is set.
            CommandKind.GET_GET -> {
                if (cmd.cmdKey.isRecordFileOperation()) {
                    BleResultHelper.getInstance().handleFrame(frame)
                    val recordCompleted = when (frame.bleKey) {
                        BleKey.BLE_KEY_RECORD_FILE_LIST -> frame.payloadLength <= 4
                        BleKey.BLE_KEY_RECORD_TRANSFER_FILE -> {
                            frame.payloadLength <= 4
                                && BleResultHelper.getInstance().transferReady
                        }
                        else -> frame.payloadLength <= 3
                    }
                    // A short transfer frame before all records have arrived ends the transfer as failed
                    val shortTransferIncomplete = frame.bleKey == BleKey.BLE_KEY_RECORD_TRANSFER_FILE &&
                        frame.payloadLength <= 4 &&
                        BleResultHelper.getInstance().let {
                            // Fails when the size is unknown or fewer bytes have been collected
                            // than expected.
                            it.fileSize <= 0L || it.fileBuffer.size() < it.fileSize
                        }
                    if (!shortTransferIncomplete && !BleResultHelper.getInstance().transferFailed) {
                        if (!recordCompleted) {
                            if (frame.bleKey == BleKey.BLE_KEY_RECORD_TRANSFER_FILE) {
                                val helper = BleResultHelper.getInstance()
                                val transferCompleted = helper.fileSize > 0 &&
                                    helper.fileBuffer.size() >= helper.fileSize
                                val packetCount = helper.chunkCount
                                // Transfer packets are acknowledged once per 20. Earlier packets
                                // return without writing, so the timeout armed by the last write
                                // keeps running.
                                if (!transferCompleted && packetCount < 20) {
                                    XjLogger.d(
                                        "RingBleDataManager",
                                        "record transfer wait current 20-packet window packet=$packetCount"
                                    )
                                    return
                                }
                                if (transferCompleted) {
                                    XjLogger.d(
                                        "RingBleDataManager",
                                        "record transfer final window complete packet=$packetCount, request finish frame"
                                    )
                                    // Marks the final window so the next short frame counts as
                                    // completion.
                                    helper.transferReady = true
                                } else {
                                    XjLogger.d(
                                        "RingBleDataManager",
                                        "record transfer 20-packet window complete, request next window"
                                    )
                                }
                                // Starts counting the next 20-packet window.
                                helper.chunkCount = 0
                            }
                            cmd.received = false
                            cmd.sent = false
                            scheduleCmdTimeout()
                            RingBleConnection.writeRwData(cmd.buildEmptyFrame(),)
                            return
                        }
                        if (frame.bleKey == BleKey.BLE_KEY_RECORD_TRANSFER_FILE) {
                            BleResultHelper.getInstance().resetTransfer(0L)
                        }
                        finishCurrentCmd()
                        return
                    }
                    // An early short frame or a flagged transfer failure fails callbacks for code
                    // 2056 with code 8 and ends the command.
                    BleResultHelper.getInstance().findCallbacks(2056)
                        .forEach { it.onFail(2056, 8) }
                    BleResultHelper.getInstance().resetTransfer(0L)
                    finishCurrentCmd()
                } else if (frame.payloadLength > 3) {
                    cmd.received = false
                    cmd.sent = false
                    scheduleCmdTimeout()
                    RingBleConnection.writeRwData(cmd.buildEmptyFrame(),)
                } else {
                    BleResultHelper.getInstance().handleFrame(
                        frame.copy(payloadLength = healthDataBuffer.size(), payload = healthDataBuffer.toByteArray())
                    )
                    healthDataBuffer.reset()
                    finishCurrentCmd()
                }
            }
            else -> {}
        }
    }

    fun resetHealthBuffer(reason: String) {
        // Logs only when something is actually discarded.
        if (healthDataBuffer.size() > 0 || sleepDeletePending) {
            XjLogger.d(
                "RingBleDataManager",
                "resetHealthDataBuffer $reason size=${healthDataBuffer.size()} sleepLastDelete=$sleepDeletePending"
            )
        }
        healthDataBuffer.reset()
        sleepDeletePending = false
    }

    /**
     * Wraps one frame in its own batch named after key and operation; that name never equals the
     * init batch name, so password commands sent here skip the auth handling.
     */
    fun sendCommand(bleKey: BleKey, bleKeyFlag: OperationType, payload: ByteArray, sendDataType: CommandKind) {
        enqueueBatch(
            PacketGroupList(
                listOf(
                    CommandFrame(sendDataType, bleKey, bleKeyFlag, payload, false)
                ),
                "$bleKey $bleKeyFlag"
            )
        )
    }

}
