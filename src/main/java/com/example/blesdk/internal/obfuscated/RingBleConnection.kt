/*
 * Drives one BLE link to a ring through a fixed sequence. connectDevice opens the GATT,
 * onConnectionState starts service discovery, and onServices picks the characteristics and enables
 * notify. requestMtu then asks for a larger MTU, and startRwCommands marks the link READY and sets
 * up registered passthrough channels. Every descriptor and characteristic write passes through one
 * queue with one op in flight; completeIo finishes that op when its GATT callback arrives and
 * starts the next. Each failure goes through fail to onLinkDown, which closes the GATT and reports
 * to connectCallback. A non-manual drop while connecting is first retried up to twice.
 */
package com.example.blesdk.internal.obfuscated

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.example.blesdk.DHBleSdk
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.RingBleError
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.BlePassthroughCallback
import com.example.blesdk.callback.BlePassthroughWriteCallback
import java.util.ArrayDeque
import java.util.UUID

/**
 * GATT 连接管理：连接、发现服务、开启 notify、MTU、串行写队列与重连。
 *
 * The ring's characteristics are chosen by their properties: the command pair is the first
 * characteristic that notifies and a writable one beside it; the OTA characteristic is the first
 * writable one outside that service. The UUIDs below are the ones found on the connected ring.
 * States are the values GattStateNames names (1 IDLE … 12 FAILED). All work runs on the main
 * looper; GATT callbacks are posted there.
 */
@SuppressLint("MissingPermission")
internal object RingBleConnection {

    /**
     * The type decides which completion handler onOtaWriteDone runs for OTA writes. NOTIFY_ENABLE
     * makes processIo write the CCCD descriptor instead of the characteristic.
     */
    enum class GattIoType { RW_WRITE, PXI_WRITE, TELINK_WRITE, PASSTHROUGH_WRITE, NOTIFY_ENABLE }

    private const val IDLE = 1
    private const val WAITING_GATT_RELEASE = 2
    private const val CONNECTING = 3
    private const val WAITING_SERVICE_DISCOVERY = 4
    private const val DISCOVERING_SERVICES = 5
    private const val ENABLING_NOTIFY = 6
    private const val REQUESTING_MTU = 8
    private const val STARTING_RW_COMMANDS = 9
    private const val READY = 10
    private const val DISCONNECTING = 11
    private const val FAILED = 12

    /**
     * Each timeout runs on the main handler and fails the link through fail when it fires.
     * closeGatt cancels all three.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000L
    private const val DISCOVER_TIMEOUT_MS = 10_000L
    private const val IO_TIMEOUT_MS = 5_000L
    /**
     * After a drop during setup, the GATT is closed and this delay passes before startConnect
     * tries again, up to MAX_RECONNECTS times per connectDevice call.
     */
    private const val RECONNECT_DELAY_MS = 1_000L
    private const val MAX_RECONNECTS = 2
    /**
     * The standard Client Characteristic Configuration descriptor; writing it turns notifications
     * or indications on at the remote side.
     */
    private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private val mainHandler = Handler(Looper.getMainLooper())
    private var context: Context? = null

    /**
     * Receives the command-layer events: onData for command notifications, onConnectRetry once
     * setup is done, onDisconnect after a whole frame is written, onConnect when a frame cannot be
     * written, and onText with a failure name. init defaults it to RingBleDataManager.
     */
    var ringListener: DeviceLink? = null
    var connectCallback: RingConnectBleCallback? = null
    var device: BleDevice? = null

    /** 1..5 = NONE/PXI/TELINK/ZK/NORDIC, from the chip platform in the ring's advertisement */
    var platform: Int = 1
    /**
     * Only this object changes state. Several delayed tasks check it, so a stale task does nothing
     * once the state has moved on.
     */
    var state: Int = IDLE
        private set
    /**
     * Starts at the default 23-byte ATT MTU until onMtuChanged reports a successful change.
     * writeRwData splits frames to mtu - 3 bytes.
     */
    var mtu: Int = 23
        private set

