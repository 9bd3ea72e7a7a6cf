/*
 * Turns app-level requests for a BLE ring into device commands, and registers the listeners that
 * receive the device's answers. Nearly every method builds a small payload byte array and passes
 * it with a BleKey, an OperationType and a CommandKind to RingBleDataManager.sendCommand. Answers
 * come back through shared singletons: listeners added to BleResultHelper, single slots in
 * DeviceCallbackSlots, the health sync callbacks held by SyncDataManager, and the push listeners
 * in DevicePushDispatcher. initSDK sets the XjLogger folders and initializes RingBleConnection,
 * whose connection state the OTA, passthrough and connect methods read later. Measurement
 * sessions, OTA transfers and record-file transfers keep their progress in static helper objects,
 * so a second call while one is running sees and changes the same state.
 */
package com.example.blesdk

import android.content.Context
import com.example.blesdk.bean.function.AlarmRemainderBean
import com.example.blesdk.bean.function.BindInfoBean
import com.example.blesdk.bean.function.BrightScreenBean
import com.example.blesdk.bean.function.BrightScreenLedBean
import com.example.blesdk.bean.function.BrightScreenTimeBean
import com.example.blesdk.bean.function.BtNameBean
import com.example.blesdk.bean.function.CallRemindBean
import com.example.blesdk.bean.function.DateBean
import com.example.blesdk.bean.function.DrinkReminderBean
import com.example.blesdk.bean.function.HealthMonitorBean
import com.example.blesdk.bean.function.MsgPushBean
import com.example.blesdk.bean.function.PersonBean
import com.example.blesdk.bean.function.SwitchStatusBean
import com.example.blesdk.bean.function.VideoHidBean
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.blering.BaseDataCallback
import com.example.blesdk.blering.DeviceDataCallback
import com.example.blesdk.blering.HealthMonitorType
import com.example.blesdk.blering.OnDevicePushListener
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.BlePassthroughCallback
import com.example.blesdk.callback.BlePassthroughWriteCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.OnFileTransferCallback
import com.example.blesdk.callback.data.DeviceChallengeCallback
import com.example.blesdk.callback.data.FallDetectCallback
import com.example.blesdk.callback.data.HealthMeasurementCallback
import com.example.blesdk.callback.data.RecordControlCallback
import com.example.blesdk.callback.data.RecordFileDeleteCallback
import com.example.blesdk.callback.data.RecordFileListCallback
import com.example.blesdk.callback.data.RecordFileTransferCallback
import com.example.blesdk.callback.data.RecordFormatCallback
import com.example.blesdk.callback.data.RecordStatusCallback
import com.example.blesdk.callback.data.ReminderSettingCallback
import com.example.blesdk.callback.status.CommonStatusCallback
import com.example.blesdk.callback.status.CustomStatusCallback
import com.example.blesdk.internal.obfuscated.BleCodec
import com.example.blesdk.internal.obfuscated.BleKey
import com.example.blesdk.internal.obfuscated.BleResultHelper
import com.example.blesdk.internal.obfuscated.CommandFrame
import com.example.blesdk.internal.obfuscated.CommandKind
import com.example.blesdk.internal.obfuscated.DeviceAnswerDispatcher
import com.example.blesdk.internal.obfuscated.DeviceCallbackSlots
import com.example.blesdk.internal.obfuscated.DeviceCallbackWrapper
import com.example.blesdk.internal.obfuscated.DevicePushDispatcher
import com.example.blesdk.internal.obfuscated.HealthMeasurementHelper
import com.example.blesdk.internal.obfuscated.OperationType
import com.example.blesdk.internal.obfuscated.OtaTransferService
import com.example.blesdk.internal.obfuscated.PacketGroupList
import com.example.blesdk.internal.obfuscated.RecordFailAction
import com.example.blesdk.internal.obfuscated.RingBleConnection
import com.example.blesdk.internal.obfuscated.RingBleDataManager
import com.example.blesdk.internal.obfuscated.XjLogger
import com.example.blesdk.internal.obfuscated.StatusFailAction
import com.example.blesdk.internal.obfuscated.SyncDataManager
import com.example.blesdk.internal.obfuscated.TelinkOtaSender
import com.example.blesdk.internal.obfuscated.VendorType
import com.example.blesdk.utils.BleActivityMode
import com.example.blesdk.utils.ByteConvertUtil
import com.example.blesdk.utils.WorkoutControlType
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Keeps no command state itself apart from rawNotifyListener. Each call works on shared
 * singletons, so calls from several threads meet in RingBleDataManager and BleResultHelper.
 * Listener registration here uses a check-then-add done inside synchronized blocks on the
 * BleResultHelper instance.
 */
object DHBleSdk {

    /**
     * SDK初始化
     *
     * @param context 上下文
     */
    fun initSDK(context: Context) {
        // secondaryTag is the root folder, filesDir/logger/. The other three paths are built by
        // appending app/, devices/ and product/ to it, so it must be assigned first.
        XjLogger.secondaryTag = context.filesDir.toString() + "/logger/"
        XjLogger.bluetoothTag = XjLogger.secondaryTag + "app/"
        XjLogger.defaultTag = XjLogger.secondaryTag + "devices/"
        XjLogger.logDirectory = XjLogger.secondaryTag + "product/"
        // mkdirs also creates missing parents, so the root logger folder is created together with
        // the first missing subfolder. Folders that already exist are left untouched, so calling
        // initSDK again is harmless here.
        val btFileDir = File(XjLogger.bluetoothTag)
        if (!btFileDir.exists()) {
            btFileDir.mkdirs()
        }
        val devFileDir = File(XjLogger.defaultTag)
        if (!devFileDir.exists()) {
            devFileDir.mkdirs()
        }
        val phoneFileDir = File(XjLogger.logDirectory)
        if (!phoneFileDir.exists()) {
            phoneFileDir.mkdirs()
        }
        // RingBleConnection receives the context here. Its state (isConnected, platform, the
        // service UUIDs) is read later by the connect, passthrough and OTA methods of this object.
        val connection = RingBleConnection
        connection.init(context)
        // The version line goes into the devices log folder, which must already exist; that is why
        // the folders are created first.
        XjLogger.write(XjLogger.defaultTag, "", "SDK version=" + getSDKVersion())
    }

    /**
     * 登录设备
     *
     * @param bindInfoBean 数据信息
     */
    fun loginDevice(bindInfoBean: BindInfoBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getSessionCmd userId=1")
        // The session payload is the constant 1 written by IntToBin into 4 bytes, the same value
        // the log line reports. It is sent as a CREATE with CommandKind.SET_ACK, like the other
        // writes in this object.
        manager.sendCommand(BleKey.BLE_KEY_SESSION, OperationType.CREATE, ByteConvertUtil.IntToBin(1, 4), CommandKind.SET_ACK)
    }

    /**
     * 绑定
     *
     * @param bindInfoBean 绑定数据信息类
     */
    fun setBindInfoJL(bindInfoBean: BindInfoBean) {
        // The length is measured on the bytes from getBytes, not on characters. A user id longer
        // than 32 bytes is never sent: every callback BleResultHelper holds for command id 769
        // gets onFail(769, 8) and the method returns. If no callback is found, only a log line is
        // written and the caller hears nothing.
        if (ByteConvertUtil.getBytes(bindInfoBean.userId).size > 32) {
            val bleResultHelper = BleResultHelper.getInstance()
            val cmdId = 769
            val dataCallbacks = bleResultHelper.findCallbacks(cmdId)
            if (dataCallbacks.isEmpty()) {
                XjLogger.write(XjLogger.defaultTag, "BleResultHelper", "not found callback 33 cmdId $cmdId")
                return
            }
            for (dataCallback in dataCallbacks) {
                dataCallback.onFail(cmdId, 8)
            }
            return
        }
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getBindInfoCmdJL $bindInfoBean")
        val userIdRaw = ByteConvertUtil.getBytes(bindInfoBean.userId)
        val userIdBytes = ByteArray(4)
        // Ids of 4 or more bytes keep only their first 4 bytes, so an id encoding to b0..b5 sends
        // b0 b1 b2 b3. Ids from 5 to 32 bytes pass the check above but are shortened here. Shorter
        // ids are right-aligned, so a two-byte id b0 b1 becomes 00 00 b0 b1.
        if (userIdRaw.size >= 4) {
            System.arraycopy(userIdRaw, 0, userIdBytes, 0, 4)
        } else {
            // left-pad the user id with zeros to 4 bytes
            val padded = ByteArray(4)
            System.arraycopy(userIdRaw, 0, padded, 4 - userIdRaw.size, userIdRaw.size)
            System.arraycopy(padded, 0, userIdBytes, 0, 4)
        }
        // The bind write uses CommandKind.ADD_NOTIFY, not the SET_ACK used by most writes.
        // unbindJL sends a DELETE on the same identity key.
        manager.sendCommand(BleKey.BLE_KEY_IDENTITY, OperationType.CREATE, userIdBytes, CommandKind.ADD_NOTIFY)
    }

    /**
     * 解绑设备
     */
    fun unbindJL() {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getUnBindCmd")
        // The DELETE carries an empty payload; the key alone selects what the device removes.
        manager.sendCommand(BleKey.BLE_KEY_IDENTITY, OperationType.DELETE, ByteArray(0), CommandKind.SET_ACK)
    }

