/*
 * Talks to a companion device over Bluetooth LE GATT: it connects, finds a write/notify
 * characteristic pair, enables notifications, and exchanges framed JSON messages to list and join
 * WiFi networks. Every public operation goes through runSessionWithRetry. That calls runSession,
 * which connects, waits for service discovery, builds a CompanionGattSession and then runs the
 * caller's action. The GATT is closed afterwards unless connect() asked to keep it. Outgoing JSON
 * is wrapped by encodeJlFrame and sent in 20-byte chunks. Incoming notification bytes are
 * reassembled by onBytes, parsed into JSON and queued for awaitJson or pollJson. One lock guards
 * the kept connection, the connection-state fields and a trace buffer of at most 1000 lines.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null status means the descriptor-write callback did not arrive in time, and setup is allowed
 * to go on. Only a status that arrived and is not success stops it.
 */
internal fun shouldContinueAfterLifeCompanionNotifyDescriptor(status: Int?): Boolean {
    return status == null || status == BluetoothGatt.GATT_SUCCESS
}

/**
 * Masks each byte to 0..255 before formatting so negative bytes print as two upper-case digits;
 * for example (-1).toByte() gives "FF", not a sign-extended value.
 */
internal fun ByteArray.toLifeCompanionHex(): String {
    return joinToString(separator = "") { byte ->
        String.format(Locale.ROOT, "%02X", byte.toInt() and 0xFF)
    }
}

class LifeCompanionBleController(private val appContext: Context) {
    /**
     * The pair of characteristics a session writes commands to and receives responses from; they
     * may belong to different services.
     */
    data class Endpoints(
        val write: BluetoothGattCharacteristic,
        val notify: BluetoothGattCharacteristic,
    )

    /**
     * Guards trace, connectedGatt, connectedDeviceId and the connection* fields; GATT callbacks
     * run on other threads and also take it.
     */
    private val lock = Any()
    private val utf8 = Charset.forName("UTF-8")
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Oldest-first log lines, each prefixed with a millisecond timestamp, trimmed to the newest
     * 1000 by appendTrace and setConnectionStateLocked.
     */
    private val trace = ArrayDeque<String>()
    private var connectedGatt: BluetoothGatt? = null
    private var connectedDeviceId: String? = null
    /**
     * Holds one of "disconnected", "connecting" or "connected", as set by connect, disconnect and
     * the keep-connected disconnect callback.
     */
    private var connectionState = "disconnected"
    private var connectionMessage = ""
    private var connectionChangedAtMs = System.currentTimeMillis()

    /**
     * Three status lines come first, then the newest trace lines. The limit is clamped to 1..1000,
     * so limit 0 still returns one trace line and 5000 returns at most 1000.
     */
    fun getDiagnostics(limit: Int = 200): List<String> {
        return synchronized(lock) {
            val header = listOf(
                "connection_state=$connectionState",
                "connected_device=${connectedDeviceId ?: "none"}",
                "connection_message=${connectionMessage.ifBlank { "none" }}",
            )
            header + trace.takeLast(limit.coerceIn(1, 1000))
        }
    }

    fun getConnectionState(deviceId: String): Map<String, Any?> {
        return synchronized(lock) {
            val normalizedId = deviceId.trim()
            // A blank id, an idle controller, or a matching id all report the real state. Asking
            // about device B while device A is connected or connecting reports "disconnected" with
            // a message about another device, while deviceId still names A.
            val active = normalizedId.isEmpty() ||
                connectionState == "disconnected" ||
                connectedDeviceId == normalizedId
            mapOf(
                "state" to if (active) connectionState else "disconnected",
                "deviceId" to (connectedDeviceId ?: normalizedId),
                "message" to if (active) connectionMessage else "当前连接的是其他设备",
                "changedAtMs" to connectionChangedAtMs,
            )
        }
    }

    /**
     * Runs a one-off session that is closed afterwards. A JSONArray already waiting in the queue
     * within 250 ms is used without sending a request; otherwise the list request is sent and the
     * reply awaited for up to 10 s.
     */
    fun getWifiList(deviceId: String): List<Map<String, Any?>> {
        appendTrace("wifi_list_start id=${deviceId.trim()}")
        val entries = runSessionWithRetry(deviceId, 12_000L) { session ->
            session.waitBeforeCommand()
            session.pollJsonArray(250L) ?: run {
                session.send(encodeWifiListRequest())
                session.awaitJsonArray(10_000L)
            }
        }
        // Entries that are not objects or have a blank ssid are dropped; the remaining ones keep
        // the device's order.
        return (0 until entries.length()).mapNotNull { index ->
            val item = entries.optJSONObject(index) ?: return@mapNotNull null
            val ssid = item.optString("ssid").trim()
            if (ssid.isEmpty()) return@mapNotNull null
            mapOf(
                "ssid" to ssid,
                "rssi" to item.optInt("rssi", 0).takeIf { it != 0 },
            )
        }
    }

