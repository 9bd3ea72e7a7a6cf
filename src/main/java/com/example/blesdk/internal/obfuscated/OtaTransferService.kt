/*
 * Drives a firmware transfer as a state machine fed by device replies through onReceive, with all
 * progress kept in shared singleton fields. A parameter reply (opcode 14, sub-code 0x27) sets the
 * MTU, object size and prnThreshold, then requests the first object; an object-created reply (37)
 * starts a batch of frames, and a checksum reply (23) sends the end command, opens the next object
 * or starts the next batch. Opcode 24 sends a reset and calls onFinish. fileData, totalSize,
 * fileCrc, fileCallBack and transferring must be set before the first reply.
 */
package com.example.blesdk.internal.obfuscated

import android.os.Handler
import android.os.Looper
import com.example.blesdk.callback.OnFileTransferCallback

object OtaTransferService {

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only the first totalSize bytes of fileData are framed, so totalSize must not exceed
     * fileData.size or copyOfRange throws.
     */
    var fileData = byteArrayOf()
    var totalSize = 0
    var fileCrc = 0
    /**
     * Bytes framed so far across the whole file; this advances when frames are built, before the
     * device confirms them.
     */
    var sentOffset = 0
    /**
     * Gates both fail and the re-arming of the timeout in writeCommand.
     */
    var transferring = false
    lateinit var fileCallBack: OnFileTransferCallback

    var timeoutRunnable: Runnable? = null
    // 当前批次帧列表，以及下一帧在该批次内的发送游标。
    var frameList = listOf<ByteArray>()
    var frameIndex = 0
    // OTA 参数，由设备响应解析。
    var maxObjectSize = 0
    var mtuSize = 0
    var prnThreshold = 0
    // 当前对象的累计发送量，以及当前帧长度。
    var objectBytesSent = 0
    var chunkSize = 0

    /**
     * Running 16-bit byte sum of every byte framed since the last parameter reply, compared with
     * the device's value on each checksum reply.
     */
    var computedCrc = 0

    var receivedCrc = 0