    /**
     * Set by onServices from the chosen characteristics and not cleared on disconnect, so they
     * keep the last ring's values.
     */
    var rwServiceUuid: UUID? = null
    var rwAltServiceUuid: UUID? = null
    var rwNotifyUuid: UUID? = null
    var rwWriteUuid: UUID? = null
    /**
     * Only the set that matches the platform (2, 3 or 4) is written, and only when an OTA
     * characteristic exists; the other sets keep earlier values.
     */
    var pxiServiceUuid: UUID? = null
    var pxiCharacteristicUuid: UUID? = null
    var telinkOtaServiceUuid: UUID? = null
    var telinkOtaCharacteristicUuid: UUID? = null
    var zkServiceUuid: UUID? = null
    var zkCharacteristicUuid: UUID? = null
    var zkWriteUuid: UUID? = null

    /**
     * The live GATT. Identity checks against it ignore callbacks from any other BluetoothGatt,
     * such as one already closed.
     */
    private var gatt: BluetoothGatt? = null
    private var rwWrite: BluetoothGattCharacteristic? = null
    private var rwNotify: BluetoothGattCharacteristic? = null
    private var otaCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Counts setup retries; only connectDevice resets it, not a successful connection.
     */
    private var reconnects = 0
    /**
     * Set by disconnectAsync so the next state change ends at IDLE through onLinkDown instead of
     * retrying. onLinkDown clears it.
     */
    private var manualDisconnect = false

    /**
     * One queued GATT write: the bytes for a characteristic or its CCCD, plus a callback that
     * receives the GATT status.
     */
    private class IoOp(
        val type: GattIoType,
        val characteristic: BluetoothGattCharacteristic,
        val data: ByteArray,
        val onDone: (Int) -> Unit
    )

    /**
     * Writes wait here in order. ioInFlight holds the one handed to the stack and awaiting its
     * callback, since a GATT client allows one outstanding operation at a time.
     */
    private val ioQueue = ArrayDeque<IoOp>()
    private var ioInFlight: IoOp? = null

    /**
     * An extra service link opened by the app. Its notify and write characteristics are looked up
     * on each READY and cleared when the link goes down.
     */
    private class PassthroughChannel(
        val serviceUuid: UUID,
        val notifyUuid: UUID,
        val writeUuid: UUID,
        val callback: BlePassthroughCallback
    ) {
        var notify: BluetoothGattCharacteristic? = null
        var write: BluetoothGattCharacteristic? = null
    }

    /**
     * Keyed by channel id. Insertion order sets the order in which startRwCommands sets channels
     * up.
     */
    private val channels = LinkedHashMap<Long, PassthroughChannel>()
    /**
     * Ids start at 1 and grow. openPassthroughChannel takes the next one under a lock, before
     * runMain, on whatever thread the caller uses.
     */
    private var nextChannelId = 1L

    private val connectTimeout = Runnable { fail(RingBleError.CONNECT_TIMEOUT) }
    private val discoverTimeout = Runnable { fail(RingBleError.DISCOVER_TIMEOUT) }
    /**
     * A write with no callback within IO_TIMEOUT_MS fails the whole link. While notify is being
     * enabled, the error names the descriptor.
     */
    private val ioTimeout = Runnable {
        fail(if (state == ENABLING_NOTIFY) RingBleError.NOTIFY_DESCRIPTOR_TIMEOUT else RingBleError.GATT_IO_TIMEOUT)
    }

    /**
     * True from STARTING_RW_COMMANDS on, so it is already true inside startRwCommands before READY
     * is set.
     */
    val isConnected: Boolean
        get() = state == STARTING_RW_COMMANDS || state == READY

    val connected: Boolean
        get() = isConnected

    fun init(context: Context) {
        // Holds the application context rather than the one passed in, when one is available.
        this.context = context.applicationContext ?: context
        // A listener that was set explicitly survives init; only a null one gets the default.
        if (ringListener == null) ringListener = RingBleDataManager
    }

    fun isBluetoothEnabled(): Boolean = adapter()?.isEnabled == true