    fun pairWifi(deviceId: String, ssid: String, password: String): Map<String, Any> {
        // Only the password length is traced, and the frame hex is redacted below because it
        // contains the password.
        appendTrace("pair_start id=${deviceId.trim()} ssid=$ssid password_len=${password.length}")
        val response = runSessionWithRetry(deviceId, 65_000L) { session ->
            session.waitBeforeCommand()
            session.send(encodeWifiConfig(ssid, password), redactHex = true)
            // Waits up to 60 s for a JSONObject; objects with status 1 are skipped as interim
            // replies.
            session.awaitPairResult(60_000L)
        }
        // A missing status counts as -1 and so as a failure. Status 3 and 4 have their own
        // messages; any other non-zero status uses the device's message or a generic one.
        val status = response.optInt("status", -1)
        if (status != 0) {
            when (status) {
                3 -> error("请选择 2.4G WiFi")
                4 -> error("WiFi 密码错误，请重新输入")
                else -> error(response.optString("message").ifBlank { "网络连接失败，请重试" })
            }
        }
        // Blank fields in the reply fall back to the requested device id and a default name; mac,
        // model and firmwareVersion may be empty strings.
        return mapOf(
            "companionId" to response.optString("deviceId").ifBlank { deviceId },
            "name" to response.optString("name").ifBlank { "生命伴侣" },
            "mac" to response.optString("mac"),
            "model" to response.optString("model"),
            "firmwareVersion" to response.optString("firmwareVersion"),
        )
    }

    /**
     * Returns true at once when the same non-blank id already has a kept GATT in state
     * "connected"; otherwise it opens a new kept session.
     */
    fun connect(deviceId: String): Boolean {
        val normalizedId = deviceId.trim()
        synchronized(lock) {
            if (normalizedId.isNotEmpty() &&
                connectedDeviceId == normalizedId &&
                connectedGatt != null &&
                connectionState == "connected"
            ) {
                appendTrace("connect reused id=$normalizedId")
                return true
            }
        }
        updateConnectionState("connecting", normalizedId, "正在连接生命伴侣")
        return try {
            // The action does nothing; keepConnected = true makes runSession store the GATT in
            // connectedGatt instead of closing it.
            val result = runSessionWithRetry(normalizedId, 12_000L, keepConnected = true) { true }
            updateConnectionState("connected", normalizedId, "蓝牙 GATT 与通知通道已就绪")
            result
        } catch (error: Throwable) {
            // The state is reset before rethrowing, so a failed connect never leaves the
            // controller stuck in "connecting".
            updateConnectionState("disconnected", normalizedId, error.message ?: "连接生命伴侣失败")
            throw error
        }
    }

    /**
     * A blank id falls back to the connected device's id, used only for the trace and state
     * message. Whatever GATT is kept is closed, whichever device was asked for, and the method
     * returns true even when nothing was connected.
     */
    fun disconnect(deviceId: String): Boolean {
        synchronized(lock) {
            val normalizedId = deviceId.trim().ifBlank { connectedDeviceId.orEmpty() }
            appendTrace("disconnect requested id=$normalizedId")
            closeConnectedGattLocked()
            setConnectionStateLocked("disconnected", normalizedId, "已主动断开蓝牙连接")
        }
        return true
    }

    private fun appendTrace(message: String) {
        synchronized(lock) {
            trace.addLast("${System.currentTimeMillis()} $message")
            while (trace.size > 1000) {
                trace.removeFirst()
            }
        }
    }

    private fun updateConnectionState(
        state: String,
        deviceId: String,
        message: String,
    ) {
        synchronized(lock) {
            setConnectionStateLocked(state, deviceId, message)
        }
    }

    /**
     * Caller must hold lock. On "disconnected" the recorded device id is left unchanged; only a
     * non-disconnected state with a non-blank id replaces it.
     */
    private fun setConnectionStateLocked(
        state: String,
        deviceId: String,
        message: String,
    ) {
        connectionState = state
        if (state != "disconnected" && deviceId.isNotBlank()) {
            connectedDeviceId = deviceId
        }
        connectionMessage = message
        connectionChangedAtMs = System.currentTimeMillis()
        trace.addLast("$connectionChangedAtMs connection_snapshot state=$state id=$deviceId message=$message")
        while (trace.size > 1000) {
            trace.removeFirst()
        }
    }