    fun onReceive(receiveData: ByteArray) {
        if (receiveData.isEmpty()) return
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null

        val opCode = receiveData[0].toInt()
        when (opCode) {
            14 -> {
                if (receiveData.size < 3) return

                val opCode = receiveData[2].toInt()
                if (opCode == 0x27){
                    if (receiveData.size < 17) {
                        fail(15, "OTA parameter response too short: ${receiveData.size}")
                        return
                    }
                    println("#OP code Error ==> $opCode")
                    // 解析 OTA 参数：
                    //   [9-12] max_object_size [13-14] mtu_size [15-16] prn_threshold
                    println("run new ota flow")
                    println("executer run new ota flow")
                    readUInt16(receiveData.copyOfRange(5, 7))
                    readUInt16(receiveData.copyOfRange(7, 9)).also {
                        receivedCrc = it
                    }
                    // Little-endian 32-bit value, e.g. bytes 00 10 00 00 give 4096.
                    receiveData.copyOfRange(9, 13).let {
                        (it[0].toInt() and 0xFF or ((it[1].toInt() shl 8) and 0xFF00) or ((it[2].toInt() shl 16) and 0xFF0000) or ((it[3].toInt() shl 24)))
                    }.also {
                        maxObjectSize = it
                    } //最大对象大小
                    mtuSize = readUInt16(receiveData.copyOfRange(13, 15))// ble最大传输单元

                    // 重置累计校验和
                    computedCrc = 0
                    prnThreshold = readUInt16(receiveData.copyOfRange(15, 17))
                    // A zero MTU or object size would make every frame empty, and a zero threshold
                    // would build no frames, so the transfer could never progress.
                    if (mtuSize <= 0 || maxObjectSize <= 0 || prnThreshold <= 0) {
                        fail(
                            15,
                            "invalid OTA parameter mtu_size=$mtuSize max_object_size=$maxObjectSize prn_threshold=$prnThreshold"
                        )
                        return
                    }
                    XjLogger.write(
                        XjLogger.defaultTag,
                        "PXIOtaService",
                        "initOTAparameter " +
                                "mtu_size [$mtuSize] " +
                                "max_object_size [$maxObjectSize] " +
                                "prn_threshold $prnThreshold"
                    )
                    // 从头开始传输
                    sentOffset = 0
                    sendObjectCreate(sentOffset)
                }
            }

            37 -> {
                println("#cmd fw object create 开始块文件")

                // 新对象开始，清零本对象已发送字节数
                objectBytesSent = 0

                // 构建帧表并开始写入
                val list = buildFrameList()
                // Only the first frame is written here; frameList and frameIndex keep the whole
                // batch and its cursor.
                frameList = list
                frameIndex = 0
                // The list is empty when nothing remains to frame, e.g. when sentOffset already
                // equals totalSize.
                if (list.isEmpty()) {
                    fail(15, "PXI write frame list is empty")
                    return
                }
                writeCommand(list[frameIndex])
            }

            23 -> {
                // 校验 CRC 并决定下一步
                if (receiveData.size < 3) {
                    fail(15, "CRC response too short: ${receiveData.size}")
                    return
                }
                receivedCrc = readUInt16(receiveData.copyOfRange(1, 3))
                if (receivedCrc == computedCrc) {
                    when {
                        // File completion is checked before object completion, so a file that ends
                        // exactly on an object boundary sends the end command instead of creating
                        // an empty object.
                        sentOffset >= totalSize -> {
                            println("升级文件传输完成")
                            val crc = fileCrc
                            val len = totalSize
                            // End command: opcode 24, then totalSize as 4 little-endian bytes,
                            // then fileCrc low and high bytes; e.g. totalSize 70000 (0x00011170)
                            // gives 70 11 01 00.
                            val cmd = ByteArray(7)
                            cmd[0] = 24.toByte()
                            cmd[1] = (len and 0xFF).toByte()
                            cmd[2] = ((len and 0xFF00) shr 8).toByte()
                            cmd[3] = ((len and 0xFF0000) shr 16).toByte()
                            cmd[4] = ((len ushr 24) and 0xFF).toByte()
                            cmd[5] = (crc and 0xFF).toByte()
                            cmd[6] = ((crc and 0xFF00) ushr 8).toByte()
                            writeCommand(cmd)
                        }
                        objectBytesSent >= maxObjectSize -> {
                            // 当前 object 写完，创建下一个
                            println("4096块文件传输完成")
                            sendObjectCreate(sentOffset)
                        }
                        else -> {
                            // CRC 通过 + object 未完成 → 继续写下一批
                            val list = buildFrameList()
                            frameList = list
                            frameIndex = 0
                            if (list.isEmpty()) {
                                fail(15, "PXI write frame list is empty")
                            } else {
                                writeCommand(list[frameIndex])
                            }
                        }
                    }
                    // 上报当前总进度
                    val totalProgress = (sentOffset * 1.0 / totalSize)
                    fileCallBack.onProgress(totalProgress.toFloat())
                } else {
                    // CRC 不匹配，传输失败
                    fail(13, "CRC mismatch, expected=$computedCrc actual=$receivedCrc")
                    println("CRC错误 CRC错误")
                }
            }

            24 -> {

                // Cleared before the reset write so that writeCommand does not re-arm the timeout
                // and any later fail call is ignored.
                transferring = false
                println("#cmd fw upgrade OTA结束")
                val sResetCmd = byteArrayOf(0x22, 0x00)
                println("FW Reset")
                writeCommand(sResetCmd)
                timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                timeoutRunnable = null

                fileCallBack.onFinish()
            }

            34 -> {

                println("#cmd CMD_FW_MCU_RESET")
            }

            38 -> {
                println("#cmd fw execute")
            }
        }
    }

    /**
     * 重置 15 秒超时计时器。
     */
    private fun resetTimeout() {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null
        val runnable = Runnable {
            onTimeout()
        }
        timeoutRunnable = runnable
        mainHandler.postDelayed(runnable, 15_000)
    }

