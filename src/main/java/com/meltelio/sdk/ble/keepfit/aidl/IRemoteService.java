// The keepfit SDK's AIDL service interface (written from its method list and the service's binder; the SDK itself
// is not in the tree). The service is bound in-process, so Stub hands back the local object and needs no marshalling.
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Every method declares RemoteException, so Java callers must catch or declare it even for a local
 * binder, while Kotlin callers need not. Five methods return nothing, two return a String and two
 * a boolean; every other method returns an int.
 */
public interface IRemoteService extends IInterface {
    void closeConnection() throws RemoteException;

    int connectBt(String name, String address) throws RemoteException;

    int connectFtp(String str, String str2, String str3, int i) throws RemoteException;

    void disconnectBt(boolean z) throws RemoteException;

    int editDeviceDialCustom(int i, int i2, int i3, int i4) throws RemoteException;

    int getBandFunction() throws RemoteException;

    String getConnectedDevice() throws RemoteException;

    int getCurSportData() throws RemoteException;

    int getDataByDay(int i, int i2) throws RemoteException;

    int getDeviceBatery() throws RemoteException;

    int getDeviceCode() throws RemoteException;

    int getDeviceDial() throws RemoteException;

    int getDeviceDialCustom() throws RemoteException;

    int getDeviceFileState() throws RemoteException;

    int getDeviceInfo() throws RemoteException;

    int getDeviceRssi() throws RemoteException;

    int getDeviceSystemStateInfo() throws RemoteException;

    int getDialServerInfo(String str) throws RemoteException;

    int getEcgHistory(int createDate) throws RemoteException;

    int getEqInfo() throws RemoteException;

    int getMediaFileState() throws RemoteException;

    int getMultipleSportData(int historyDay) throws RemoteException;

    int getOtaInfo(boolean z) throws RemoteException;

    int getOxygenOfflineData(int dayOffset) throws RemoteException;

    int getWifiState() throws RemoteException;

    int isAuthrize() throws RemoteException;

    boolean isConnectBt() throws RemoteException;

    int notifyDownloadFtpFileCompleted() throws RemoteException;

    int openSDKLog(boolean enable, String logPath, String logFileName) throws RemoteException;

    int openWifiApMode() throws RemoteException;

    /**
     * registerCallback2 takes three strings beside the callback, while unregisterCallback takes
     * only the callback, so one unregister call serves either way of registering.
     */
    void registerCallback(IServiceCallback iServiceCallback) throws RemoteException;

    void registerCallback2(IServiceCallback iServiceCallback, String str, String str2, String str3) throws RemoteException;

    int scanDevice(boolean enable) throws RemoteException;

    int scanWifi() throws RemoteException;

    int sendPhoneCallState(int musicCmd, int callCmd, int numberHex0, int numberHex1) throws RemoteException;

    int sendPhoneVolume(int ringMin, int ringMax, int ringVol, int ringVolMax) throws RemoteException;

    int sendVibrationSignal(int i) throws RemoteException;

    int sendWeather() throws RemoteException;

    int setAILang(String lang) throws RemoteException;

    int setAiChatState(boolean enable) throws RemoteException;

    int setAiConnectionMethod(int i) throws RemoteException;

    /**
     * setAlarm, setDeviceInfo, setUserInfo, setLanguage, setDeviceTime and sendWeather take no
     * arguments; the only shown way to hand the service alarms, profiles or weather is the
     * BleClientOption passed to setOption.
     */
    int setAlarm() throws RemoteException;

    int setAntiLost(boolean enable) throws RemoteException;

    int setAppId(String str) throws RemoteException;

    int setAppState(int i, int i2) throws RemoteException;

    int setAutoHeartMode(boolean z, int i, int i2, int i3, int i4, int i5, int i6) throws RemoteException;

    int setBPAdjust(int nSysVal, int nDiaVal) throws RemoteException;

    int setBindedInfo(int deviceCodeValue, int flag, int offset) throws RemoteException;

    int setBloodOxygenMode(boolean enable) throws RemoteException;

    int setBloodPressureMode(boolean enable) throws RemoteException;

    int setChatgptContent(int i, String str) throws RemoteException;

    int setContactCrc(String crc) throws RemoteException;

    /**
     * ContactInfo never holds a null list, since its constructor replaces null with an empty one;
     * ECardInfo does the same for the two e-card calls below.
     */
    int setContactInfo(ContactInfo contactInfo) throws RemoteException;