    private fun adapter(): BluetoothAdapter? =
        (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Runs inline on the main thread, else posts. A call from the main thread therefore takes
     * effect before it returns, and one from another thread takes effect later.
     */
    private fun runMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    fun connectDevice(bleDevice: BleDevice) = runMain {
        // A leftover GATT is closed first, which clears its queue and timeouts; its later
        // callbacks then fail the identity checks.
        if (gatt != null) closeGatt()
        device = bleDevice
        // Chip platforms outside 1..5 fall back to 1, so 0 or 7 becomes 1.
        platform = if (bleDevice.chipPlatform in 1..5) bleDevice.chipPlatform else 1
        reconnects = 0
        manualDisconnect = false
        connectCallback?.onRingConnecting(bleDevice)
        startConnect()
    }

    private fun startConnect() {
        val bleDevice = device ?: return
        val adapter = adapter()
        // Both checks fail through onLinkDown, so connectCallback hears the error even before any
        // GATT exists.
        if (adapter == null || !adapter.isEnabled) {
            fail(RingBleError.BLUETOOTH_DISABLED)
            return
        }
        val mac = bleDevice.bleMac
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            fail(RingBleError.INVALID_ADDRESS)
            return
        }
        state = CONNECTING
        XjLogger.d("RingBleConnection", "connect $mac")
        val remote: BluetoothDevice = adapter.getRemoteDevice(mac)
        // autoConnect false asks for a direct connection over LE. A SecurityException becomes the
        // null case below.
        gatt = try {
            remote.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            null
        }
        if (gatt == null) {
            fail(RingBleError.CONNECT_START_FAILED)
            return
        }
        // onConnectionState cancels this on success, and closeGatt cancels it too; otherwise it
        // fails the link after 15 s.
        mainHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS)
    }

    fun disconnectAsync() = runMain {
        val g = gatt
        if (g == null) {
            // With no GATT there is no link to drop, so only the state is reset and no callback
            // fires.
            state = IDLE
            return@runMain
        }
        manualDisconnect = true
        state = DISCONNECTING
        g.disconnect()
        // Some stacks never report the disconnect of a link that was still coming up.
        mainHandler.postDelayed({ if (state == DISCONNECTING) onLinkDown(RingBleError.MANUAL_DISCONNECT) }, 3_000L)
    }

    /** Reports PASSWORD_AUTH_FAILED to the app, then drops the link. */
    fun failPasswordAuthAsync(reason: String) = runMain {
        XjLogger.d("RingBleConnection", "password auth failed $reason")
        // The reason is only logged; the app gets PASSWORD_AUTH_FAILED.
        fail(RingBleError.PASSWORD_AUTH_FAILED)
    }

    /**
     * Maps GATT status codes to errors. 133, 62 and 8 get their own values, and any other code
     * gets the generic one.
     */
    private fun gattError(status: Int): RingBleError = when (status) {
        133 -> RingBleError.GATT_133
        62 -> RingBleError.GATT_62
        8 -> RingBleError.GATT_8
        else -> RingBleError.GATT_ERROR
    }

    /**
     * The stack calls these on its own thread. Each one posts to the main handler so all state is
     * touched on one thread.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            mainHandler.post { onConnectionState(g, status, newState) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            mainHandler.post { onServices(g, status) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Completes whatever op is in flight, since only one can be outstanding.
            mainHandler.post { if (g === gatt) completeIo(status) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            mainHandler.post { if (g === gatt) completeIo(status) }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            mainHandler.post {
                // A late answer after the state has moved on is dropped. A failed request keeps
                // the old mtu and setup still moves on.
                if (g !== gatt || state != REQUESTING_MTU) return@post
                if (status == BluetoothGatt.GATT_SUCCESS) RingBleConnection.mtu = mtu
                startRwCommands()
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // Copied so the posted handler holds its own bytes.
            val data = value.copyOf()
            mainHandler.post { if (g === gatt) onNotify(characteristic, data) }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The older callback reads the characteristic's value field; null means there is
            // nothing to deliver.
            val data = characteristic.value?.copyOf() ?: return
            mainHandler.post { if (g === gatt) onNotify(characteristic, data) }
        }
    }

    private fun onConnectionState(g: BluetoothGatt, status: Int, newState: Int) {
        if (g !== gatt) return
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // A connected report in any other state, such as a repeated one, is ignored.
            if (state != CONNECTING) return
            mainHandler.removeCallbacks(connectTimeout)
            state = WAITING_SERVICE_DISCOVERY
            state = DISCOVERING_SERVICES
            // The discovery timeout starts before discoverServices, so a callback that never comes
            // fails the link after 10 s.
            mainHandler.postDelayed(discoverTimeout, DISCOVER_TIMEOUT_MS)
            // A refused start fails at once, and closeGatt then cancels the discovery timeout.
            if (!g.discoverServices()) fail(RingBleError.DISCOVER_START_FAILED)
            return
        }
        // Reached by every disconnect report and by a connected report with a non-success status.
        if (manualDisconnect) {
            onLinkDown(RingBleError.MANUAL_DISCONNECT)
        } else if (status != BluetoothGatt.GATT_SUCCESS && !isConnected && reconnects < MAX_RECONNECTS) {
            // The link dropped while coming up (often 133): release the GATT and try again.
            reconnects++
            XjLogger.d("RingBleConnection", "reconnect $reconnects after status $status")
            closeGatt()
            state = WAITING_GATT_RELEASE
            // The state check drops this retry if connectDevice or disconnectAsync ran during the
            // delay.
            mainHandler.postDelayed({ if (state == WAITING_GATT_RELEASE) startConnect() }, RECONNECT_DELAY_MS)
        } else {
            // A clean drop gives DISCONNECTED. A third failure gives the mapped status; for
            // example, status 133 after two retries becomes GATT_133.
            fail(if (status != BluetoothGatt.GATT_SUCCESS) gattError(status) else RingBleError.DISCONNECTED)
        }
    }

    /**
     * True when any bit of mask is set. Infix and binds tighter than !=, so the masked bits are
     * compared with zero.
     */
    private fun hasProperty(c: BluetoothGattCharacteristic, mask: Int) = c.properties and mask != 0

    private fun onServices(g: BluetoothGatt, status: Int) {
        // Drops a late discovery answer for an old GATT or one that arrives after a failure.
        if (g !== gatt || state != DISCOVERING_SERVICES) return
        mainHandler.removeCallbacks(discoverTimeout)
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(RingBleError.DISCOVER_FAILED)
            return
        }
        val services = g.services
        if (services.isNullOrEmpty()) {
            fail(RingBleError.SERVICE_MISSING)
            return
        }
        val notifyMask = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE
        val writeMask = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        // Fails early with its own error when no service offers notify or indicate at all.
        if (services.none { s -> s.characteristics.any { hasProperty(it, notifyMask) } }) {
            fail(RingBleError.NOTIFY_CHARACTERISTIC_MISSING)
            return
        }
        // The command service notifies on one characteristic and takes writes on another; a
        // service whose single characteristic does both (an OTA channel) is the fallback.
        val pairs = services.mapNotNull { s ->
            val notifying = s.characteristics.filter { hasProperty(it, notifyMask) }
            val writable = s.characteristics.filter { hasProperty(it, writeMask) }
            // Within each service, prefers a notifier that cannot be written and a writer other
            // than that notifier. For example, A (notify) and B (write) pair A to B, while a lone
            // C (notify and write) pairs C to C.
            val n = notifying.firstOrNull { it !in writable } ?: notifying.firstOrNull()
            val w = writable.firstOrNull { it !== n } ?: writable.firstOrNull()
            if (n != null && w != null) n to w else null
        }
        // Takes the first service whose pair uses two distinct characteristics, else the first
        // self-paired one, else fails.
        val (notify, write) = pairs.firstOrNull { it.first !== it.second } ?: pairs.firstOrNull() ?: run {
            fail(RingBleError.REQUIRED_SERVICE_INCOMPLETE)
            return
        }
        val rwService = notify.service
        rwNotify = notify
        rwWrite = write
        rwServiceUuid = rwService.uuid
        rwNotifyUuid = notify.uuid
        rwWriteUuid = write.uuid
        // Only characteristics of other services are candidates, in discovery order; the first
        // writable one wins.
        val ota = services.filter { it.uuid != rwService.uuid }.flatMap { it.characteristics }
            .firstOrNull { hasProperty(it, writeMask) }
        otaCharacteristic = ota
        if (ota != null) {
            // Platforms 1 and 5 record no UUIDs here. For 4, the same characteristic is recorded
            // as both the characteristic and the write UUID.
            when (platform) {
                2 -> { pxiServiceUuid = ota.service.uuid; pxiCharacteristicUuid = ota.uuid }
                3 -> { telinkOtaServiceUuid = ota.service.uuid; telinkOtaCharacteristicUuid = ota.uuid }
                4 -> { zkServiceUuid = ota.service.uuid; zkCharacteristicUuid = ota.uuid; zkWriteUuid = ota.uuid }
            }
        }
        state = ENABLING_NOTIFY
        // The command notify comes first, and only its success leads to requestMtu. If it cannot
        // start, fail has already run and setup stops here.
        if (!enableNotify(notify) { status ->
                if (status == BluetoothGatt.GATT_SUCCESS) requestMtu() else fail(RingBleError.NOTIFY_DESCRIPTOR_FAILED)
            }) return
        // Queued behind the command CCCD write, so it runs after that write completes.
        if (ota != null && hasProperty(ota, notifyMask)) {
            // The OTA replies arrive on this characteristic; the link works without it.
            enableNotify(ota, reportFailure = false) { }
        }
    }

    /** Turns notifications on locally and queues the CCCD write; false when that cannot start. */
    private fun enableNotify(
        c: BluetoothGattCharacteristic,
        reportFailure: Boolean = true,
        onDone: (Int) -> Unit
    ): Boolean {
        val g = gatt ?: return false
        val descriptor = c.getDescriptor(CCCD)
        val error = when {
            descriptor == null -> RingBleError.NOTIFY_CCCD_MISSING
            !g.setCharacteristicNotification(c, true) -> RingBleError.NOTIFY_LOCAL_ENABLE_FAILED
            else -> null
        }
        // Problems found before queuing return false. With reportFailure false, the caller decides
        // what the failure means.
        if (error != null) {
            if (reportFailure) fail(error)
            return false
        }
        // Notify is chosen when the characteristic offers both notify and indicate.
        val value = if (hasProperty(c, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        // The CCCD write itself is queued, and onDone receives its GATT status when the write
        // completes.
        ioQueue.addLast(IoOp(GattIoType.NOTIFY_ENABLE, c, value, onDone))
        processIo()
        return true
    }

    private fun requestMtu() {
        val g = gatt ?: return
        state = REQUESTING_MTU
        // If the request cannot even start, setup continues with the current mtu.
        if (!g.requestMtu(247)) startRwCommands()
    }

    /**
     * Runs once per successful setup. The listener hears onConnectRetry while isConnected is
     * already true, then the app gets onRingConnected, then each registered passthrough channel is
     * set up again on the new GATT.
     */
    private fun startRwCommands() {
        state = STARTING_RW_COMMANDS
        ringListener?.onConnectRetry()
        state = READY
        device?.status = BleDevice.STATUS_CONNECTED
        device?.let { connectCallback?.onRingConnected(it) }
        channels.keys.toList().forEach { setupChannel(it) }
    }

    fun writeRwData(data: ByteArray) = runMain {
        val c = rwWrite
        if (gatt == null || c == null) {
            // With no link, the frame is not queued and the listener hears onConnect instead.
            ringListener?.onConnect()
            return@runMain
        }
        // Frames longer than MTU-3 go out in several writes; the frame is done after the last.
        val chunk = maxOf(20, mtu - 3)
        var offset = 0
        while (offset < data.size) {
            val end = minOf(data.size, offset + chunk)
            val last = end == data.size
            // Each chunk is a copy, so later changes to data do not alter queued writes.
            ioQueue.addLast(IoOp(GattIoType.RW_WRITE, c, data.copyOfRange(offset, end)) { status ->
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // A failed chunk drops every queued command write, including chunks of other
                    // frames, and reports once through onConnect.
                    ioQueue.removeAll { it.type == GattIoType.RW_WRITE }
                    ringListener?.onConnect()
                } else if (last) {
                    ringListener?.onDisconnect()
                }
            })
            offset = end
        }
        processIo()
    }

    /** Queues an OTA write; the next OTA step follows its completion. */
    fun enqueueIo(type: GattIoType, data: ByteArray): Boolean {
        // Returns false without queuing when not connected or when no OTA characteristic was
        // found. The check runs on the caller's thread and the queuing on the main thread.
        val c = otaCharacteristic
        if (gatt == null || c == null || !isConnected) return false
        runMain {
            ioQueue.addLast(IoOp(type, c, data) { status -> onOtaWriteDone(type, status) })
            processIo()
        }
        return true
    }

    private fun onOtaWriteDone(type: GattIoType, status: Int) {
        val ok = status == BluetoothGatt.GATT_SUCCESS
        if (type == GattIoType.TELINK_WRITE) {
            // Telink writes report to TelinkOtaSender; all other types go to OtaTransferService.
            if (ok) TelinkOtaSender.onWriteDone() else TelinkOtaSender.fail(5, "Telink OTA write failed $status")
            return
        }
        if (!ok) {
            OtaTransferService.fail(15, "PXI write failed $status")
            return
        }
        // The frames of a batch follow one another; the device answers the batch with its CRC.
        val ota = OtaTransferService
        // Sends the next frame only while a transfer is running and frames remain. With 3 frames,
        // the writes of frames 0 and 1 send frames 1 and 2, and the write of frame 2 sends
        // nothing.
        if (ota.transferring && ota.frameIndex + 1 < ota.frameList.size) {
            ota.frameIndex++
            ota.writeCommand(ota.frameList[ota.frameIndex])
        }
    }

    private fun processIo() {
        // One op at a time: a call while one is in flight returns, and completeIo calls this again
        // later.
        if (ioInFlight != null) return
        val g = gatt ?: return
        // Without a GATT the queue is left as it is; closeGatt is what clears it.
        val op = ioQueue.pollFirst() ?: return
        ioInFlight = op
        // The timeout is armed before the write starts and cancelled in completeIo.
        mainHandler.postDelayed(ioTimeout, IO_TIMEOUT_MS)
        val started = if (op.type == GattIoType.NOTIFY_ENABLE) {
            val descriptor = op.characteristic.getDescriptor(CCCD)
            // API 33 added write methods that take the value and return a status code. Older
            // levels set the value on the object first.
            if (Build.VERSION.SDK_INT >= 33) {
                g.writeDescriptor(descriptor, op.data) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.setValue(op.data) && g.writeDescriptor(descriptor)
            }
        } else {
            val c = op.characteristic
            // Writes with response when the characteristic allows it, else without.
            val writeType = if (hasProperty(c, BluetoothGattCharacteristic.PROPERTY_WRITE)) {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }
            if (Build.VERSION.SDK_INT >= 33) {
                g.writeCharacteristic(c, op.data, writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                c.writeType = writeType
                @Suppress("DEPRECATION")
                c.setValue(op.data) && g.writeCharacteristic(c)
            }
        }
        if (!started) {
            // A command-notify CCCD write that will not start fails setup with its own error. Any
            // other write that will not start completes as GATT_FAILURE, so its callback runs and
            // the queue moves on.
            if (op.type == GattIoType.NOTIFY_ENABLE && state == ENABLING_NOTIFY && op.characteristic === rwNotify) {
                mainHandler.removeCallbacks(ioTimeout)
                ioInFlight = null
                fail(RingBleError.NOTIFY_DESCRIPTOR_START_FAILED)
                return
            }
            completeIo(BluetoothGatt.GATT_FAILURE)
        }
    }

    private fun completeIo(status: Int) {
        // A completion with nothing in flight, such as a late callback after closeGatt, is
        // ignored.
        val op = ioInFlight ?: return
        mainHandler.removeCallbacks(ioTimeout)
        ioInFlight = null
        // onDone runs before the next op starts; any writes it queues go to the back of the queue.
        op.onDone(status)
        processIo()
    }

    private fun onNotify(characteristic: BluetoothGattCharacteristic, data: ByteArray) {
        // Routes by characteristic identity. Command notifications reach
        // DHBleSdk.rawNotifyListener and then ringListener.onData; data from a characteristic that
        // matches nothing is dropped.
        when {
            characteristic === rwNotify -> {
                DHBleSdk.rawNotifyListener?.invoke(data)
                ringListener?.onData(data)
            }
            characteristic === otaCharacteristic -> OtaTransferService.onReceive(data)
            else -> channels.entries.filter { it.value.notify === characteristic }
                .forEach { it.value.callback.onData(it.key, data) }
        }
    }

    fun openPassthroughChannel(
        serviceUuid: UUID,
        notifyUuid: UUID,
        writeUuid: UUID,
        callback: BlePassthroughCallback
    ): Long {
        // Returns the id at once while registration happens on the main thread. The channel is set
        // up now only when READY, else by the next startRwCommands.
        val id = synchronized(channels) { nextChannelId++ }
        runMain {
            channels[id] = PassthroughChannel(serviceUuid, notifyUuid, writeUuid, callback)
            if (state == READY) setupChannel(id)
        }
        return id
    }

    private fun setupChannel(id: Long) {
        val channel = channels[id] ?: return
        // Looked up by UUID on the current GATT. Without the service or characteristics, the
        // channel reports unavailable and stays registered for the next connection.
        val service = gatt?.getService(channel.serviceUuid)
        val notify = service?.getCharacteristic(channel.notifyUuid)
        val write = service?.getCharacteristic(channel.writeUuid)
        if (notify == null || write == null) {
            channel.callback.onUnavailable(id, "service or characteristic missing")
            return
        }
        channel.notify = notify
        channel.write = write
        // reportFailure is false, so a channel problem never drops the ring link.
        val started = enableNotify(notify, reportFailure = false) { status ->
            if (status == BluetoothGatt.GATT_SUCCESS) {
                channel.callback.onReady(id)
            } else {
                channel.callback.onUnavailable(id, "notify enable failed $status")
            }
        }
        if (!started) channel.callback.onUnavailable(id, "notify enable failed")
    }

    fun writePassthrough(channelId: Long, data: ByteArray, callback: BlePassthroughWriteCallback) = runMain {
        val write = channels[channelId]?.write
        // Fails at once with GATT_FAILURE when the link or the channel's write characteristic is
        // not ready.
        if (gatt == null || write == null || !isConnected) {
            callback.onResult(false, BluetoothGatt.GATT_FAILURE)
            return@runMain
        }
        ioQueue.addLast(IoOp(GattIoType.PASSTHROUGH_WRITE, write, data) { status ->
            callback.onResult(status == BluetoothGatt.GATT_SUCCESS, status)
        })
        processIo()
    }

    fun removePassthroughChannelAsync(channelId: Long) = runMain {
        // Unknown ids are ignored. A removed channel's notification is switched off locally only,
        // with no CCCD write.
        val channel = channels.remove(channelId) ?: return@runMain
        channel.notify?.let { gatt?.setCharacteristicNotification(it, false) }
        channel.callback.onDisconnected(channelId)
    }

    private fun fail(error: RingBleError) {
        XjLogger.d("RingBleConnection", "fail $error state=${GattStateNames.getStateName(state)}")
        onLinkDown(error)
    }

    /** Releases the GATT, tells the command layer and the app that the link is gone. */
    private fun onLinkDown(reason: RingBleError) {
        // Read before closeGatt clears gatt, so the listener hears onText only when a GATT or a
        // ready link existed.
        val wasUp = gatt != null || isConnected
        closeGatt()
        // Manual disconnects end in IDLE and everything else ends in FAILED; either way a new
        // connectDevice starts afresh.
        state = if (reason == RingBleError.MANUAL_DISCONNECT) IDLE else FAILED
        manualDisconnect = false
        device?.status = BleDevice.STATUS_DISCONNECT
        // Channels stay registered. Those that were set up hear onDisconnected, and all of them
        // lose their characteristics until the next READY.
        channels.forEach { (id, channel) ->
            if (channel.notify != null) channel.callback.onDisconnected(id)
            channel.notify = null
            channel.write = null
        }
        if (wasUp) ringListener?.onText(reason.name)
        // connectCallback hears onRingConnectFailed on every path, a manual disconnect included.
        connectCallback?.onRingConnectFailed(device, reason)
    }

    /**
     * Cancels every timeout and drops queued and in-flight writes without calling their callbacks,
     * so a pending writeRwData or writePassthrough callback never runs.
     */
    private fun closeGatt() {
        mainHandler.removeCallbacks(connectTimeout)
        mainHandler.removeCallbacks(discoverTimeout)
        mainHandler.removeCallbacks(ioTimeout)
        ioQueue.clear()
        ioInFlight = null
        rwWrite = null
        rwNotify = null
        otaCharacteristic = null
        gatt?.let {
            // Calls disconnect and then close on the GATT client without waiting for a state
            // callback.
            it.disconnect()
            it.close()
        }
        gatt = null
    }
}