    /**
     * Before Android 12 (API 31) BLUETOOTH_CONNECT is not a runtime permission, so the check
     * passes.
     */
    private fun hasConnectPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.BLUETOOTH_CONNECT,
        ) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    private fun bluetoothManager(): BluetoothManager {
        return (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?: error("当前设备不支持蓝牙")
    }

    /**
     * Runs up to CONNECT_ATTEMPTS full sessions and rethrows the last error. The pause grows with
     * the attempt number: 900 ms after the first failure and 1800 ms after the second, with no
     * pause after the last. An exception thrown by the action itself also triggers a retry, so the
     * whole connection and command are repeated.
     */
    private fun <T> runSessionWithRetry(
        deviceId: String,
        timeoutMs: Long,
        keepConnected: Boolean = false,
        action: (CompanionGattSession) -> T,
    ): T {
        var lastError: Throwable? = null
        for (attempt in 1..CONNECT_ATTEMPTS) {
            try {
                appendTrace("session_attempt_start id=${deviceId.trim()} attempt=$attempt/$CONNECT_ATTEMPTS")
                return runSession(deviceId, timeoutMs, keepConnected, action, attempt)
            } catch (error: Throwable) {
                lastError = error
                appendTrace(
                    "session_attempt_failed id=${deviceId.trim()} attempt=$attempt/$CONNECT_ATTEMPTS " +
                        "error=${error.message ?: error.javaClass.simpleName}",
                )
                if (attempt < CONNECT_ATTEMPTS) {
                    Thread.sleep(RETRY_CONNECT_DELAY_MS * attempt)
                }
            }
        }
        throw lastError ?: IllegalStateException("connect life companion failed")
    }

    /**
     * Blocks the calling thread; it must not run on the main looper, because the GATT callbacks
     * and the connectGatt post need that looper while this thread waits on latches. Each call
     * builds its own callback and latches, so state from one attempt cannot leak into the next.
     */
    private fun <T> runSession(
        deviceId: String,
        timeoutMs: Long,
        keepConnected: Boolean = false,
        action: (CompanionGattSession) -> T,
        attempt: Int = 1,
    ): T {
        val normalizedId = deviceId.trim()
        appendTrace("session_prepare id=$normalizedId keep=$keepConnected")
        if (normalizedId.isEmpty()) error("未选择生命伴侣")
        if (!hasConnectPermission()) error("请先授予蓝牙连接权限")
        val manager = bluetoothManager()
        val adapter = manager.adapter ?: error("当前设备不支持蓝牙")
        if (!adapter.isEnabled) error("请先开启系统蓝牙")
        val device = runCatching { adapter.getRemoteDevice(normalizedId) }
            .getOrElse { throw IllegalStateException("未能连接这台生命伴侣，请重新扫描", it) }

        appendTrace("session_pre_connect_delay id=$normalizedId attempt=$attempt")
        // This 2 s pause is added to every attempt on top of the retry delay.
        Thread.sleep(PRE_CONNECT_DELAY_MS)

        // connected is counted down once per terminal start-up event: discovery finished,
        // discovery failed, or a disconnect or error. ready only signals that the connectGatt post
        // has run.
        val connected = CountDownLatch(1)
        val ready = CountDownLatch(1)
        // The first error recorded here wins wherever compareAndSet is used; the plain set calls
        // on GATT failure may overwrite an earlier one.
        val startError = AtomicReference<Throwable?>()
        val sessionRef = AtomicReference<CompanionGattSession?>()
        val gattRef = AtomicReference<BluetoothGatt?>()

        val callback = object : BluetoothGattCallback() {
            @SuppressLint("MissingPermission")
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                appendTrace("connection_state status=$status state=$newState id=$normalizedId attempt=$attempt")
                // A non-success status also fails a session that is already running, by way of
                // onDisconnected, so its pending awaitJson throws.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    startError.set(IllegalStateException("连接生命伴侣失败，请靠近设备后重试"))
                    sessionRef.get()?.onDisconnected(IllegalStateException("生命伴侣连接已断开"))
                    connected.countDown()
                    return
                }
                when (newState) {
                    // Discovery starts 450 ms after the link comes up, on the main thread. A false
                    // return and a thrown exception both end start-up with an error.
                    BluetoothProfile.STATE_CONNECTED -> mainHandler.postDelayed({
                        val started = runCatching { gatt.discoverServices() }.getOrElse { error ->
                            startError.compareAndSet(null, error)
                            connected.countDown()
                            false
                        }
                        appendTrace("discover_services_start id=$normalizedId attempt=$attempt started=$started")
                        if (!started) {
                            startError.compareAndSet(null, IllegalStateException("discover services failed"))
                            connected.countDown()
                        }
                    }, DISCOVER_SERVICES_DELAY_MS)
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // Only the kept connection that is still current is cleared. A disconnect
                        // from a stale GATT whose slot was already replaced leaves the newer state
                        // alone.
                        if (keepConnected) {
                            synchronized(lock) {
                                if (connectedGatt === gatt) {
                                    connectedGatt = null
                                    connectedDeviceId = null
                                    setConnectionStateLocked(
                                        "disconnected",
                                        normalizedId,
                                        "生命伴侣蓝牙连接已断开",
                                    )
                                }
                            }
                        }
                        startError.compareAndSet(null, IllegalStateException("生命伴侣连接已断开"))
                        sessionRef.get()?.onDisconnected(IllegalStateException("生命伴侣连接已断开"))
                        connected.countDown()
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                appendTrace("services_discovered status=$status count=${gatt.services?.size ?: 0} attempt=$attempt")
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    startError.set(IllegalStateException("生命伴侣连接失败，请重试"))
                    connected.countDown()
                    return
                }
                val endpoints = findEndpoints(gatt.services.orEmpty())
                if (endpoints == null) {
                    startError.set(IllegalStateException("暂不支持这台生命伴侣，请确认设备版本"))
                    connected.countDown()
                    return
                }
                // The session is published before counting down, so the waiting thread finds it in
                // sessionRef as soon as await returns.
                sessionRef.set(
                    CompanionGattSession(
                        gatt = gatt,
                        writeCharacteristic = endpoints.write,
                        notifyCharacteristic = endpoints.notify,
                        trace = ::appendTrace,
                    ),
                )
                connected.countDown()
            }

            // Older platforms deliver notifications through this overload, and the payload is read
            // from the characteristic's value.
            @Deprecated("Required on Android versions before API 33.", ReplaceWith("onCharacteristicChanged(gatt, characteristic, value)"))
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
            ) {
                val session = sessionRef.get() ?: return
                @Suppress("DEPRECATION")
                characteristic.value?.let(session::onBytes)
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                sessionRef.get()?.onBytes(value)
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                sessionRef.get()?.onWriteResult(characteristic.uuid, status)
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int,
            ) {
                appendTrace("notify_descriptor_result uuid=${descriptor.uuid} status=$status")
                sessionRef.get()?.onDescriptorWrite(descriptor.uuid, status)
            }
        }

        // connectGatt runs on the main looper with autoConnect false and LE transport; any
        // exception it throws becomes the start error.
        mainHandler.post {
            try {
                appendTrace("connect_gatt transport_le id=$normalizedId attempt=$attempt")
                gattRef.set(
                    device.connectGatt(
                        appContext,
                        false,
                        callback,
                        BluetoothDevice.TRANSPORT_LE,
                    ),
                )
            } catch (error: Throwable) {
                startError.compareAndSet(null, error)
                connected.countDown()
            } finally {
                ready.countDown()
            }
        }

        // Fails when the main looper did not run the post within 3 s.
        if (!ready.await(CONNECT_GATT_POST_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            error("connectGatt post timeout")
        }
        // A null GATT means connectGatt failed or returned nothing; the recorded error is thrown
        // in preference to the generic one.
        val gatt = gattRef.get() ?: throw (startError.get() ?: IllegalStateException("connectGatt failed"))
        try {
            // The wait is capped at 15 s, so pairWifi's 65 s budget waits only 15 s for the link,
            // and getWifiList's 12 s is used as is.
            if (!connected.await(timeoutMs.coerceAtMost(15_000L), TimeUnit.MILLISECONDS)) {
                error("连接生命伴侣超时，请靠近设备后重试")
            }
            // Checked after the latch because a disconnect or discovery failure also counts it
            // down.
            startError.get()?.let { throw it }
            val session = sessionRef.get() ?: error("生命伴侣连接尚未就绪，请重试")
            session.enableNotify()
            // Replaces any previously kept GATT, closing it, so at most one kept connection exists
            // at a time.
            if (keepConnected) {
                synchronized(lock) {
                    closeConnectedGattLocked()
                    connectedGatt = gatt
                    connectedDeviceId = normalizedId
                    appendTrace("connected_session_ready id=$normalizedId")
                }
            }
            appendTrace("session_ready id=$normalizedId")
            return action(session)
        } finally {
            // Decided under the lock, so the GATT is closed unless this very GATT is still the
            // stored one. A keep-connected session that failed before being stored, or was
            // replaced in the meantime, is closed here.
            val keepReadyConnection = synchronized(lock) { keepConnected && connectedGatt === gatt }
            if (!keepReadyConnection) {
                runCatching { gatt.disconnect() }
                runCatching { gatt.close() }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun closeConnectedGattLocked() {
        runCatching { connectedGatt?.disconnect() }
        runCatching { connectedGatt?.close() }
        connectedGatt = null
        connectedDeviceId = null
    }

    /**
     * Three passes, each used only if the earlier ones found nothing. The first picks a service
     * with characteristics whose upper-cased UUID contains one of the listed fragments. The second
     * takes any single service that has both a writable and a notifying characteristic. The third
     * takes the first writable and the first notifying characteristic across all services. It
     * returns null only when no characteristic can write or none can notify.
     */
    internal fun findEndpoints(services: List<BluetoothGattService>): Endpoints? {
        val preferredUuidFragments = listOf("0000AE80", "0000AE81", "0000AE82", "6E40")
        for (service in services) {
            val chars = service.characteristics ?: continue
            appendTrace("service id=${service.uuid} characteristics=${chars.size}")
            chars.forEach { ch -> appendTrace("characteristic id=${ch.uuid} props=${describeProperties(ch)}") }
            val preferredWrite = chars.filter { it.uuid.toString().uppercase(Locale.ROOT).let { s -> preferredUuidFragments.any(s::contains) } }
            if (preferredWrite.isNotEmpty()) {
                // If the matched characteristics lack either capability, the search moves on to
                // the next service instead of using unmatched ones from this service.
                val write = preferredWrite.firstOrNull(::canWrite) ?: continue
                val notify = preferredWrite.firstOrNull(::canNotify) ?: continue
                appendTrace("endpoint_preferred service=${service.uuid} write=${write.uuid} notify=${notify.uuid}")
                return Endpoints(write, notify)
            }
        }

        for (service in services) {
            val chars = service.characteristics ?: continue
            val write = chars.firstOrNull(::canWrite) ?: continue
            val notify = chars.firstOrNull(::canNotify) ?: continue
            appendTrace("endpoint_same_service service=${service.uuid} write=${write.uuid} notify=${notify.uuid}")
            return Endpoints(write, notify)
        }

        val allChars = services.flatMap { it.characteristics.orEmpty() }
        val write = allChars.firstOrNull(::canWrite) ?: return null
        val notify = allChars.firstOrNull(::canNotify) ?: return null
        appendTrace("endpoint_cross_service write=${write.uuid} notify=${notify.uuid}")
        return Endpoints(write, notify)
    }

    /**
     * Joins the names of the set property bits with "|"; for example, write plus notify gives
     * "write|notify", and no known bits gives "none".
     */
    private fun describeProperties(ch: BluetoothGattCharacteristic): String {
        val props = ch.properties
        val parts = mutableListOf<String>()
        if (props and BluetoothGattCharacteristic.PROPERTY_READ != 0) parts.add("read")
        if (props and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) parts.add("write")
        if (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) parts.add("write_no_response")
        if (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) parts.add("notify")
        if (props and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) parts.add("indicate")
        return parts.ifEmpty { listOf("none") }.joinToString("|")
    }

    /**
     * Either write mode counts; resolveWriteType later chooses between them.
     */
    private fun canWrite(ch: BluetoothGattCharacteristic): Boolean {
        return ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
            ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
    }

    private fun canNotify(ch: BluetoothGattCharacteristic): Boolean {
        return ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ||
            ch.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
    }

    /**
     * The password travels as plain JSON inside the frame; send() is called with redactHex so it
     * never reaches the trace.
     */
    private fun encodeWifiConfig(ssid: String, password: String): ByteArray {
        val body = JSONObject()
            .put("ssid", ssid)
            .put("pass", password)
            .toString()
        return encodeJlFrame(type = 0x10, command = 0x01, content = body)
    }

    private fun encodeWifiListRequest(): ByteArray {
        val body = JSONObject().put("wifiList", true).toString()
        return encodeJlFrame(type = 0x10, command = 0x02, content = body)
    }

    // Frame layout: "JL", length (content + 2, big endian), type, command, content, CRC16 of the
    // length..content part, trailing 0xFF.
    private fun encodeJlFrame(type: Int, command: Int, content: String): ByteArray {
        val contentBytes = content.toByteArray(utf8)
        // For content "{}" (2 bytes): length 4 is written as 0x00 0x04, and the frame is J, L, 00,
        // 04, type, command, '{', '}', two CRC bytes and FF, 11 bytes in all. onBytes decodes this
        // as reportedLen + 7.
        val reportedLength = contentBytes.size + 2
        val frameWithoutHeader = ByteArray(4 + contentBytes.size)
        frameWithoutHeader[0] = ((reportedLength ushr 8) and 0xff).toByte()
        frameWithoutHeader[1] = (reportedLength and 0xff).toByte()
        frameWithoutHeader[2] = (type and 0xff).toByte()
        frameWithoutHeader[3] = (command and 0xff).toByte()
        contentBytes.copyInto(frameWithoutHeader, destinationOffset = 4)
        // The CRC covers the length, type, command and content bytes, but not "JL" or the trailing
        // 0xFF.
        val crc = crc16Ccitt(frameWithoutHeader)
        return byteArrayOf('J'.code.toByte(), 'L'.code.toByte()) +
            frameWithoutHeader +
            byteArrayOf(((crc ushr 8) and 0xff).toByte(), (crc and 0xff).toByte(), 0xff.toByte())
    }

    /**
     * MSB-first CRC-16 with polynomial 0x1021, an initial value of 0 and no final XOR; masking to
     * 16 bits after every shift keeps the Int from growing.
     */
    private fun crc16Ccitt(bytes: ByteArray): Int {
        var crc = 0
        for (byte in bytes) {
            crc = crc xor ((byte.toInt() and 0xff) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) {
                    (crc shl 1) xor 0x1021
                } else {
                    crc shl 1
                }
                crc = crc and 0xffff
            }
        }
        return crc and 0xffff
    }

    /**
     * Owns one open GATT's command/response traffic. Writes are chunked and, for acknowledged
     * writes, confirmed by callback. Notifications are reassembled into frames and parsed into
     * JSON, and callers take replies from jsonQueue. The callbacks feed it from binder threads,
     * while the caller's thread blocks in send and await.
     */
    internal class CompanionGattSession(
        private val gatt: BluetoothGatt,
        private val writeCharacteristic: BluetoothGattCharacteristic,
        private val notifyCharacteristic: BluetoothGattCharacteristic,
        private val trace: (String) -> Unit,
    ) {
        /**
         * The reassembly buffer is touched only inside synchronized(buffer) in onBytes.
         */
        private val buffer = mutableListOf<Byte>()
        /**
         * Parsed replies are JSONArray or JSONObject in arrival order. Consumers remove what they
         * read, including items they reject.
         */
        private val jsonQueue = LinkedBlockingQueue<Any>()
        private val writeResultQueue = LinkedBlockingQueue<Int>()
        private val descriptorResultQueue = LinkedBlockingQueue<Int>()
        /**
         * Holds the first disconnect error; once set, every later poll or await throws it.
         */
        private val jsonError = AtomicReference<Throwable?>()

        fun onDisconnected(error: Throwable) {
            jsonError.compareAndSet(null, error)
        }

        /**
         * Turns on local notification delivery and then writes the client configuration
         * descriptor. That descriptor must exist, or setup fails. A failed start or an error
         * status fails setup, while a callback that never arrives within 2.5 s is tolerated.
         */
        @SuppressLint("MissingPermission")
        fun enableNotify() {
            trace("notify_enable uuid=${notifyCharacteristic.uuid}")
            val notificationEnabled = gatt.setCharacteristicNotification(notifyCharacteristic, true)
            trace("notify_enable_result ok=$notificationEnabled")
            if (!notificationEnabled) error("生命伴侣通知通道启用失败，请重新连接后再试")

            Thread.sleep(200L)
            val descriptor = notifyCharacteristic.descriptors
                ?.firstOrNull { it.uuid == UUID.fromString("00002902-0000-1000-8000-00805f9b34fb") }
                ?: run {
                    trace("notify_descriptor_missing")
                    error("生命伴侣通知通道不完整，请确认设备版本")
                }
            // Indication is used only when the characteristic cannot notify; if it supports both,
            // notification is chosen.
            val descriptorValue = if (notifyCharacteristic.isIndicateOnly) {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            // Cleared so that a status left over from an earlier write cannot be taken as this
            // write's result.
            descriptorResultQueue.clear()
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val status = gatt.writeDescriptor(descriptor, descriptorValue)
                trace("notify_descriptor_write uuid=${descriptor.uuid} api=modern status=$status")
                status == BluetoothGatt.GATT_SUCCESS
            } else {
                descriptor.value = descriptorValue
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor).also { ok ->
                    trace("notify_descriptor_write uuid=${descriptor.uuid} api=legacy started=$ok")
                }
            }
            if (!started) error("生命伴侣通知通道启用失败，请重新连接后再试")

            val descriptorStatus = descriptorResultQueue.poll(2500L, TimeUnit.MILLISECONDS)
            trace("notify_descriptor_wait status=${descriptorStatus ?: "timeout"}")
            if (!shouldContinueAfterLifeCompanionNotifyDescriptor(descriptorStatus)) {
                error("生命伴侣通知通道启用失败，请重新连接后再试")
            }
            // With no confirmation, setup goes on and only a later device reply shows whether
            // notifications work.
            if (descriptorStatus == null) {
                trace("notify_descriptor_timeout_continue validation=device_response")
            }
        }

        /**
         * Results for other descriptors are ignored, so only the CCCD write feeds the wait in
         * enableNotify.
         */
        fun onDescriptorWrite(descriptorId: UUID, status: Int) {
            if (descriptorId == UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) {
                descriptorResultQueue.offer(status)
            }
        }

        private val BluetoothGattCharacteristic.isIndicateOnly: Boolean
            get() = properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 &&
                properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0

        fun waitBeforeCommand() {
            trace("command_delay_before_send")
            Thread.sleep(1_000L)
        }

        @SuppressLint("MissingPermission")
        fun send(bytes: ByteArray, redactHex: Boolean = false) {
            trace("tx len=${bytes.size} hex=${if (redactHex) "redacted" else bytes.toLifeCompanionHex()}")
            val chunkCount = ((bytes.size + 19) / 20).coerceAtLeast(1)
            val writeType = resolveWriteType()
            for (start in bytes.indices step 20) {
                val chunk = bytes.copyOfRange(start, minOf(start + 20, bytes.size))
                val chunkIndex = start / 20 + 1
                trace("tx_chunk $chunkIndex/$chunkCount len=${chunk.size} hex=${if (redactHex) "redacted" else chunk.toLifeCompanionHex()}")
                writeChunkWithRetry(
                    chunk = chunk,
                    writeType = writeType,
                    index = chunkIndex,
                    total = chunkCount,
                )
                Thread.sleep(40L)
            }
        }

        @SuppressLint("MissingPermission")
        private fun writeChunkWithRetry(
            chunk: ByteArray,
            writeType: Int,
            index: Int,
            total: Int,
        ) {
            for (attempt in 1..3) {
                writeResultQueue.clear()
                val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val status = gatt.writeCharacteristic(writeCharacteristic, chunk, writeType)
                    trace("tx_chunk_start $index/$total attempt=$attempt status=$status write_type=${writeTypeName(writeType)}")
                    status == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        writeCharacteristic.value = chunk
                        writeCharacteristic.writeType = writeType
                        gatt.writeCharacteristic(writeCharacteristic).also { ok ->
                            trace("tx_chunk_start $index/$total attempt=$attempt ok=$ok write_type=${writeTypeName(writeType)}")
                        }
                    }
                }
                if (started) {
                    // No-response writes return as soon as they start; only acknowledged writes
                    // block for the callback.
                    if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                        waitForWriteResult(index, total)
                    }
                    return
                }
                Thread.sleep(120L * attempt)
            }
            error("生命伴侣数据发送失败，请重新连接后再试")
        }

        /**
         * Statuses are queued whichever characteristic they came from.
         */
        fun onWriteResult(characteristicId: UUID, status: Int) {
            trace("tx_write_callback uuid=$characteristicId status=$status")
            writeResultQueue.offer(status)
        }

        private fun waitForWriteResult(index: Int, total: Int) {
            val status = writeResultQueue.poll(2_500L, TimeUnit.MILLISECONDS)
            if (status == null) {
                trace("tx_chunk_result $index/$total callback_timeout")
                error("生命伴侣数据发送超时，请重新连接后再试")
            }
            trace("tx_chunk_result $index/$total callback_status=$status")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                error("生命伴侣数据发送失败，请重新连接后再试")
            }
        }

        /**
         * No-response is preferred whenever the characteristic allows it, even if acknowledged
         * writes are also supported.
         */
        private fun resolveWriteType(): Int {
            val props = writeCharacteristic.properties
            return when {
                props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0 -> {
                    trace("write_type_selected no_response reason=characteristic_supports_no_response")
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                }
                props and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 -> {
                    trace("write_type_selected default reason=characteristic_requires_ack")
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                }
                else -> {
                    trace("write_type_selected default reason=no_write_property")
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                }
            }
        }

        private fun writeTypeName(writeType: Int): String {
            return when (writeType) {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT -> "default"
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE -> "no_response"
                BluetoothGattCharacteristic.WRITE_TYPE_SIGNED -> "signed"
                else -> writeType.toString()
            }
        }

        fun awaitJsonArray(timeoutMs: Long): JSONArray {
            return awaitJson(timeoutMs) { it is JSONArray } as JSONArray
        }

        /**
         * Unlike awaitJsonArray, this returns null on timeout instead of throwing. Any objects
         * received while waiting are consumed and dropped.
         */
        fun pollJsonArray(timeoutMs: Long): JSONArray? {
            return pollJson(timeoutMs) { it is JSONArray } as? JSONArray
        }

        /**
         * Skips objects whose status is 1; an object without status counts as -1 and is returned.
         */
        fun awaitPairResult(timeoutMs: Long): JSONObject {
            return awaitJson(timeoutMs) { item ->
                item is JSONObject && item.optInt("status", -1) != 1
            } as JSONObject
        }

        /**
         * Polls in slices of at most 500 ms, so a disconnect recorded in jsonError is noticed
         * within about half a second. Items rejected by accept are removed for good.
         */
        private fun pollJson(timeoutMs: Long, accept: (Any) -> Boolean): Any? {
            val deadline = System.currentTimeMillis() + timeoutMs
            var lastSummary = "none"
            while (System.currentTimeMillis() < deadline) {
                jsonError.get()?.let { throw it }
                val remaining = (deadline - System.currentTimeMillis()).coerceAtLeast(1L)
                val item = jsonQueue.poll(remaining.coerceAtMost(500L), TimeUnit.MILLISECONDS) ?: continue
                lastSummary = when (item) {
                    is JSONArray -> "JSONArray length=${item.length()}"
                    is JSONObject -> "JSONObject status=${item.optInt("status", -1)} raw=$item"
                    else -> item::class.java.simpleName
                }
                if (accept(item)) return item
                trace("rx ignored $lastSummary")
            }
            trace("poll_timeout last=$lastSummary")
            return null
        }

        /**
         * Same loop as pollJson, but it throws on timeout; jsonError is checked once more after
         * the deadline so that a disconnect is reported instead of a timeout.
         */
        private fun awaitJson(timeoutMs: Long, accept: (Any) -> Boolean): Any {
            val deadline = System.currentTimeMillis() + timeoutMs
            var lastSummary = "none"
            while (System.currentTimeMillis() < deadline) {
                jsonError.get()?.let { throw it }
                val remaining = (deadline - System.currentTimeMillis()).coerceAtLeast(1L)
                val item = jsonQueue.poll(remaining.coerceAtMost(500L), TimeUnit.MILLISECONDS) ?: continue
                lastSummary = when (item) {
                    is JSONArray -> "JSONArray length=${item.length()}"
                    is JSONObject -> "JSONObject status=${item.optInt("status", -1)} raw=$item"
                    else -> item::class.java.simpleName
                }
                if (accept(item)) return item
                trace("rx ignored $lastSummary")
            }
            jsonError.get()?.let { throw it }
            trace("await_timeout last=$lastSummary")
            error("等待生命伴侣响应超时")
        }

        /**
         * Appends incoming bytes and pulls out as many complete frames as the buffer holds, so one
         * notification may carry several frames or only part of one.
         */
        fun onBytes(bytes: ByteArray) {
            synchronized(buffer) {
                bytes.forEach(buffer::add)
                while (true) {
                    // Drop bytes until the buffer starts with the "JL" frame header.
                    while (buffer.size >= 2 && (buffer[0].toInt() and 0xff != 'J'.code || buffer[1].toInt() and 0xff != 'L'.code)) {
                        buffer.removeAt(0)
                    }
                    // Six bytes or fewer cannot hold a frame with any content, so the loop waits
                    // for more data.
                    if (buffer.size <= 6) return
                    val reportedLen = ((buffer[2].toInt() and 0xff) shl 8) + (buffer[3].toInt() and 0xff)
                    // frameLen counts "JL" (2), length (2), type and command together with the
                    // content (reportedLen), then CRC (2) and end byte (1). The content runs from
                    // index 6 to reportedLen + 4.
                    val frameLen = reportedLen + 7
                    if (buffer.size < frameLen) return
                    // The frame is removed before it is parsed, so a frame that fails to parse is
                    // still consumed. The CRC and the end byte are not checked.
                    val frame = ByteArray(frameLen) { buffer.removeAt(0) }
                    try {
                        val payloadEnd = reportedLen + 4
                        val content = String(frame.copyOfRange(6, payloadEnd), Charset.forName("UTF-8"))
                        trace("rx content=$content")
                        // Content starting with "[" becomes a JSONArray and anything else a
                        // JSONObject; text that is not JSON is traced and dropped.
                        val item: Any = if (content.trim().startsWith("[")) JSONArray(content) else JSONObject(content)
                        jsonQueue.offer(item)
                    } catch (error: Throwable) {
                        trace("rx parse_ignored error=${error.message ?: error.javaClass.simpleName}")
                    }
                }
            }
        }
    }

    /**
     * Timing used by runSession and runSessionWithRetry; with all three attempts failing, the
     * pre-connect and retry delays alone add 6 s + 2.7 s.
     */
    companion object {
        private const val CONNECT_GATT_POST_TIMEOUT_MS = 3_000L
        private const val PRE_CONNECT_DELAY_MS = 2_000L
        private const val DISCOVER_SERVICES_DELAY_MS = 450L
        private const val RETRY_CONNECT_DELAY_MS = 900L
        private const val CONNECT_ATTEMPTS = 3
    }
}