    /**
     * 控制设备关机
     */
    fun setPowerOffJL(type: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.bluetoothTag, "CmdHelper", "")
        // Int2Byte narrows type to a single payload byte; the meaning of each value is decided by
        // the device.
        manager.sendCommand(BleKey.BLE_KEY_SHUT_DOWN, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(type)), CommandKind.SET_ACK)
    }

    /**
     * 应用前后端切换提醒
     */
    fun appFrontAndBackSwitch(status: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.bluetoothTag, "CmdHelper", "")
        // status travels as one byte; the device reads it as the app's foreground or background
        // state.
        manager.sendCommand(BleKey.BLE_KEY_APP_FOREGROUND_BACKGROUND, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(status)), CommandKind.SET_ACK)
    }

    /**
     * 消息推送
     *
     * @param msgPushBean 消息实体
     */
    fun setPushMsgJL(msgPushBean: MsgPushBean) {
        // Both fields are passed through getLegalStr with limits 32 and 250 before encoding. The
        // results are written back into the caller's bean, so the caller sees the shortened
        // strings afterwards.
        msgPushBean.title = ByteConvertUtil.getLegalStr(msgPushBean.title, 32)
        msgPushBean.content = ByteConvertUtil.getLegalStr(msgPushBean.content, 250)
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getMsgPushCmdJL $msgPushBean")
        val appIdData = ByteConvertUtil.getBytesUtf8(msgPushBean.appId)
        val contentData = ByteConvertUtil.getBytesUtf8(msgPushBean.content)
        val titleData = ByteConvertUtil.getBytesUtf8(msgPushBean.title)
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getMsgPushCmd title len " + titleData.size + " content len " + contentData.size)
        // Frame layout: byte 0 is the 0x7F marker, bytes 1 to 6 the current time, 7 to 38 the
        // appId, 39 to 70 the title, and the content from 71. The array is content length + 72
        // bytes, one more than 71 + content. For example, 10 content bytes give an 82-byte frame
        // whose last byte stays 0.
        val data = ByteArray(contentData.size + 72)
        data[0] = 0x7F.toByte()
        putCurrentTime(data)
        // Only the appId copy is capped at 32 bytes. A shorter appId leaves the rest of its slot
        // zero, which also pads the slot for the device.
        System.arraycopy(appIdData, 0, data, 7, if (appIdData.size > 32) 32 else appIdData.size)
        // The title is copied at its full encoded length into a 32-byte slot. Its size depends on
        // getLegalStr having kept the UTF-8 form within 32 bytes.
        System.arraycopy(titleData, 0, data, 7 + 32, titleData.size)
        System.arraycopy(contentData, 0, data, 7 + 32 + 32, contentData.size)
        manager.sendCommand(BleKey.BLE_KEY_NOTIFICATION, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    /**
     * 控制查找设备
     */
    fun controlFindDeviceJL() {
        // Locating the ring needs no parameters, so the payload is empty.
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.bluetoothTag, "CmdHelper", "")
        manager.sendCommand(BleKey.BLE_KEY_FIND_WATCH, OperationType.UPDATE, ByteArray(0), CommandKind.SET_ACK)
    }

    /**
     * 控制运动
     *
     * @param sportType 运动类型
     * @param sportStatus 运动状态
     */
    fun controlSportJL(sportType: BleActivityMode, sportStatus: WorkoutControlType) {
        val manager = RingBleDataManager
        // Only the low 8 bits of each enum value survive toByte(). The payload is exactly [type,
        // status], in that order.
        val typeByte = sportType.value.toByte()
        val statusByte = sportStatus.value.toByte()
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getControlSportCmdJL $typeByte $statusByte")
        manager.sendCommand(BleKey.BLE_KEY_APP_WORKOUT_CONTROL, OperationType.UPDATE, byteArrayOf(typeByte, statusByte), CommandKind.SET_ACK)
    }

    /**
     * 获取当前运动数据
     */
    fun controlGetSportJLData() {
        val manager = RingBleDataManager
        // Reads the current workout with GET_ACK and an empty payload. The data comes back through
        // whatever listeners are subscribed in BleResultHelper; this method returns nothing.
        manager.sendCommand(BleKey.BLE_KEY_APP_WORKOUT_CONTROL, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    /**
     * 开始或结束一次健康测量；type 为 1 时会先取消正在进行的测量
     */
    fun controlOpen(type: Int, dataType: Int, callback: HealthMeasurementCallback) {
        // type 1 starts a measurement and any other value stops one. Only one session is tracked,
        // in HealthMeasurementHelper.currentSession, so starting always replaces the session that
        // exists.
        if (type == 1) {
            val previous = HealthMeasurementHelper.currentSession
            if (previous != null) {
                // The old session is marked finished, its pending timeout is removed from the main
                // handler, and its data listener is removed. After this, a late answer or a late
                // timeout of the old measurement cannot reach the old callback.
                previous.finished = true
                val timeout = previous.timeoutRunnable
                if (timeout != null) {
                    HealthMeasurementHelper.mainHandler.removeCallbacks(timeout)
                }
                previous.timeoutRunnable = null
                BleResultHelper.getInstance().removeListener(previous.dataCallback)
            }
            HealthMeasurementHelper.currentSession = null
            // The new session is built with the flag true on the start path. The stop path below
            // builds one with false when no session exists.
            val session = HealthMeasurementHelper.MeasurementSession(dataType, callback, true)
            HealthMeasurementHelper.currentSession = session
            val resultHelper = BleResultHelper.getInstance()
            val wrapper = session.filter
            // The check and the add run under the helper's lock, so two threads starting at once
            // cannot both register the same filter.
            synchronized(resultHelper) {
                if (!resultHelper.hasCallback(wrapper.callback)) {
                    resultHelper.addListener(wrapper)
                }
            }
            // The start command (second argument 1) is sent before the timeout is scheduled, so
            // the timeout counts from the moment the request went out.
            HealthMeasurementHelper.sendControlCmd(dataType, 1)
            session.scheduleTimeout()
            return
        }
        // Stopping with no session in place still creates one, registers its filter and schedules
        // its timeout, so the device's answer to the stop command has a receiver. An existing
        // session is kept as it is. Unlike the start path, the filter is added without the
        // hasCallback check.
        if (HealthMeasurementHelper.currentSession == null) {
            val session = HealthMeasurementHelper.MeasurementSession(dataType, callback, false)
            HealthMeasurementHelper.currentSession = session
            BleResultHelper.getInstance().addListener(session.filter)
            session.scheduleTimeout()
        }
        // The stop command (0) is sent whether or not a session already existed.
        HealthMeasurementHelper.sendControlCmd(dataType, 0)
    }

    fun controlHealthDataJL(healthType: Byte, testStatus: Byte) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getControlHealthDataCmdJL $healthType $testStatus")
        // Three-byte payload: healthType, the fixed value 5, then testStatus.
        manager.sendCommand(BleKey.BLE_KEY_APP_DATA_CONTROL, OperationType.UPDATE, byteArrayOf(healthType, 5, testStatus), CommandKind.SET_ACK)
    }

    /**
     * 控制通话提醒
     *
     * @param callRemindBean 需要提醒的标题，内容
     */
    fun controlCallRemindJL(callRemindBean: CallRemindBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getControlRemindCallCmdJL $callRemindBean")
        // The appId slot holds the fixed package string, so the device treats every call alert as
        // coming from the same app id.
        val pkgNameData = ByteConvertUtil.getBytesUtf8("com.android.mobilephone")
        // The title is the contact name, or the phone number when the name is null or empty. In
        // the second case the title and content slots hold the same number.
        val titleData = ByteConvertUtil.getBytesUtf8(if (callRemindBean.phoneName.isNullOrEmpty()) callRemindBean.phoneNum else callRemindBean.phoneName)
        val contentData = ByteConvertUtil.getBytesUtf8(callRemindBean.phoneNum)
        // The size is 7 header bytes plus three 32-byte slots plus the full title again. For a
        // 3-byte name the frame is 7 + 96 + 3 = 106 bytes.
        val allData = ByteArray(7 + 32 + 32 + 32 + titleData.size)
        // Byte 0 is 1 here, where setPushMsgJL uses 0x7F; putCurrentTime then fills bytes 1 to 6.
        allData[0] = 1
        putCurrentTime(allData)
        System.arraycopy(pkgNameData, 0, allData, 7, if (pkgNameData.size > 32) 32 else pkgNameData.size)
        System.arraycopy(titleData, 0, allData, 7 + 32, if (titleData.size > 32) 32 else titleData.size)
        System.arraycopy(contentData, 0, allData, 7 + 32 + 32, if (contentData.size > 32) 32 else contentData.size)
        // After the three capped slots, the title is appended once more without the 32-byte cap.
        // This is why the array length grows with the title.
        System.arraycopy(titleData, 0, allData, 7 + 32 + 32 + 32, titleData.size)
        manager.sendCommand(BleKey.BLE_KEY_NOTIFICATION2, OperationType.UPDATE, allData, CommandKind.SET_ACK)
    }

    fun getMuslimAlarmWakeupJL() {
        val manager = RingBleDataManager
        // The answer arrives through subscribed listeners; nothing is returned here.
        manager.sendCommand(BleKey.BLE_KEY_IS_PRAYER_AWAKE, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun controlTakePhotoJL(controlType: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getTakePhotoCmdJL $controlType")
        // controlType is sent as a single byte; which camera action each value triggers is up to
        // the device.
        manager.sendCommand(BleKey.BLE_KEY_CAMERA, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(controlType)), CommandKind.SET_ACK)
    }

    /**
     * 控制系统通话状态
     */
    fun controlPhoneJL(controlType: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getPhoneStateCmdJL $controlType")
        // Same one-byte layout as controlTakePhotoJL, but on the call key.
        manager.sendCommand(BleKey.BLE_KEY_CALL, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(controlType)), CommandKind.SET_ACK)
    }

    fun controlCoupleInteractionJL(number: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getControlCoupleInteractionStartCmdJL $number")
        manager.sendCommand(BleKey.BLE_KEY_COUPLE_INTERACTION, OperationType.UPDATE, ByteArray(1).also {
            // Only the low 8 bits of number are kept, so 300 is sent as 44 and 256 as 0.
            it[0] = (number and 0xFF).toByte()
        }, CommandKind.SET_ACK)
    }

    /**
     * 视频按键状态
     */
    fun getVideoHidJL() {
        val manager = RingBleDataManager
        // The answer with the HID state comes back through the subscribed listeners.
        manager.sendCommand(BleKey.BLE_KEY_RING_HID, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    /**
     * 视频按键设置
     */
    fun setVideoHidJL(videoHidBean: VideoHidBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getVideoHidWCmdJL " + videoHidBean.hidOpen)
        // Two bytes: hidOpen truncated by toByte(), then 1 or 0 for isDefaultOpen.
        manager.sendCommand(BleKey.BLE_KEY_RING_HID, OperationType.UPDATE, byteArrayOf(videoHidBean.hidOpen.toByte(), if (videoHidBean.isDefaultOpen) 1 else 0), CommandKind.SET_ACK)
    }

    /**
     * 系统时间设置
     */
    fun setDateJL() {
        val manager = RingBleDataManager
        // Unlike setDeviceTime, this UPDATE carries no time bytes, only the key.
        manager.sendCommand(BleKey.BLE_KEY_TIME, OperationType.UPDATE, ByteArray(0), CommandKind.SET_ACK)
    }

    fun setDeviceTime(targetTime: Long) {
        // Calendar.getInstance uses the default time zone, so the six fields are local wall-clock
        // time, not UTC.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = targetTime
        val year = calendar[Calendar.YEAR]
        // The year is sent as year - 2000 in one byte. 2000 to 2255 maps to 0 to 255; anything
        // outside throws IllegalArgumentException before anything is sent.
        require(year in 2000 until 2256) { "targetTime year must be between 2000 and 2255" }
        val dateBean = DateBean()
        dateBean.year = year - 2000
        // Calendar months count from 0, so March (2) is sent as 3.
        dateBean.month = calendar[Calendar.MONTH] + 1
        dateBean.day = calendar[Calendar.DAY_OF_MONTH]
        dateBean.hour = calendar[Calendar.HOUR_OF_DAY]
        dateBean.min = calendar[Calendar.MINUTE]
        dateBean.second = calendar[Calendar.SECOND]
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getDateCmdJL $dateBean")
        // For 14:07:09 on the 5th of March, the payload is [year-2000, 3, 5, 14, 7, 9], each value
        // narrowed by Int2Byte.
        manager.sendCommand(BleKey.BLE_KEY_TIME, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(dateBean.year), ByteConvertUtil.Int2Byte(dateBean.month), ByteConvertUtil.Int2Byte(dateBean.day), ByteConvertUtil.Int2Byte(dateBean.hour), ByteConvertUtil.Int2Byte(dateBean.min), ByteConvertUtil.Int2Byte(dateBean.second)), CommandKind.SET_ACK)
    }

    fun getCountReminderInterval() {
        val manager = RingBleDataManager
        manager.sendCommand(BleKey.BLE_KEY_COUNT_REMINDER_INTERVAL, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setCountReminderInterval(intervalMinutes: Int) {
        val manager = RingBleDataManager
        // The interval goes in one byte through Int2Byte, so minutes above 255 cannot be
        // represented.
        manager.sendCommand(BleKey.BLE_KEY_COUNT_REMINDER_INTERVAL, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(intervalMinutes)), CommandKind.SET_ACK)
    }

    fun controlMuslimCountStartJL(number: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getControlMuslimCountStartCmdJL $number")
        val data = ByteArray(0)
        // The payload is empty, so number does not reach the device.
        manager.sendCommand(BleKey.BLE_KEY_APP_CONTROL_COUNT, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun controlMuslimCountEndJL() {
        val manager = RingBleDataManager
        val data = ByteArray(0)
        // This sends the same key, operation, kind and empty payload as controlMuslimCountStartJL,
        // so both calls produce the same frame.
        manager.sendCommand(BleKey.BLE_KEY_APP_CONTROL_COUNT, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    /**
     * 设置消息推送提醒
     *
     * @param switchStatusBean 推送消息实体
     */
    fun setSwitchJL(switchStatusBean: SwitchStatusBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getDeviceSwitchCmdJL $switchStatusBean")
        // Four bitmap bytes, each made by intArray2Byte from eight 0/1 flags. Element i of each
        // array lands wherever intArray2Byte places it; the grouping of apps into bytes 0 to 2
        // follows the array order written here.
        manager.sendCommand(BleKey.BLE_KEY_NOTIFICATION_REMINDER, OperationType.UPDATE, ByteArray(4).also { bytes ->
            val b0 = ByteConvertUtil.intArray2Byte(intArrayOf(if (switchStatusBean.isOther) 1 else 0, if (switchStatusBean.isPhoneCall) 1 else 0, if (switchStatusBean.isSms) 1 else 0, if (switchStatusBean.isEmail) 1 else 0, if (switchStatusBean.isSkype) 1 else 0, if (switchStatusBean.isFacebook) 1 else 0, if (switchStatusBean.isWhatsApp) 1 else 0, if (switchStatusBean.isLine) 1 else 0))
            val b1 = ByteConvertUtil.intArray2Byte(intArrayOf(if (switchStatusBean.isInstagram) 1 else 0, if (switchStatusBean.isKakaoTalk) 1 else 0, if (switchStatusBean.isGmail) 1 else 0, if (switchStatusBean.isTwitter) 1 else 0, if (switchStatusBean.isLinkedin) 1 else 0, if (switchStatusBean.isWeibo) 1 else 0, if (switchStatusBean.isQQ) 1 else 0, if (switchStatusBean.isWeChat) 1 else 0))
            val b2 = ByteConvertUtil.intArray2Byte(intArrayOf(if (switchStatusBean.isBand) 1 else 0, if (switchStatusBean.isTelegram) 1 else 0, if (switchStatusBean.isBetween) 1 else 0, if (switchStatusBean.isNaverCafe) 1 else 0, if (switchStatusBean.isYoutube) 1 else 0, if (switchStatusBean.isNetFlix) 1 else 0, if (switchStatusBean.isMax) 1 else 0, if (switchStatusBean.isVk) 1 else 0))
            // The fourth byte holds seven fixed 1 flags and isAll as its last element, so those
            // seven positions are set no matter what the bean holds.
            val b3 = ByteConvertUtil.intArray2Byte(intArrayOf(1, 1, 1, 1, 1, 1, 1, if (switchStatusBean.isAll) 1 else 0))
            bytes[0] = b0
            bytes[1] = b1
            bytes[2] = b2
            bytes[3] = b3
        }, CommandKind.SET_ACK)
    }

    /**
     * 获取消息推送提醒
     */
    fun getSwitchStatusJL() {
        val manager = RingBleDataManager
        // The current switch bitmap comes back through the subscribed listeners.
        manager.sendCommand(BleKey.BLE_KEY_NOTIFICATION_REMINDER, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    /**
     * 获取久坐提醒
     */
    fun getSedentaryRemind(callback: ReminderSettingCallback) {
        // The callback must win slot 521 in DeviceCallbackSlots before anything is sent. When
        // registerSingleSlot returns false, nothing is sent and this method does not call the
        // callback. setSedentaryRemind uses the same slot, so a get and a set compete for it.
        if (!DeviceCallbackSlots.registerSingleSlot(521, callback)) return
        val manager = RingBleDataManager
        manager.sendCommand(BleKey.BLE_KEY_SEDENTARINESS, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    /**
     * 设置久坐提醒
     */
    fun setSedentaryRemind(reminderBean: DrinkReminderBean, callback: ReminderSettingCallback) {
        if (!DeviceCallbackSlots.registerSingleSlot(521, callback)) return
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "" + reminderBean.isOpen + " " + reminderBean.startHour + ":" + reminderBean.startMin + "-" + reminderBean.endHour + ":" + reminderBean.endMin + " interval=" + reminderBean.remindDuration)
        // Six bytes: enable, start hour, start minute, end hour, end minute, interval. Enable is
        // 0xFF (-1) when open and 0x7F when closed, unlike the timed-monitor setters below, which
        // send 1 or 0.
        manager.sendCommand(BleKey.BLE_KEY_SEDENTARINESS, OperationType.UPDATE, byteArrayOf(if (reminderBean.isOpen) (-1).toByte() else 0x7F, ByteConvertUtil.Int2Byte(reminderBean.startHour), ByteConvertUtil.Int2Byte(reminderBean.startMin), ByteConvertUtil.Int2Byte(reminderBean.endHour), ByteConvertUtil.Int2Byte(reminderBean.endMin), ByteConvertUtil.Int2Byte(reminderBean.remindDuration)), CommandKind.SET_ACK)
    }

    /**
     * 获取饮水提醒
     */
    fun getDrinkRemind(callback: ReminderSettingCallback) {
        // Slot 545 is shared with setDrinkRemind, the same way the sedentary pair share 521.
        if (!DeviceCallbackSlots.registerSingleSlot(545, callback)) return
        val manager = RingBleDataManager
        manager.sendCommand(BleKey.BLE_KEY_DRINK_WATER_SITE, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    /**
     * 设置饮水提醒
     */
    fun setDrinkRemind(reminderBean: DrinkReminderBean, callback: ReminderSettingCallback) {
        if (!DeviceCallbackSlots.registerSingleSlot(545, callback)) return
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "" + reminderBean.isOpen + " " + reminderBean.startHour + ":" + reminderBean.startMin + "-" + reminderBean.endHour + ":" + reminderBean.endMin + " interval=" + reminderBean.remindDuration)
        // Same six-byte layout and 0xFF/0x7F enable byte as the sedentary reminder, only on the
        // drink-water key.
        manager.sendCommand(BleKey.BLE_KEY_DRINK_WATER_SITE, OperationType.UPDATE, byteArrayOf(if (reminderBean.isOpen) (-1).toByte() else 0x7F, ByteConvertUtil.Int2Byte(reminderBean.startHour), ByteConvertUtil.Int2Byte(reminderBean.startMin), ByteConvertUtil.Int2Byte(reminderBean.endHour), ByteConvertUtil.Int2Byte(reminderBean.endMin), ByteConvertUtil.Int2Byte(reminderBean.remindDuration)), CommandKind.SET_ACK)
    }

    fun getHealthMonitor(type: HealthMonitorType, callback: ReminderSettingCallback) {
        // The slot id is the key's own code, so each HealthMonitorType gets its own slot and
        // different types can be pending at once.
        if (!DeviceCallbackSlots.registerSingleSlot(type.key.code, callback)) return
        RingBleDataManager.sendCommand(type.key, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setHealthMonitor(type: HealthMonitorType, monitorBean: HealthMonitorBean, callback: ReminderSettingCallback) {
        if (!DeviceCallbackSlots.registerSingleSlot(type.key.code, callback)) return
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getTimedMonitorCmdJL $monitorBean")
        // Same six-byte window as the reminders, but the enable byte is 1 or 0.
        manager.sendCommand(type.key, OperationType.UPDATE, byteArrayOf(if (monitorBean.isOpen) 1 else 0, ByteConvertUtil.Int2Byte(monitorBean.startHour), ByteConvertUtil.Int2Byte(monitorBean.startMin), ByteConvertUtil.Int2Byte(monitorBean.endHour), ByteConvertUtil.Int2Byte(monitorBean.endMin), ByteConvertUtil.Int2Byte(monitorBean.remindDuration)), CommandKind.SET_ACK)
    }

    fun setScreenOn(isOn: Boolean) {
        val manager = RingBleDataManager
        // One byte: 1 to turn on, 0 to turn off.
        manager.sendCommand(BleKey.BLE_KEY_SCREEN_CONTROL, OperationType.UPDATE, byteArrayOf(if (isOn) 1 else 0), CommandKind.SET_ACK)
    }

    /**
     * 获取亮屏状态
     */
    fun getScreenOn() {
        val manager = RingBleDataManager
        // The screen state is reported back through subscribed listeners.
        manager.sendCommand(BleKey.BLE_KEY_SCREEN_CONTROL, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    /**
     * 设置提醒信息
     *
     * @param reminderBeans 提醒实体列表
     */
    fun setAlarmRemindJL(reminderBeans: List<AlarmRemainderBean>) {
        // An empty list does not send an empty UPDATE. It sends the same delete-all frame as
        // deleteAllAlarmRemindJL.
        if (reminderBeans.isEmpty()) {
            val manager = RingBleDataManager
            XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getAlarmDelAllCmdJL")
            manager.sendCommand(BleKey.BLE_KEY_ALARM, OperationType.DELETE, ByteArray(0), CommandKind.SET_ACK)
            return
        }
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getAlarmWCmdJL ")
        // Each alarm record is 28 bytes: id, repeat bitmask, yy, month, day, hour, minute, then a
        // 21-byte tag.
        val dataLen = 7 + 21
        val results: MutableList<ByteArray> = ArrayList()
        val calendar = Calendar.getInstance()
        // The year is formatted as two digits and parsed back, which gives the year modulo 100.
        // Every record carries today's date, taken once before the loop.
        val sdf = SimpleDateFormat("yy", Locale.getDefault())
        val year: String = sdf.format(calendar.timeInMillis)
        val yearInt = year.toInt()
        val month = calendar[Calendar.MONTH] + 1
        val day = calendar[Calendar.DAY_OF_MONTH]
        for (alarmReminderBean in reminderBeans) {
            val alarmOpen = if (alarmReminderBean.isOpen) 1 else 0
            // repeatModel must have at least 7 entries, or indexing throws. Each entry is turned
            // into text and joined into the bit string, so bitToByte gets 8 characters only when
            // every entry prints as a single 0 or 1.
            val monday = alarmReminderBean.repeatModel[0].toByte().toString()
            val sunday = alarmReminderBean.repeatModel[6].toByte().toString()
            val saturday = alarmReminderBean.repeatModel[5].toByte().toString()
            val friday = alarmReminderBean.repeatModel[4].toByte().toString()
            val thursday = alarmReminderBean.repeatModel[3].toByte().toString()
            val wednesday = alarmReminderBean.repeatModel[2].toByte().toString()
            val tuesday = alarmReminderBean.repeatModel[1].toByte().toString()
            val alarmUseTagData = ByteConvertUtil.getBytesUtf8(alarmReminderBean.alarmTag)
            val cmdData = ByteArray(dataLen)
            // The alarm id is narrowed to one byte by Int2Byte, so ids that differ only above 8
            // bits collide on the device.
            cmdData[0] = ByteConvertUtil.Int2Byte(alarmReminderBean.alarmId)
            // bit string: open flag, then days in the order 0, 6, 5, 4, 3, 2, 1
            cmdData[1] = ByteConvertUtil.bitToByte("" + alarmOpen + monday + sunday + saturday + friday + thursday + wednesday + tuesday)
            cmdData[2] = yearInt.toByte()
            cmdData[3] = month.toByte()
            cmdData[4] = day.toByte()
            cmdData[5] = ByteConvertUtil.Int2Byte(alarmReminderBean.startHour)
            cmdData[6] = ByteConvertUtil.Int2Byte(alarmReminderBean.startMin)
            // The tag is cut to 21 bytes. A shorter tag leaves the rest of its slot zero.
            System.arraycopy(alarmUseTagData, 0, cmdData, 7, if (alarmUseTagData.size > 21) 21 else alarmUseTagData.size)
            results.add(cmdData)
        }
        // All records are joined into one payload sent in a single frame, so n alarms give 28 * n
        // bytes (3 alarms give 84). The device receives the whole list each time, not one alarm at
        // a time.
        var totalLen = 0
        for (ba in results) {
            totalLen += ba.size
        }
        val totalData = ByteArray(totalLen)
        var pos = 0
        for (ba in results) {
            System.arraycopy(ba, 0, totalData, pos, ba.size)
            pos += ba.size
        }
        manager.sendCommand(BleKey.BLE_KEY_ALARM, OperationType.UPDATE, totalData, CommandKind.SET_ACK)
    }

    /**
     * 获取提醒信息
     */
    fun getAlarmRemindJL() {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getAlarmRCmdJL")
        // The alarm list comes back through subscribed listeners; the layout is decided on the
        // device side.
        manager.sendCommand(BleKey.BLE_KEY_ALARM, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun deleteAllAlarmRemindJL() {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getAlarmDelAllCmdJL")
        // Empty DELETE on the alarm key, the same frame setAlarmRemindJL sends for an empty list.
        manager.sendCommand(BleKey.BLE_KEY_ALARM, OperationType.DELETE, ByteArray(0), CommandKind.SET_ACK)
    }

    fun setMeasureUnit(type: Int) {
        val manager = RingBleDataManager
        // The unit code goes as one byte; its values are defined by the device.
        manager.sendCommand(BleKey.BLE_KEY_UNIT, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(type)), CommandKind.SET_ACK)
    }

    fun getMeasureUnit() {
        val manager = RingBleDataManager
        manager.sendCommand(BleKey.BLE_KEY_UNIT, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    /**
     * 获取当前电量
     */
    fun getPowerJL() {
        val manager = RingBleDataManager
        // The battery level answer comes back through subscribed listeners.
        manager.sendCommand(BleKey.BLE_KEY_POWER, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun getSport3ResultJL() {
        val manager = RingBleDataManager
        // Uses GET_GET_DEL, a different kind from the plain GET_ACK reads around it.
        manager.sendCommand(BleKey.BLE_KEY_WORKOUT3, OperationType.READ, ByteArray(0), CommandKind.GET_GET_DEL)
    }

    fun getFirmwareVersionJL() {
        val manager = RingBleDataManager
        // The version string is read with GET_ACK and handled by listeners, not returned here.
        manager.sendCommand(BleKey.BLE_KEY_FIRMWARE_VERSION, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun getFunctionListV2JL() {
        // The function list is read with GET_ACK; this method does not store the answer itself.
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_FUNCTION_LIST_V2, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    /**
     * 设置时间格式
     */
    fun ringSetTimeformat(type: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getTimeFontCmd $type")
        // The hour-system code goes as one byte; the overload below reuses this method after
        // registering its callback.
        manager.sendCommand(BleKey.BLE_KEY_HOUR_SYSTEM, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(type)), CommandKind.SET_ACK)
    }

    /**
     * 设置时间格式，并通过回调返回设置结果
     */
    fun ringSetTimeformat(type: Int, callback: CustomStatusCallback) {
        // The DeviceAnswerDispatcher for command 526 is added only if the helper does not already
        // hold this callback, so repeated calls with the same callback register it once. This
        // method does not remove the dispatcher afterwards.
        val resultHelper = BleResultHelper.getInstance()
        val dispatcher = DeviceAnswerDispatcher(526, callback)
        synchronized(resultHelper) {
            if (!resultHelper.hasCallback(dispatcher.callback)) {
                resultHelper.addListener(dispatcher)
            }
        }
        // Registration happens before the send, so the answer cannot arrive before a receiver
        // exists.
        ringSetTimeformat(type)
    }

    fun controlMuslimCountStartWithInitValue(number: Int, initValue: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getControlMuslimCountStartWithInitValueCmd $number")
        // Like controlMuslimCountStartJL, the payload is empty, so neither number nor initValue is
        // sent.
        val data = ByteArray(0)
        manager.sendCommand(BleKey.BLE_KEY_APP_CONTROL_COUNT, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun deviceSetHrAlertCmd(status: Int, value: Int, underValue: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.bluetoothTag, "CmdHelper", "心率提醒设置命令")
        // Three bytes in order: status, upper value, lower value.
        val data = byteArrayOf(ByteConvertUtil.Int2Byte(status), ByteConvertUtil.Int2Byte(value), ByteConvertUtil.Int2Byte(underValue))
        manager.sendCommand(BleKey.BLE_KEY_SET_HR_ALERT, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun deviceSetBoAlertCmd(status: Int, value: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.bluetoothTag, "CmdHelper", "心率提醒设置命令")
        // Two bytes: status, then the threshold value, on the SpO2 alert key.
        val data = byteArrayOf(ByteConvertUtil.Int2Byte(status), ByteConvertUtil.Int2Byte(value))
        manager.sendCommand(BleKey.BLE_KEY_SET_SPO2_ALERT, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun deviceGetHrAlertCmd() {
        val manager = RingBleDataManager
        // Reads back what deviceSetHrAlertCmd writes, through subscribed listeners.
        manager.sendCommand(BleKey.BLE_KEY_SET_HR_ALERT, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun deviceGetBoAlertCmd() {
        val manager = RingBleDataManager
        // Reads back what deviceSetBoAlertCmd writes.
        manager.sendCommand(BleKey.BLE_KEY_SET_SPO2_ALERT, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun deviceRememberSwitchGet() {
        val manager = RingBleDataManager
        manager.sendCommand(BleKey.BLE_KEY_SET_COUNT_SWITCH, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun deviceRememberSwitch(status: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.bluetoothTag, "CmdHelper", "")
        // status goes as a single byte on the count-switch key that deviceRememberSwitchGet reads.
        manager.sendCommand(BleKey.BLE_KEY_SET_COUNT_SWITCH, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(status)), CommandKind.SET_ACK)
    }

    fun setMuslimTimeDisplayModeJL(mode: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getMuslimTimeDisplayModeCmdJL $mode")
        // toByte() keeps only the low 8 bits of mode.
        val data = byteArrayOf(mode.toByte())
        manager.sendCommand(BleKey.BLE_KEY_MUSLIM_TIME_DISPLAY_MODE, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun getMuslimTimeDisplayModeJL() {
        val manager = RingBleDataManager
        manager.sendCommand(BleKey.BLE_KEY_MUSLIM_TIME_DISPLAY_MODE, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun getSDKVersion(): String {
        return "".plus("")
    }

    /**
     * Returns the channel id from openPassthroughChannel. That id is what writePassthroughChannel
     * and unregisterPassthroughChannel expect.
     */
    fun registerPassthroughChannel(serviceUuid: UUID, notifyUuid: UUID, writeUuid: UUID, callback: BlePassthroughCallback): Long {
        val requested = "service=$serviceUuid notify=$notifyUuid write=$writeUuid"
        // the channel must not reuse any service or characteristic of the built-in protocols
        require(
            serviceUuid != RingBleConnection.rwServiceUuid &&
                serviceUuid != RingBleConnection.rwAltServiceUuid &&
                serviceUuid != RingBleConnection.pxiServiceUuid &&
                serviceUuid != RingBleConnection.telinkOtaServiceUuid &&
                serviceUuid != RingBleConnection.zkServiceUuid &&
                notifyUuid != RingBleConnection.rwNotifyUuid &&
                notifyUuid != RingBleConnection.rwWriteUuid &&
                notifyUuid != RingBleConnection.pxiCharacteristicUuid &&
                notifyUuid != RingBleConnection.telinkOtaCharacteristicUuid &&
                notifyUuid != RingBleConnection.zkCharacteristicUuid &&
                notifyUuid != RingBleConnection.zkWriteUuid &&
                writeUuid != RingBleConnection.rwNotifyUuid &&
                writeUuid != RingBleConnection.rwWriteUuid &&
                writeUuid != RingBleConnection.pxiCharacteristicUuid &&
                writeUuid != RingBleConnection.telinkOtaCharacteristicUuid &&
                writeUuid != RingBleConnection.zkCharacteristicUuid &&
                writeUuid != RingBleConnection.zkWriteUuid
        ) { "passthrough channel uuids conflict with built-in services: $requested" }
        // Reached only after require has passed; otherwise an IllegalArgumentException listing the
        // requested UUIDs is thrown and no channel is opened. Each of the notify and write UUIDs
        // is checked against all six reserved characteristics, so neither can reuse a built-in
        // notify or write characteristic.
        return RingBleConnection.openPassthroughChannel(serviceUuid, notifyUuid, writeUuid, callback)
    }

    /**
     * 写入透传数据
     */
    fun writePassthroughChannel(channelId: Long, data: ByteArray, callback: BlePassthroughWriteCallback) {
        val connection = RingBleConnection
        // The write result goes to the given callback; this method returns at once.
        connection.writePassthrough(channelId, data, callback)
    }

    /**
     * 注销透传通道
     */
    fun unregisterPassthroughChannel(channelId: Long) {
        val connection = RingBleConnection
        // The removal is started asynchronously, so it may still be pending when this method
        // returns.
        connection.removePassthroughChannelAsync(channelId)
    }

    /**
     * OTA 固件升级
     *
     * @param filePath 固件文件路径
     * @param callback 升级进度回调
     */
    fun ringOtaWithFileData(filePath: String, callback: OnFileTransferCallback) {
        // the upgrade path depends on the platform of the connected device
        when (VendorType.indexOf(RingBleConnection.platform)) {
            // Platform index 0 fails at once with code 8448, index 3 with 8449 and index 4 with
            // 8961. An index outside 0 to 4 matches the empty else branch, so the callback is
            // never called.
            0 -> callback.onFail(8448)
            1 -> {
                // The callback is stored and transferring set before the file is read. This lets
                // each failure below report through OtaTransferService.fail.
                OtaTransferService.fileCallBack = callback
                OtaTransferService.transferring = true
                try {
                    val file = File(filePath)
                    if (file.exists() && file.isFile) {
                        // The whole image is read into memory and kept in fileData for the
                        // transfer.
                        val binArray = file.readBytes()
                        OtaTransferService.fileData = binArray
                        OtaTransferService.totalSize = binArray.size
                        // 16-bit additive checksum over the whole image
                        var sum = 0u
                        for (byteValue in binArray) {
                            // Each byte is added as 0 to 255 and the sum is kept to 16 bits. For
                            // example, bytes FF 02 sum to 0x0101, and a running total of 0xFFFF
                            // plus 1 wraps to 0.
                            sum = (sum + (byteValue.toUByte().toUInt() and 0xFFu)) and 0xFFFFu
                        }
                        OtaTransferService.fileCrc = sum.toInt()
                        // Resetting the offset and frame list here keeps an earlier transfer's
                        // progress from carrying over into this one.
                        OtaTransferService.sentOffset = 0
                        OtaTransferService.frameList = ArrayList()
                        if (RingBleConnection.isConnected) {
                            // init request 0x27 asks for the OTA parameters; it carries the image length and
                            // checksum, low byte first, laid out like the finish command
                            val len = binArray.size
                            val crc = OtaTransferService.fileCrc
                            // Seven bytes: 0x27, the length in 4 bytes, then the checksum in 2
                            // bytes, low byte first. A 70000-byte image (0x011170) with checksum
                            // 0x1234 gives 27 70 11 01 00 34 12.
                            val initCommand = byteArrayOf(
                                0x27, (len and 0xFF).toByte(), ((len shr 8) and 0xFF).toByte(), ((len shr 16) and 0xFF).toByte(),
                                ((len shr 24) and 0xFF).toByte(), (crc and 0xFF).toByte(), ((crc shr 8) and 0xFF).toByte()
                            )
                            println("Init OTA NEW")
                            // Only the init request is written here; the method returns without
                            // sending image data.
                            OtaTransferService.writeCommand(initCommand)
                            return
                        }
                        // The error codes differ by cause: 12 when the ring is not connected, 11
                        // when the file is missing or reading it throws.
                        OtaTransferService.fail(12, "device disconnected before OTA start")
                        return
                    }
                    OtaTransferService.fail(11, "OTA file does not exist")
                    println("The file does not exist or is not a valid file.")
                    return
                } catch (e: IOException) {
                    OtaTransferService.fail(11, "read OTA file failed: " + e.message)
                    println("An error occurred while reading the file: " + e.message)
                    return
                }
            }
            2 -> {
                // The callback is replaced before the busy check, so a call during a running
                // Telink transfer sends that transfer's later reports to the new callback.
                TelinkOtaSender.callback = callback
                // While a transfer is sending, a new request returns without changing the firmware
                // or counters.
                if (TelinkOtaSender.sending) {
                    XjLogger.write(XjLogger.defaultTag, "TelinkOtaService", "")
                    return
                }
                // A disconnected ring fails with code 1. Missing, unreadable or empty firmware
                // fails with code 2.
                if (!RingBleConnection.isConnected) {
                    XjLogger.write(XjLogger.defaultTag, "TelinkOtaService", "")
                    TelinkOtaSender.callback?.onFail(1)
                    return
                }
                val firmware = try {
                    val file = File(filePath)
                    if (!file.exists() || !file.isFile) {
                        XjLogger.write(XjLogger.defaultTag, "TelinkOtaService", "\u56fa\u4ef6\u6587\u4ef6\u4e0d\u5b58\u5728: $filePath")
                        TelinkOtaSender.callback?.onFail(2)
                        return
                    }
                    val bytes = file.readBytes()
                    TelinkOtaSender.firmwareData = bytes
                    // firmwareData is assigned before the empty check, so an empty file leaves an
                    // empty array stored there.
                    if (bytes.isEmpty()) {
                        TelinkOtaSender.callback?.onFail(2)
                        return
                    }
                    bytes
                } catch (e: IOException) {
                    XjLogger.write(XjLogger.defaultTag, "TelinkOtaService", "\u8bfb\u53d6\u56fa\u4ef6\u6587\u4ef6\u5931\u8d25: " + e.message)
                    TelinkOtaSender.callback?.onFail(2)
                    return
                }
                // the image is sent in 16-byte packets
                val remainder = firmware.size % 16
                val fullPackets = firmware.size / 16
                TelinkOtaSender.totalPackets = if (remainder != 0) fullPackets + 1 else fullPackets
                // The counters are reset before sending starts: currentIndex at -1, progress at 0,
                // and sending set so that overlapping calls are refused.
                TelinkOtaSender.currentIndex = -1
                TelinkOtaSender.progress = 0
                TelinkOtaSender.sending = true
                XjLogger.write(XjLogger.defaultTag, "TelinkOtaService", "\u5f00\u59cbTelink OTA, \u56fa\u4ef6\u5927\u5c0f: " + TelinkOtaSender.firmwareData.size + "" + TelinkOtaSender.totalPackets)
                // The timeout task is posted for 300000 ms (5 minutes) on the main handler before
                // the first packet goes out.
                TelinkOtaSender.mainHandler.postDelayed(TelinkOtaSender.timeoutTask, 300000L)
                TelinkOtaSender.state = 2
                // sendNextPacket is called once here; whatever follows it is not driven by this
                // method.
                TelinkOtaSender.sendNextPacket()
            }
            3 -> callback.onFail(8449)
            4 -> callback.onFail(8961)
            else -> {}
        }
    }

    fun getOtaPlatformType(): String {
        // Maps the connected device's platform to a vendor name through VendorType.
        return VendorType.getVendorName(RingBleConnection.platform)
    }

    fun setMuslimCountResetModeJL(mode: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.bluetoothTag, "CmdHelper", "")
        val data = byteArrayOf(ByteConvertUtil.Int2Byte(mode))
        // mode goes as one byte on the reset-mode key that getMuslimCountResetModeJL reads.
        manager.sendCommand(BleKey.BLE_KEY_MUSLIM_COUNT_RESET_MODE, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun setMuslimGoalFlashCount(goalFlashCount: Int, alarmFlashCount: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getMuslimGoalFlashCountCmdJL $goalFlashCount alarmFlashCount $alarmFlashCount")
        // Each count is masked to its low 8 bits, so 256 is sent as 0 and 257 as 1.
        val data = byteArrayOf((goalFlashCount and 0xFF).toByte(), (alarmFlashCount and 0xFF).toByte())
        manager.sendCommand(BleKey.BLE_KEY_REMIND_TIME, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun getMuslimGoalFlashCount() {
        val manager = RingBleDataManager
        // Reads back the two flash counts written by setMuslimGoalFlashCount.
        manager.sendCommand(BleKey.BLE_KEY_REMIND_TIME, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun getMuslimCountResetModeJL() {
        val manager = RingBleDataManager
        manager.sendCommand(BleKey.BLE_KEY_MUSLIM_COUNT_RESET_MODE, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setMuslimCountClean() {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getMuslimCleanCmdJL")
        val data = ByteArray(0)
        // The clear command carries no payload; the key alone triggers it.
        manager.sendCommand(BleKey.BLE_KEY_MUSLIM_COUNT_CLEAR, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun setMuslimBackLightJL(backLightLen: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getMuslimBackLightCmdJL $backLightLen")
        // backLightLen is truncated to one byte by toByte().
        val data = byteArrayOf(backLightLen.toByte())
        manager.sendCommand(BleKey.BLE_KEY_BACK_LIGHT_SPEC, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun getMuslimBackLightJL() {
        val manager = RingBleDataManager
        manager.sendCommand(BleKey.BLE_KEY_BACK_LIGHT_SPEC, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setMuslimCountModeWithNumber(number: Int, mode: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getMuslimCountCmdJLWithMode $number")
        // IntToBin gives the four number bytes in its own byte order, and mode is appended as a
        // fifth byte. setMuslimCountGoalWithModeJL builds the same layout on the same key.
        val bytes = ByteConvertUtil.IntToBin(number, 4)
        val data = byteArrayOf(bytes[0], bytes[1], bytes[2], bytes[3], mode.toByte())
        manager.sendCommand(BleKey.BLE_KEY_MUSLIM_COUNT_GOAL, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun getMuslimCountModeWithNumber() {
        val manager = RingBleDataManager
        // Same read as getMuslimCountGoalJL: the goal key with GET_ACK and an empty payload.
        manager.sendCommand(BleKey.BLE_KEY_MUSLIM_COUNT_GOAL, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setMuslimDebugCount(debugCount: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getMuslimCountDebugCmd $debugCount")
        // Four bytes from IntToBin, with no mode byte, sent on the set-count key rather than the
        // goal key.
        val bytes = ByteConvertUtil.IntToBin(debugCount, 4)
        val data = byteArrayOf(bytes[0], bytes[1], bytes[2], bytes[3])
        manager.sendCommand(BleKey.BLE_KEY_SET_COUNT, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun getMuslimCountGoalJL() {
        val manager = RingBleDataManager
        val data = ByteArray(0)
        manager.sendCommand(BleKey.BLE_KEY_MUSLIM_COUNT_GOAL, OperationType.READ, data, CommandKind.GET_ACK)
    }

    fun setMuslimCountGoalWithModeJL(muslimGoal: Int, mode: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getMuslimCountCmdJLWithMode $muslimGoal")
        val bytes = ByteConvertUtil.IntToBin(muslimGoal, 4)
        // number, mode layout identical to setMuslimCountModeWithNumber.
        val data = byteArrayOf(bytes[0], bytes[1], bytes[2], bytes[3], mode.toByte())
        manager.sendCommand(BleKey.BLE_KEY_MUSLIM_COUNT_GOAL, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun setMuslimCountGoalJL(muslimGoal: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getMuslimCountCmdJL $muslimGoal")
        val bytes = ByteConvertUtil.IntToBin(muslimGoal, 4)
        // The goal alone, as four bytes without a mode byte; the device tells the two forms apart
        // by length.
        val data = byteArrayOf(bytes[0], bytes[1], bytes[2], bytes[3])
        manager.sendCommand(BleKey.BLE_KEY_MUSLIM_COUNT_GOAL, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun setVibrationCount(level: Int, count: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getVibrationCountCmdJL $count")
        // Two bytes: level, then count, each narrowed by Int2Byte.
        val data = byteArrayOf(ByteConvertUtil.Int2Byte(level), ByteConvertUtil.Int2Byte(count))
        manager.sendCommand(BleKey.BLE_KEY_VIBRATION, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    /**
     * 获取 震动次数
     */
    fun getVibrationCount() {
        val manager = RingBleDataManager
        // The count comes back through subscribed listeners.
        manager.sendCommand(BleKey.BLE_KEY_VIBRATION, OperationType.READ, ByteArray(0), CommandKind.SET_ACK)
    }

    fun getVibrationInterval() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_VIBRATION_INTERVAL, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setVibrationInterval(intervalMs: Int) {
        // little-endian uint16, as the device reports it back
        val data = byteArrayOf((intervalMs and 0xFF).toByte(), ((intervalMs shr 8) and 0xFF).toByte())
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_VIBRATION_INTERVAL, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun getAlarmVibrationDuration() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_ALARM_VIBRATION_DURATION, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setAlarmVibrationDuration(count: Int) {
        // The duration goes as one byte on its own key.
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_ALARM_VIBRATION_DURATION, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(count)), CommandKind.SET_ACK)
    }

    fun deviceChallenge(challengeHex: String, callback: DeviceChallengeCallback) {
        // The challenge must decode to exactly 32 bytes, which is 64 hex characters. A null decode
        // or any other length fails with code 8 before any slot is taken or anything is sent.
        val payload = BleCodec.hexToBytes(challengeHex)
        if (payload == null || payload.size != 32) {
            XjLogger.write(XjLogger.defaultTag, "", "deviceChallenge invalid challengeHex=$challengeHex")
            callback.onFail(8)
            return
        }
        // Slot 773 must be won before the challenge goes out; if it is refused, nothing is sent.
        if (!DeviceCallbackSlots.registerSingleSlot(773, callback)) return
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_DEVICE_CHALLENGE, OperationType.UPDATE, payload, CommandKind.SET_ACK)
    }

    fun modifyDevicePwd(password: String?, callback: CustomStatusCallback) {
        // The dispatcher for command 772 is added only if the helper does not already hold this
        // callback. The password bytes come from BleCodec.toPasswordBytes, which also handles a
        // null password.
        val dispatcher = DeviceAnswerDispatcher(772, callback)
        val resultHelper = BleResultHelper.getInstance()
        synchronized(resultHelper) {
            if (!resultHelper.hasCallback(callback)) {
                resultHelper.addListener(dispatcher)
            }
        }
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_DEVICE_PASSWORD, OperationType.UPDATE, BleCodec.toPasswordBytes(password), CommandKind.SET_ACK)
    }

    fun prepareAutoPassword(password: String?) {
        // Only stores state in RingBleDataManager; nothing is sent. The stored password replaces
        // the previous one, and any pending reset password is cleared.
        RingBleDataManager.devicePassword = BleCodec.toPasswordBytes(password)
        RingBleDataManager.pendingPassword = null
    }

    fun preparePasswordReset(targetPassword: String?) {
        // Stores the target password as pending without touching devicePassword and without
        // sending anything.
        RingBleDataManager.pendingPassword = BleCodec.toPasswordBytes(targetPassword)
    }

    fun ringGetHistorySensorRaw() {
        val manager = RingBleDataManager
        // GET_GET_DEL, like the workout and health history reads.
        manager.sendCommand(BleKey.BLE_KEY_SENSOR_HISTORY_RAW, OperationType.READ, ByteArray(0), CommandKind.GET_GET_DEL)
    }

    fun ringControlSensorRaw(outputType: Int, sensorType: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getSensorRawControlCmdJL outputType=$outputType sensorType=$sensorType")
        // Two bytes, each truncated by toByte(): output type first, then sensor type.
        manager.sendCommand(BleKey.BLE_KEY_GSENSOR_OUTPUT, OperationType.UPDATE, byteArrayOf(outputType.toByte(), sensorType.toByte()), CommandKind.SET_ACK)
    }

    /**
     * debug日志设置
     *
     * @param enable 开关
     */
    fun setLogEnable(enable: Boolean) {
        // Logcat and file logging follow the same flag; there is no way here to enable only one of
        // them.
        XjLogger.logToLogcat = enable
        XjLogger.logToFile = enable
    }

    fun getRingBtName() {
        val manager = RingBleDataManager
        // The name comes back through subscribed listeners.
        manager.sendCommand(BleKey.BLE_KEY_RING_BT_NAME, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setRingBtName(btNameBean: BtNameBean) {
        val manager = RingBleDataManager
        val btName = btNameBean.btName
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getSetNameWCmdJL $btName")
        val nameData = ByteConvertUtil.getBytesUtf8(btName)
        // The frame is a length byte followed by the UTF-8 name. At most 24 name bytes are copied;
        // for a longer name the rest of the frame stays zero while the length byte still holds the
        // full encoded size.
        val data = ByteArray(nameData.size + 1)
        data[0] = nameData.size.toByte()
        System.arraycopy(nameData, 0, data, 1, if (nameData.size > 24) 24 else nameData.size)
        manager.sendCommand(BleKey.BLE_KEY_RING_BT_NAME, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun setRaiseBrightScreenJL(brightScreenBean: BrightScreenBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getBrightWCmdJL $brightScreenBean")
        // Five bytes: open flag, then the start and end of the window as hour and minute. Unlike
        // the monitor setters, there is no interval byte.
        manager.sendCommand(BleKey.BLE_KEY_GESTURE_WAKE, OperationType.UPDATE, byteArrayOf(if (brightScreenBean.isOpen) 1 else 0, ByteConvertUtil.Int2Byte(brightScreenBean.startHour), ByteConvertUtil.Int2Byte(brightScreenBean.startMin), ByteConvertUtil.Int2Byte(brightScreenBean.endHour), ByteConvertUtil.Int2Byte(brightScreenBean.endMin)), CommandKind.SET_ACK)
    }

    fun getRaiseBrightScreenJL() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_GESTURE_WAKE, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setBrightScreenTimeJL(briScreenTime: BrightScreenTimeBean) {
        val manager = RingBleDataManager
        val timeSecond = briScreenTime.timeSecond
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getBrightTimeWCmdJL $timeSecond")
        // Eight bytes: timeout seconds, FF FF, then five zeros. setRingBrightScreenSleepTime
        // writes the same key and layout with the first byte fixed at 10 and the window filled in.
        manager.sendCommand(BleKey.BLE_KEY_BACK_LIGHT, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(timeSecond), -1, -1, 0, 0, 0, 0, 0), CommandKind.SET_ACK)
    }

    fun getBrightScreenTimeJL() {
        // Same read as getRingBrightScreenSleepTime, since both settings live on the back-light
        // key.
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_BACK_LIGHT, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setRingBrightScreenSleepTime(briScreenTime: BrightScreenTimeBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getRingSleepModeWCmd " + briScreenTime.timeSecond)
        // Eight bytes: the fixed value 10, FF FF, the open flag, then start and end hour and
        // minute. timeSecond is only logged; the first byte is 10 regardless.
        manager.sendCommand(BleKey.BLE_KEY_BACK_LIGHT, OperationType.UPDATE, byteArrayOf(10, -1, -1, if (briScreenTime.isOpen) 1 else 0, ByteConvertUtil.Int2Byte(briScreenTime.startHour), ByteConvertUtil.Int2Byte(briScreenTime.startMin), ByteConvertUtil.Int2Byte(briScreenTime.endHour), ByteConvertUtil.Int2Byte(briScreenTime.endMin)), CommandKind.SET_ACK)
    }

    fun getRingBrightScreenSleepTime() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_BACK_LIGHT, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setRingLedLevel(brightScreenBean: BrightScreenLedBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getLedLevelWCmdJL " + brightScreenBean.isOpen)
        // Two bytes: open flag, then lcdLevel truncated by toByte().
        manager.sendCommand(BleKey.BLE_KEY_RING_LED_LIGHT, OperationType.UPDATE, byteArrayOf(if (brightScreenBean.isOpen) 1 else 0, brightScreenBean.lcdLevel.toByte()), CommandKind.SET_ACK)
    }

    fun getRingLedLevel() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_RING_LED_LIGHT, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setRingWearHand(isOpen: Boolean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getRingWearHandWCmdJL $isOpen")
        // One byte, 1 or 0, on the wear-hand key that getRingWearDir reads.
        manager.sendCommand(BleKey.BLE_KEY_RING_WEAR_HAND, OperationType.UPDATE, byteArrayOf(if (isOpen) 1 else 0), CommandKind.SET_ACK)
    }

    fun getRingWearDir() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_RING_WEAR_HAND, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setRingFactory(isOpen: Int) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getRingFactoryWCmdJL $isOpen")
        // isOpen is sent as its low 8 bits, not as a boolean.
        manager.sendCommand(BleKey.BLE_KEY_RING_FACTORY_IN, OperationType.UPDATE, byteArrayOf(isOpen.toByte()), CommandKind.SET_ACK)
    }

    fun startFactoryTest(testMode: Int) {
        // An UPDATE with an empty payload; the test mode is not encoded.
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_FACTORYTEST, OperationType.UPDATE, ByteArray(0), CommandKind.SET_ACK)
    }

    fun setTimedBloodOxygenJL(reminderBean: DrinkReminderBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getTimedMonitorCmdJL $reminderBean")
        // Each timed-monitor setter sends the same six bytes: open flag 1 or 0, start hour, start
        // minute, end hour, end minute, interval. Only the key differs. The bean type is the drink
        // reminder's, but the enable byte here is 1 or 0, not the reminders' 0xFF/0x7F.
        manager.sendCommand(BleKey.BLE_KEY_SPO2_MONITORING, OperationType.UPDATE, byteArrayOf(if (reminderBean.isOpen) 1 else 0, ByteConvertUtil.Int2Byte(reminderBean.startHour), ByteConvertUtil.Int2Byte(reminderBean.startMin), ByteConvertUtil.Int2Byte(reminderBean.endHour), ByteConvertUtil.Int2Byte(reminderBean.endMin), ByteConvertUtil.Int2Byte(reminderBean.remindDuration)), CommandKind.SET_ACK)
    }

    fun setTimedBloodPressureJL(reminderBean: DrinkReminderBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getTimedMonitorCmdJL $reminderBean")
        // Same layout as the SpO2 setter, on the blood-pressure key.
        manager.sendCommand(BleKey.BLE_KEY_BLOOD_PRESSURE_MONITORING, OperationType.UPDATE, byteArrayOf(if (reminderBean.isOpen) 1 else 0, ByteConvertUtil.Int2Byte(reminderBean.startHour), ByteConvertUtil.Int2Byte(reminderBean.startMin), ByteConvertUtil.Int2Byte(reminderBean.endHour), ByteConvertUtil.Int2Byte(reminderBean.endMin), ByteConvertUtil.Int2Byte(reminderBean.remindDuration)), CommandKind.SET_ACK)
    }

    fun setTimedBloodSugarJL(reminderBean: DrinkReminderBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getTimedMonitorCmdJL $reminderBean")
        // Same layout, on the blood-sugar key.
        manager.sendCommand(BleKey.BLE_KEY_BLOOD_SUGAR_MONITORING, OperationType.UPDATE, byteArrayOf(if (reminderBean.isOpen) 1 else 0, ByteConvertUtil.Int2Byte(reminderBean.startHour), ByteConvertUtil.Int2Byte(reminderBean.startMin), ByteConvertUtil.Int2Byte(reminderBean.endHour), ByteConvertUtil.Int2Byte(reminderBean.endMin), ByteConvertUtil.Int2Byte(reminderBean.remindDuration)), CommandKind.SET_ACK)
    }

    fun setTimedBodyTemperature(reminderBean: DrinkReminderBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getTimedMonitorCmdJL $reminderBean")
        // Same layout, on the temperature key.
        manager.sendCommand(BleKey.BLE_KEY_TEMPERATURE_DETECTING, OperationType.UPDATE, byteArrayOf(if (reminderBean.isOpen) 1 else 0, ByteConvertUtil.Int2Byte(reminderBean.startHour), ByteConvertUtil.Int2Byte(reminderBean.startMin), ByteConvertUtil.Int2Byte(reminderBean.endHour), ByteConvertUtil.Int2Byte(reminderBean.endMin), ByteConvertUtil.Int2Byte(reminderBean.remindDuration)), CommandKind.SET_ACK)
    }

    fun setTimedHRVJL(reminderBean: DrinkReminderBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getTimedMonitorCmdJL $reminderBean")
        // Same layout, on the HRV key.
        manager.sendCommand(BleKey.BLE_KEY_HRV_MONITORING, OperationType.UPDATE, byteArrayOf(if (reminderBean.isOpen) 1 else 0, ByteConvertUtil.Int2Byte(reminderBean.startHour), ByteConvertUtil.Int2Byte(reminderBean.startMin), ByteConvertUtil.Int2Byte(reminderBean.endHour), ByteConvertUtil.Int2Byte(reminderBean.endMin), ByteConvertUtil.Int2Byte(reminderBean.remindDuration)), CommandKind.SET_ACK)
    }

    fun setTimedHeartRateJL(reminderBean: DrinkReminderBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getTimedMonitorCmdJL $reminderBean")
        // Same layout, on the heart-rate key.
        manager.sendCommand(BleKey.BLE_KEY_HR_MONITORING, OperationType.UPDATE, byteArrayOf(if (reminderBean.isOpen) 1 else 0, ByteConvertUtil.Int2Byte(reminderBean.startHour), ByteConvertUtil.Int2Byte(reminderBean.startMin), ByteConvertUtil.Int2Byte(reminderBean.endHour), ByteConvertUtil.Int2Byte(reminderBean.endMin), ByteConvertUtil.Int2Byte(reminderBean.remindDuration)), CommandKind.SET_ACK)
    }

    fun setTimedPPGJL(reminderBean: DrinkReminderBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getTimedMonitorCmdJL $reminderBean")
        // Same layout, on the PPG key.
        manager.sendCommand(BleKey.BLE_KEY_PPG_MONITORING, OperationType.UPDATE, byteArrayOf(if (reminderBean.isOpen) 1 else 0, ByteConvertUtil.Int2Byte(reminderBean.startHour), ByteConvertUtil.Int2Byte(reminderBean.startMin), ByteConvertUtil.Int2Byte(reminderBean.endHour), ByteConvertUtil.Int2Byte(reminderBean.endMin), ByteConvertUtil.Int2Byte(reminderBean.remindDuration)), CommandKind.SET_ACK)
    }

    fun setTimedStressJL(reminderBean: DrinkReminderBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getTimedMonitorCmdJL $reminderBean")
        // Same layout, on the stress key.
        manager.sendCommand(BleKey.BLE_KEY_STRESS_MONITORING, OperationType.UPDATE, byteArrayOf(if (reminderBean.isOpen) 1 else 0, ByteConvertUtil.Int2Byte(reminderBean.startHour), ByteConvertUtil.Int2Byte(reminderBean.startMin), ByteConvertUtil.Int2Byte(reminderBean.endHour), ByteConvertUtil.Int2Byte(reminderBean.endMin), ByteConvertUtil.Int2Byte(reminderBean.remindDuration)), CommandKind.SET_ACK)
    }

    fun getTimedBloodOxygenJL() {
        // Each timed getter reads its own key with an empty payload; the settings come back
        // through subscribed listeners.
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_SPO2_MONITORING, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun getTimedBloodPressureJL() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_BLOOD_PRESSURE_MONITORING, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun getTimedBloodSugarJL() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_BLOOD_SUGAR_MONITORING, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun getTimedBodyTemperature() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_TEMPERATURE_DETECTING, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun getTimedHRVJL() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_HRV_MONITORING, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun getTimedHeartRateJL() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_HR_MONITORING, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun getTimedPPGJL() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_PPG_MONITORING, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun getTimedStressJL() {
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_STRESS_MONITORING, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setUserInfo(personBean: PersonBean) {
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "getUserInfoCmd $personBean")
        val unit = ByteConvertUtil.Int2Byte(personBean.measureUnit)
        // Only gender 1 is sent as 1; every other value becomes 0.
        val gender = ByteConvertUtil.Int2Byte(if (personBean.gender == 1) 1 else 0)
        val age = ByteConvertUtil.Int2Byte(personBean.age)
        // The payload is 11 bytes: unit, gender, age, then four height bytes and four weight
        // bytes, in the reverse of floatToBytes' order.
        val heightBytes = ByteConvertUtil.floatToBytes(personBean.height)
        val weightBytes = ByteConvertUtil.floatToBytes(personBean.weight)
        // height and weight are sent with their float bytes in reverse order
        manager.sendCommand(BleKey.BLE_KEY_USER_PROFILE, OperationType.UPDATE, byteArrayOf(unit, gender, age, heightBytes[3], heightBytes[2], heightBytes[1], heightBytes[0], weightBytes[3], weightBytes[2], weightBytes[1], weightBytes[0]), CommandKind.SET_ACK)
    }

    @Deprecated("建议使用带 CustomStatusCallback 的重载获取设置结果")
    fun setExerciseMore(type: Int) {
        val manager = RingBleDataManager
        // Sends the same frame as the overload below, but without registering any callback for the
        // result.
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "$type")
        manager.sendCommand(BleKey.BLE_KEY_ENTER_OR_EXIT_WORKOUT, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(type)), CommandKind.SET_ACK)
    }

    fun setExerciseMore(type: Int, callback: CustomStatusCallback) {
        // The callback is wrapped in a StatusCallbackSlot and handed over for slot 628 together
        // with a StatusFailAction for it. If registration is refused, nothing is sent.
        if (!DeviceCallbackSlots.tryRegisterCallback(628, DeviceCallbackSlots.StatusCallbackSlot(callback), StatusFailAction(callback))) return
        val manager = RingBleDataManager
        XjLogger.write(XjLogger.defaultTag, "CmdHelper", "$type")
        manager.sendCommand(BleKey.BLE_KEY_ENTER_OR_EXIT_WORKOUT, OperationType.UPDATE, byteArrayOf(ByteConvertUtil.Int2Byte(type)), CommandKind.SET_ACK)
    }

    fun getFallDetect(callback: FallDetectCallback) {
        // The get and set share slot 637, so only one of them can be pending at a time.
        if (!DeviceCallbackSlots.registerSingleSlot(637, callback)) return
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_GESTURE_FALL_DETECT, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun setFallDetect(enable: Boolean, callback: FallDetectCallback) {
        if (!DeviceCallbackSlots.registerSingleSlot(637, callback)) return
        // One byte, 1 to enable or 0 to disable.
        val data = byteArrayOf(if (enable) 1 else 0)
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_GESTURE_FALL_DETECT, OperationType.UPDATE, data, CommandKind.SET_ACK)
    }

    fun recordControl(start: Boolean, callback: RecordControlCallback) {
        // Each record call uses its own slot, from 2049 for control up to 2058 for format. A
        // refused registration means nothing is sent.
        if (!DeviceCallbackSlots.registerSingleSlot(2049, callback)) return
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_RECORD_CONTROL, OperationType.UPDATE, byteArrayOf(if (start) 1 else 0), CommandKind.SET_ACK)
    }

    fun getRecordStatus(callback: RecordStatusCallback) {
        if (!DeviceCallbackSlots.registerSingleSlot(2050, callback)) return
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_RECORD_STATUS, OperationType.READ, ByteArray(0), CommandKind.GET_ACK)
    }

    fun getRecordFileList(callback: RecordFileListCallback) {
        if (!DeviceCallbackSlots.registerSingleSlot(2055, callback)) return
        // The file list is read with GET_GET.
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_RECORD_FILE_LIST, OperationType.READ, ByteArray(0), CommandKind.GET_GET)
    }

    fun transferRecordFile(fileId: Long, callback: RecordFileTransferCallback) {
        // reject a new transfer while another one has not received all of its data
        if (BleResultHelper.getInstance().let { it.sizeKnown || it.requestedFileId > 0L }) {
            val resultHelper = BleResultHelper.getInstance()
            if (resultHelper.fileSize <= 0L || resultHelper.fileBuffer.size() < resultHelper.fileSize) {
                XjLogger.write(XjLogger.defaultTag, "", "transferRecordFile busy, reject fileId=$fileId")
                callback.onFail(8)
                return
            }
        }
        // Registration comes after the busy check, so a rejected call does not take slot 2056.
        if (!DeviceCallbackSlots.tryRegisterCallback(2056, DeviceCallbackSlots.RecordFileCallbackSlot(callback), RecordFailAction(callback))) return
        // The file id goes as four big-endian bytes from uint32Payload.
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_RECORD_TRANSFER_FILE, OperationType.READ, uint32Payload(fileId), CommandKind.GET_GET)
    }

    fun deleteRecordFile(fileId: Long, callback: RecordFileDeleteCallback) {
        if (!DeviceCallbackSlots.registerSingleSlot(2057, callback)) return
        // Same four-byte id encoding as the transfer request, sent as an UPDATE.
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_RECORD_FILE_DELETE, OperationType.UPDATE, uint32Payload(fileId), CommandKind.SET_ACK)
    }

    fun formatRecordStorage(callback: RecordFormatCallback) {
        if (!DeviceCallbackSlots.registerSingleSlot(2058, callback)) return
        // Empty UPDATE on the format key; the result goes to the callback in slot 2058.
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_RECORD_FORMAT, OperationType.UPDATE, ByteArray(0), CommandKind.SET_ACK)
    }

    /**
     * The value 0x01020304 becomes 01 02 03 04. Only the low 32 bits are kept, so larger ids wrap.
     */
    private fun uint32Payload(value: Long): ByteArray {
        // big-endian, the order RingBleDataManager reads the transfer file id back in
        return byteArrayOf(
            ((value shr 24) and 0xFF).toByte(), ((value shr 16) and 0xFF).toByte(),
            ((value shr 8) and 0xFF).toByte(), (value and 0xFF).toByte()
        )
    }

    /** bytes 1..6: the current time as year-2000, month, day, hour, minute, second */
    private fun putCurrentTime(data: ByteArray) {
        // Writes only bytes 1 to 6; byte 0 stays for the caller's marker. Unlike setDeviceTime,
        // there is no year range check before year - 2000 is narrowed to a byte.
        val calendar = Calendar.getInstance()
        data[1] = (calendar[Calendar.YEAR] - 2000).toByte()
        data[2] = (calendar[Calendar.MONTH] + 1).toByte()
        data[3] = calendar[Calendar.DAY_OF_MONTH].toByte()
        data[4] = calendar[Calendar.HOUR_OF_DAY].toByte()
        data[5] = calendar[Calendar.MINUTE].toByte()
        data[6] = calendar[Calendar.SECOND].toByte()
    }

    /**
     * The callback is added only if it is not held yet, so repeated syncs with the same callback
     * do not duplicate it. It stays registered until removeHealthDataCallBack.
     */
    fun syncAllHealthData(syncCallback: HealthDataSyncCallback) {
        val syncManager = SyncDataManager.INSTANCE.value
        if (!syncManager.hasCallback(syncCallback)) {
            syncManager.callbacks.add(syncCallback)
        }
        val dataManager = SyncDataManager.INSTANCE.value
        val manager = RingBleDataManager
        // Without a function menu nothing is subscribed or sent, and the callback hears nothing
        // from this call.
        val supportMenu = RingBleDataManager.functionMenu
        if (supportMenu != null) {
            val frames = ArrayList<CommandFrame>()
            // For each data type the menu supports, the matching SyncDataManager listener is
            // subscribed and a READ frame is added. Frames run in this order: current-day
            // activity, sleep, heart rate, HRV, SpO2, blood pressure, stress, blood sugar, count
            // data, temperature, steps.
            if (supportMenu.isActivityDataStaticTran2) {
                // subscribeData skips a listener that is already registered, so repeated syncs do
                // not stack listeners.
                subscribeData(dataManager.recordServiceLazy.value)
                frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_ACTIVITY_CURRENT_DAY, OperationType.READ, ByteArray(0), false))
            }
            if (supportMenu.isSleep) {
                subscribeData(dataManager.statusServiceLazy.value)
                // Sleep uses GET_DEL_GET_DEL, while every other frame here uses GET_GET_DEL.
                frames.add(CommandFrame(CommandKind.GET_DEL_GET_DEL, BleKey.BLE_KEY_SLEEP, OperationType.READ, ByteArray(0), false))
            }
            if (supportMenu.isHr) {
                subscribeData(dataManager.alarmServiceLazy.value)
                frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_HEART_RATE, OperationType.READ, ByteArray(0), false))
            }
            if (supportMenu.isHrv) {
                subscribeData(dataManager.tempServiceLazy.value)
                frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_HRV, OperationType.READ, ByteArray(0), false))
            }
            if (supportMenu.isBloodOxy) {
                subscribeData(dataManager.sleepServiceLazy.value)
                frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_BLOOD_OXYGEN, OperationType.READ, ByteArray(0), false))
            }
            if (supportMenu.isBloodPress) {
                subscribeData(dataManager.heartServiceLazy.value)
                frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_BLOOD_PRESSURE, OperationType.READ, ByteArray(0), false))
            }
            if (supportMenu.isPressure) {
                subscribeData(dataManager.spo2ServiceLazy.value)
                frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_STRESS, OperationType.READ, ByteArray(0), false))
            }
            if (supportMenu.isBloodSugar) {
                subscribeData(dataManager.workoutServiceLazy.value)
                frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_BLOOD_SUGAR, OperationType.READ, ByteArray(0), false))
            }
            if (supportMenu.isMuslimCountData) {
                subscribeData(dataManager.stepServiceLazy.value)
                frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_MUSLIM_COUNT, OperationType.READ, ByteArray(0), false))
            }
            if (supportMenu.isDataTypeTemperature) {
                subscribeData(dataManager.bloodServiceLazy.value)
                frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_TEMPERATURE, OperationType.READ, ByteArray(0), false))
            }
            if (supportMenu.isStep) {
                subscribeData(dataManager.configServiceLazy.value)
                frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_ACTIVITY, OperationType.READ, ByteArray(0), false))
            }
            // All frames go out as one named batch. No onFinish is set here, unlike
            // syncHealthDataByType.
            manager.enqueueBatch(PacketGroupList(frames, "Health Data Sync"))
        }
    }

    fun syncHealthDataByType(type: Int, syncCallback: HealthDataSyncCallback) {
        val syncManager = SyncDataManager.INSTANCE.value
        if (!syncManager.hasCallback(syncCallback)) {
            syncManager.callbacks.add(syncCallback)
        }
        val dataManager = SyncDataManager.INSTANCE.value
        val manager = RingBleDataManager
        val supportMenu = RingBleDataManager.functionMenu
        if (supportMenu != null) {
            val frames = ArrayList<CommandFrame>()
            // Type codes: 1 heart rate, 13 HRV, 3 SpO2, 4 blood pressure, 20 current-day activity,
            // 21 sleep, 8 stress, 9 blood sugar, 10 count data. Any other code, including the
            // temperature and step data of the full sync, adds no frame. A supported code adds at
            // most one frame, and none if the menu lacks that type.
            when (type) {
                1 -> if (supportMenu.isHr) {
                    subscribeData(dataManager.alarmServiceLazy.value)
                    frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_HEART_RATE, OperationType.READ, ByteArray(0), false))
                }
                13 -> if (supportMenu.isHrv) {
                    subscribeData(dataManager.tempServiceLazy.value)
                    frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_HRV, OperationType.READ, ByteArray(0), false))
                }
                3 -> if (supportMenu.isBloodOxy) {
                    subscribeData(dataManager.sleepServiceLazy.value)
                    frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_BLOOD_OXYGEN, OperationType.READ, ByteArray(0), false))
                }
                4 -> if (supportMenu.isBloodPress) {
                    subscribeData(dataManager.heartServiceLazy.value)
                    frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_BLOOD_PRESSURE, OperationType.READ, ByteArray(0), false))
                }
                20 -> if (supportMenu.isActivityDataStaticTran2) {
                    subscribeData(dataManager.recordServiceLazy.value)
                    frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_ACTIVITY_CURRENT_DAY, OperationType.READ, ByteArray(0), false))
                }
                21 -> if (supportMenu.isSleep) {
                    subscribeData(dataManager.statusServiceLazy.value)
                    frames.add(CommandFrame(CommandKind.GET_DEL_GET_DEL, BleKey.BLE_KEY_SLEEP, OperationType.READ, ByteArray(0), false))
                }
                8 -> if (supportMenu.isPressure) {
                    subscribeData(dataManager.spo2ServiceLazy.value)
                    frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_STRESS, OperationType.READ, ByteArray(0), false))
                }
                9 -> if (supportMenu.isBloodSugar) {
                    subscribeData(dataManager.workoutServiceLazy.value)
                    frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_BLOOD_SUGAR, OperationType.READ, ByteArray(0), false))
                }
                10 -> if (supportMenu.isMuslimCountData) {
                    subscribeData(dataManager.stepServiceLazy.value)
                    frames.add(CommandFrame(CommandKind.GET_GET_DEL, BleKey.BLE_KEY_MUSLIM_COUNT, OperationType.READ, ByteArray(0), false))
                }
                else -> {}
            }
            // An unsupported or unknown type sends no batch, so onSyncFinish is not called, while
            // the callback stays registered.
            if (!frames.isEmpty()) {
                // The type's read is this sync's last, so its end is reported as the full sync's
                // step read reports it.
                manager.enqueueBatch(PacketGroupList(frames, "Health Data Sync - $type").apply {
                    onFinish = Runnable {
                        // Checking registration again at finish time means a callback removed
                        // through removeHealthDataCallBack while the batch ran gets nothing.
                        // Otherwise it gets progress 100 and then finish, in that order.
                        if (syncManager.hasCallback(syncCallback)) {
                            syncCallback.onSyncProgress(100)
                            syncCallback.onSyncFinish()
                        }
                    }
                })
            }
        }
    }

    fun removeHealthDataCallBack(syncCallback: HealthDataSyncCallback) {
        val syncManager = SyncDataManager.INSTANCE.value
        // Removes only this callback; listeners subscribed by the sync methods stay in
        // BleResultHelper.
        if (syncManager.hasCallback(syncCallback)) {
            syncManager.callbacks.remove(syncCallback)
        }
    }

    /**
     * 获取设备日志
     */
    fun syncDeviceLog() {
        // The log is read with GET_GET; its data comes back through subscribed listeners.
        RingBleDataManager.sendCommand(BleKey.BLE_KEY_LOG, OperationType.READ, ByteArray(0), CommandKind.GET_GET)
    }

    /**
     * 检查是否连接
     */
    fun isBleConnected(): Boolean {
        // Reads the connection flag held by RingBleConnection.
        return RingBleConnection.isConnected
    }

    fun setConnectBleCallback(bleCallback: RingConnectBleCallback) {
        // Only one connect callback is held; setting a new one replaces the previous one.
        RingBleConnection.connectCallback = bleCallback
    }

    /**
     * 使用设备模型连接BLE
     *
     * @param bleDevice 设备模型
     */
    fun connectDeviceWithModel(bleDevice: BleDevice) {
        val connection = RingBleConnection
        // Starts the connection through RingBleConnection; its outcome goes to the callback set by
        // setConnectBleCallback.
        connection.connectDevice(bleDevice)
    }

    /**
     * 关闭连接
     */
    fun disconnect() {
        val connection = RingBleConnection
        // The disconnect is started asynchronously, so isBleConnected may still report true right
        // after this returns.
        connection.disconnectAsync()
    }

    /**
     * 取消回调并释放资源.
     *
     * @param bleDataCallback 回调
     */
    fun <T> dispose(bleDataCallback: BaseDataCallback<T>?) {
        // A null callback is ignored. Otherwise the listener is removed from BleResultHelper;
        // whether that reaches the wrapper added by subscribeData is up to removeListener's
        // matching.
        if (null == bleDataCallback) return;
        BleResultHelper.getInstance().removeListener(bleDataCallback);
    }

    fun <T> subscribeData(bleDataCallback: DeviceDataCallback<T>) {
        val resultHelper = BleResultHelper.getInstance()

        // The callback is wrapped in a DeviceCallbackWrapper, and the duplicate check is made on
        // the wrapped callback. Subscribing the same callback twice therefore registers one
        // wrapper. The lock keeps two threads from both passing the check.
        val convertCallback = DeviceCallbackWrapper(bleDataCallback)
        synchronized(resultHelper) {
            if (!resultHelper.hasCallback(convertCallback.callback)) {
                resultHelper.addListener(convertCallback)
            }
        }
    }

    /**
     * 值变化订阅者.
     */
    fun subscribeStatus(commonStatusCallback: CommonStatusCallback) {
        val resultHelper = BleResultHelper.getInstance()

        // Same check-then-add under the helper's lock, with a DeviceAnswerDispatcher built without
        // a command id.
        val convertCallback = DeviceAnswerDispatcher(commonStatusCallback)
        synchronized(resultHelper) {
            if (!resultHelper.hasCallback(convertCallback.callback)) {
                resultHelper.addListener(convertCallback)
            }
        }
    }

    /**
     * 注册设备推送监听器
     *
     * @param listener 监听器
     */
    fun addOnDevicePushListener(listener: OnDevicePushListener) {
        // addIfAbsent leaves the list unchanged when the listener is already in it, so each
        // listener is notified once per push.
        DevicePushDispatcher.listeners.addIfAbsent(listener)
    }

    /**
     * Every raw notification of the ring's command characteristic, handed on before the SDK
     * parses it (the app's RW diagnostics observe these).
     */
    @Volatile
    var rawNotifyListener: ((ByteArray) -> Unit)? = null

    /**
     * 移除设备推送监听器
     *
     * @param listener 监听器
     */
    fun removeOnDevicePushListener(listener: OnDevicePushListener) {
        // Removing a listener that is not registered has no effect.
        DevicePushDispatcher.listeners.remove(listener)
    }
}
