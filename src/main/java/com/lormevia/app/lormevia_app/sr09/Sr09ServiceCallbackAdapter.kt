/*
 * Gives the keepfit callback stub an empty body for each callback method, so a subclass overrides
 * only the callbacks it reacts to and every other event is received and dropped without error.
 * Because each member is an override in an open class, each stays open in Kotlin and a subclass
 * can replace any of them. The nullable parameters follow the interface's Java types, so an
 * overrider must expect a null string or array.
 */
package com.lormevia.app.lormevia_app.sr09

import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback

/** Every keepfit service callback with an empty body, so Sr09BleController overrides only those it uses. */
open class Sr09ServiceCallbackAdapter : IServiceCallback.Stub() {
    /**
     * Both authorization results arrive as plain ints; nothing here interprets them, so any
     * meaning is left entirely to the overriding method.
     */
    override fun onAuthDeviceResult(authResult: Int) {}
    override fun onAuthSdkResult(errorCode: Int) {}
    /**
     * Both uuid and bytes may be null; an overrider that parses the bytes has to check for null
     * and for length before indexing.
     */
    override fun onCharacteristicChanged(uuid: String?, bytes: ByteArray?) {}
    override fun onCharacteristicWrite(uuid: String?, bytes: ByteArray?, status: Int) {}
    /**
     * The state comes as a bare int and is ignored here unless a subclass overrides this method.
     */
    override fun onConnectStateChanged(state: Int) {}
    override fun onDeviceTestCmd() {}
    override fun onEditDeviceDialCustom() {}
    override fun onGetBandFunction(result: Int, values: BooleanArray?) {}
    override fun onGetChatgptAction(action: Int) {}
    /**
     * All eight values arrive in one call, in this parameter order, so an override that reads them
     * by position must keep that order.
     */
    override fun onGetCurSportData(type: Int, timestamp: Long, step: Int, calories: Int, distance: Int, sleepTime: Int, totalRunningTime: Int, stepTime: Int) {}
    override fun onGetDataByDay(type: Int, timestamp: Long, step: Int, heartrate: Int) {}
    /**
     * Carries only the type and timestamp of onGetDataByDay, with no step or heart-rate values.
     */
    override fun onGetDataByDayEnd(type: Int, timestamp: Long) {}
    override fun onGetDeviceAction(action: Int) {}
    override fun onGetDeviceBatery(battery: Int, charging: Int) {}
    override fun onGetDeviceCode(codeBytes: ByteArray?) {}
    override fun onGetDeviceDial(modelStr: String?, versionStr: String?, maxStepTarget: Int, xyWidth: Int, dialId: Int, customWallpaper: Int, customNum: Int, wordIdSupportNum: Int, pointerIdSupportNum: Int, lightStrength: Int, line: Int) {}
    override fun onGetDeviceDialCustom(month: Int, day: Int, colorCount: Int, widget: Int) {}
    override fun onGetDeviceFileState(fileState: Int) {}
    override fun onGetDeviceInfo(version: Int, deviceMacAddress: String?, vendorCode: String?, productCode: String?, crcResult: Int) {}
    override fun onGetDeviceRssi(rssi: Int) {}
    override fun onGetDeviceState(stateBit0: Boolean, stateBit1: Boolean, stateBit2: Boolean) {}
    override fun onGetEcgHistory(time: Long, depth: Int) {}
    /**
     * ECG samples come as a nullable IntArray, so an overrider must handle null before reading
     * them.
     */
    override fun onGetEcgHistoryData(juno: Int, data: IntArray?) {}
    override fun onGetEcgStartEnd(state: Int, dataType: Int, time: Long) {}
    override fun onGetEcgValue(state: Int, data: IntArray?) {}
    override fun onGetEqInfo2(version: Int, size: Int, length: Int, data: IntArray?) {}
    override fun onGetFactoryTestData(testData: ByteArray?) {}
    override fun onGetGSensorData(subCmd: Int, gsData: IntArray?) {}
    override fun onGetMultipleSportData(dataType: Int, time: String?, realHigh: Int, realLow: Int) {}
    override fun onGetOfflineSpeechRecognitionMode(eqIndex: Int) {}
    override fun onGetOtaInfo(isUpdate: Boolean, info: String?, path: String?) {}
    override fun onGetOtaUpdate(step: Int, progress: Int) {}
    override fun onGetOxygenOfflineData(timestamp: Long, value: Int) {}
    /**
     * Like the per-day pair above, the End call repeats only the timestamp and carries no value.
     */
    override fun onGetOxygenOfflineDataEnd(timestamp: Long) {}
    override fun onGetPhoneVolume() {}
    override fun onGetSenserData(result: Int, timestamp: Long, heartrate: Int, sleepStatus: Int) {}
    override fun onGetSportSteps(steps: Int) {}
    override fun onGetTemperatureData(surfaceTemp: Int, bodyTemp: Int) {}
    override fun onGetTouchMode(eqMulti: Int) {}
    /**
     * signalStrength is the only Byte parameter among these callbacks, and ssidContent may be
     * null.
     */
    override fun onGetWifiSsid(endFlag: Int, apAmount: Int, apContent: Int, signalStrength: Byte, ssidContent: String?) {}
    override fun onGetWifiSsidCount(wifiSsidCount: Int) {}
    /**
     * The username and password arrive as nullable strings; nothing here stores or logs them.
     */
    override fun onGetWifiState(connectState: Int, deviceIpAddr: String?, username: String?, password: String?, port: Int) {}
    override fun onGetWorshipInfo(eqMulti: Int, eqIndex: Int) {}
    override fun onGetWorshipTimesData(count2: Int) {}
    override fun onNotifyAiConnectionMethod(liveConnectChannel: Int) {}
    override fun onNotifyAppId(appId: String?) {}
    override fun onNotifyBindedInfo(bindState: Int, bindType: Int) {}
    override fun onNotifyClassicBtInfo(connectionState: Int, error: Int, address: String?, name: String?) {}
    override fun onNotifyClassicBtName(name: String?) {}
    override fun onNotifyContactCrc(crcStr: String?) {}
    override fun onNotifyDeviceSystemStateInfo(deviceState: Int) {}
    override fun onNotifyDeviceWifiApState(wifiAPState: Int) {}
    override fun onNotifyDialJsonContent(response: String?) {}
    override fun onNotifyECardNeedUpdate(cardBytes: ByteArray?) {}
    override fun onNotifyFtpStateInfo(state: Int, filename: String?, byteSize: Long, percent: Int) {}
    override fun onNotifySmsRspNeedUpdate(smsBytes: ByteArray?) {}
    override fun onNotifySmsRspSend(replyId: Int, text: String?) {}
    override fun onReadCurrentSportData(dateType: Int, date: String?, steps: Int, calories: Int) {}
    override fun onReceiveSensorData(heartrate: Int, systolic: Int, diastolic: Int, oxygen: Int, fatigue: Int) {}
    override fun onReceiveSensorOxygenData(oxygen: Int) {}
    /**
     * Every scan field except the Int rssi arrives as a nullable String, including the MAC address
     * and the bind fields.
     */
    override fun onScanCallback(deviceName: String?, deviceMacAddress: String?, rssi: Int, version: String?, customerId: String?, deviceId: String?, bindFlag: String?, bindState: String?, serviceData: String?) {}
    override fun onSendVibrationSignal(result: Int) {}
    override fun onSensorStateChange(type: Int, state: Int) {}
    override fun onSetAlarm(result: Int) {}
    override fun onSetAntiLost(result: Int) {}
    override fun onSetBPAdjust(result: Int) {}
    override fun onSetBloodOxygenMode(data: Int) {}
    override fun onSetBloodPressureMode(result: Int) {}
    override fun onSetDeviceCode(result: Int) {}
    override fun onSetDeviceDialState() {}
    override fun onSetDeviceHeartRateArea(result: Int) {}
    override fun onSetDeviceInfo(result: Int) {}
    override fun onSetDeviceMode(result: Int) {}
    override fun onSetDeviceName(result: Int) {}
    override fun onSetDeviceTime(result: Int) {}
    override fun onSetDeviceWallpaperState() {}
    override fun onSetEcgMode(result: Int, state: Int) {}
    override fun onSetEqInfo2(version: Int, size: Int, length: Int, data: IntArray?) {}
    override fun onSetFemaleReminder() {}
    override fun onSetGoalStep(result: Int) {}
    override fun onSetHourFormat(result: Int) {}
    override fun onSetIdleTime(result: Int) {}
    override fun onSetLanguage(result: Int) {}
    override fun onSetNotify(result: Int) {}
    override fun onSetPhontMode(result: Int) {}
    override fun onSetReminder(result: Int) {}
    override fun onSetReminderText(result: Int) {}
    override fun onSetSleepTime(result: Int) {}
    override fun onSetTemperatureMode(state: Int) {}
    override fun onSetUserInfo(result: Int) {}
    override fun onTemperatureModeChange(enable: Int) {}
    /**
     * This method lacks the on prefix its neighbours share, but an override must still use exactly
     * this name to receive the result.
     */
    override fun setAutoHeartMode(result: Int) {}
}