    int setDeviceCode(byte[] code) throws RemoteException;

    int setDeviceDialState(int i) throws RemoteException;

    int setDeviceFileState(int i) throws RemoteException;

    int setDeviceHeartRateArea(boolean z, int i, int i2) throws RemoteException;

    int setDeviceInfo() throws RemoteException;

    int setDeviceMode(int mode) throws RemoteException;

    int setDeviceName(String name) throws RemoteException;

    int setDeviceTime() throws RemoteException;

    int setDeviceWallpaperState(int state) throws RemoteException;

    int setECardInfoContent(ECardInfo eCardInfo) throws RemoteException;

    int setECardInfoCrc(ECardInfo eCardInfo) throws RemoteException;

    int setEcgMode(boolean isOpen, int delay) throws RemoteException;

    int setEqInfo2(int type, int color, int eqbandCount, int[] levels) throws RemoteException;

    int setFemaleReminder(boolean openOrClose, int timeInMinutes, int cycleLen, int preDays, int preType, int periods) throws RemoteException;

    int setGSensorIndState(boolean enable) throws RemoteException;

    int setGoalStep(int goal) throws RemoteException;

    int setHeartRateMode(boolean enable, int interval, int mode) throws RemoteException;

    int setHourFormat(int format) throws RemoteException;

    int setIdleTime(int i, int i2, int i3, int i4, int i5) throws RemoteException;

    int setLanguage() throws RemoteException;

    /**
     * Unlike the int-returning setters around it, this one returns a boolean.
     */
    boolean setNotify(String nl_id, int cmd, String title, String content) throws RemoteException;

    int setOfflineSpeechRecognitionState(boolean enable) throws RemoteException;

    int setOption(BleClientOption bleClientOption) throws RemoteException;

    int setPhoneMac(String mac) throws RemoteException;

    int setPhontMode(boolean isBlueTooth) throws RemoteException;

    int setReminder(int i, int i2, int i3, int i4, int i5, int i6, int i7) throws RemoteException;

    int setReminderText(int rem_id, String strSummary) throws RemoteException;

    int setScanMode(int mode) throws RemoteException;

    int setSleepTime(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) throws RemoteException;

    int setSmsRspInfoContent(SmsRspInfo smsRspInfo) throws RemoteException;

    int setSmsRspInfoCrc(SmsRspInfo smsRspInfo) throws RemoteException;

    int setSmsRspSendAck(int i) throws RemoteException;

    int setTemperatureMode(boolean enableSamplingTemp) throws RemoteException;

    int setTouchMode(int mode) throws RemoteException;

    int setUserInfo() throws RemoteException;

    /**
     * Takes two string arrays and a flag in one call; nothing in this interface checks that the
     * arrays match in length or are non-null.
     */
    int setUuid(String[] characteristicUuids, String[] bgUuids, boolean ignoreCharacteristics) throws RemoteException;

    int setWifiHotSpotInfo(String ssid, String password) throws RemoteException;

    int setWifiHotSpotInfoEx(String ssid, String password, int timeout) throws RemoteException;

    int setWorshipInfo(int asrExpire, int asrPlayCount) throws RemoteException;

    int startFactoryTestMode(boolean enable) throws RemoteException;

    int startFileOta(int type, String path) throws RemoteException;

    /**
     * Takes sixteen parameters, thirteen of them unnamed ints, and returns a String, so callers
     * must pass every argument by position in exactly this order.
     */
    String translateBmpToBin(String str, String str2, String str3, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11, int i12, int i13) throws RemoteException;

    void unregisterCallback(IServiceCallback iServiceCallback) throws RemoteException;

    int writeCharacteristic(String serviceUUID, byte[] bytes) throws RemoteException;

    /**
     * A subclass must still implement every method of the interface; Stub supplies only asBinder
     * and the registration done in its constructor.
     */
    abstract class Stub extends Binder implements IRemoteService {
        /**
         * Read both by attachInterface in the constructor and by queryLocalInterface in
         * asInterface, so the two always use the same key.
         */
        private static final String DESCRIPTOR = "com.meltelio.sdk.ble.keepfit.aidl.IRemoteService";

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets asInterface find it again
            // from its binder.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and also for any binder whose local interface is not an
         * IRemoteService, such as a proxy to another process; no proxy is ever built, so callers
         * must check the result for null.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRemoteService ? (IRemoteService) local : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, the same object registered in the constructor, so
            // asInterface on it returns this very instance.
            return this;
        }
    }
}