    /**
     * 通过 PXI 通道写入命令；传输进行中时重置超时计时器。
     */
    fun writeCommand(cmd: ByteArray) {
        // A failed enqueue ends the transfer; when nothing is transferring, fail does nothing and
        // the write is simply dropped.
        if (!RingBleConnection.enqueueIo(RingBleConnection.GattIoType.PXI_WRITE, cmd)) {
            fail(15, "GATT write could not be enqueued")
            return
        }
        // 仅在 OTA 进行中时重置计时器
        if (transferring) {
            resetTimeout()
        }
    }

    /**
     * 停止传输并回调失败。
     */
    fun fail(code: Int, reason: String) {
        // Reports at most one failure per transfer and ignores failures after completion.
        if (!transferring) return
        XjLogger.write(XjLogger.defaultTag, "PXIOtaService", "OTA failed code=$code reason=$reason")
        transferring = false
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null
        // Avoids reading fileCallBack before it was ever assigned, which would throw.
        if (::fileCallBack.isInitialized) {
            fileCallBack.onFail(code)
        }
    }

    /**
     * 构建最多 prnThreshold 帧的帧表，并累加校验和。
     */
    private fun buildFrameList(): List<ByteArray> {
        val allFrames = mutableListOf<ByteArray>()
        // Each frame is min(mtuSize, bytes left in file, bytes left in object). E.g. with mtu 244,
        // object 4096 and threshold 10, the first batch is 10 frames (2440 bytes); the second is
        // six 244-byte frames plus one of 192, which reaches 4096 and stops.
        for (i in 0 until prnThreshold) {
            chunkSize = mtuSize
            // 先按文件剩余量截断，再按当前 object 剩余量截断
            val remainingTotal = totalSize - sentOffset
            if (remainingTotal < chunkSize) {
                chunkSize = remainingTotal
            }
            val remainingObj = maxObjectSize - objectBytesSent
            if (remainingObj < chunkSize) {
                chunkSize = remainingObj
            }

            if (chunkSize <= 0) break

            val chunk = fileData.copyOfRange(sentOffset, sentOffset + chunkSize)

            // 累加 16 位校验和
            for (j in 0 until chunkSize) {
                // The sum wraps at 16 bits, e.g. 0xFFFF plus 0x02 gives 0x0001.
                computedCrc = (computedCrc + (chunk[j].toInt() and 0xFF)) and 0xFFFF
            }

            allFrames.add(chunk)
            sentOffset += chunkSize
            objectBytesSent += chunkSize
        }
        return allFrames
    }

    /**
     * 对象创建命令 (type=0x25)。
     * payload: [type, offset(4), len(4)] = 9 字节。
     */
    private fun sendObjectCreate(offset: Int) {
        println("index: $offset max_object_size: $maxObjectSize")
        val len = maxObjectSize
        // Offset and length are 4 little-endian bytes each; length is always maxObjectSize, even
        // for a final partial object. E.g. offset 4096 gives 00 10 00 00.
        val cmd = ByteArray(9)
        cmd[0] = 37.toByte()
        cmd[1] = (offset and 0xFF).toByte()
        cmd[2] = ((offset shr 8) and 0xFF).toByte()
        cmd[3] = ((offset shr 16) and 0xFF).toByte()
        cmd[4] = ((offset shr 24) and 0xFF).toByte()
        cmd[5] = (len and 0xFF).toByte()
        cmd[6] = ((len shr 8) and 0xFF).toByte()
        cmd[7] = ((len shr 16) and 0xFF).toByte()
        cmd[8] = ((len shr 24) and 0xFF).toByte()
        writeCommand(cmd)
    }

    private fun readUInt16(data: ByteArray): Int {
        // Little-endian: bytes 34 12 give 0x1234; at least two bytes are needed.
        return (data[0].toInt() and 0xFF) or ((data[1].toInt() shl 8) and 0xFF00)
    }

    /**
     * 超时未收到响应时判定失败。
     */
    private fun onTimeout() {
        fail(14, "OTA timeout 15000ms")
    }


}
