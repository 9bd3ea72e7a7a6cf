// The keepfit SDK's AIDL callback interface (written from the service's calls; the SDK itself is not in the tree).
// The service is bound in-process, so Stub hands back the local object and needs no marshalling.
package com.meltelio.sdk.ble.keepfit.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Every method returns void and is declared to throw RemoteException, so the service gets nothing
 * back from a call except a thrown exception, and each call site must catch or declare
 * RemoteException.
 */
public interface IServiceCallback extends IInterface {
    void onAuthDeviceResult(int authResult) throws RemoteException;

    void onAuthSdkResult(int errorCode) throws RemoteException;

    /**
     * The characteristic is named by its UUID in string form and its payload is a raw byte array;
     * the write variant below adds an int status to the same pair.
     */
    void onCharacteristicChanged(String uuid, byte[] bytes) throws RemoteException;

    void onCharacteristicWrite(String uuid, byte[] bytes, int status) throws RemoteException;

    void onConnectStateChanged(int state) throws RemoteException;

    void onDeviceTestCmd() throws RemoteException;

    void onEditDeviceDialCustom() throws RemoteException;

    /**
     * Pairs an int result with a boolean array whose length the signature does not fix, so its
     * size is whatever the caller passes.
     */
    void onGetBandFunction(int result, boolean[] values) throws RemoteException;

    void onGetChatgptAction(int action) throws RemoteException;

    /**
     * Eight positional values: an int type, a long timestamp, then six ints. A call that swaps two
     * of those ints still compiles.
     */
    void onGetCurSportData(int type, long timestamp, int step, int calories, int distance, int sleepTime, int totalRunningTime, int stepTime) throws RemoteException;

    void onGetDataByDay(int type, long timestamp, int step, int heartrate) throws RemoteException;

    void onGetDataByDayEnd(int type, long timestamp) throws RemoteException;

    void onGetDeviceAction(int action) throws RemoteException;

    void onGetDeviceBatery(int battery, int charging) throws RemoteException;

    void onGetDeviceCode(byte[] codeBytes) throws RemoteException;

    /**
     * Eleven parameters: two Strings, then nine ints whose shared type lets a reordered call
     * compile unnoticed.
     */
    void onGetDeviceDial(String modelStr, String versionStr, int maxStepTarget, int xyWidth, int dialId, int customWallpaper, int customNum, int wordIdSupportNum, int pointerIdSupportNum, int lightStrength, int line) throws RemoteException;

    void onGetDeviceDialCustom(int month, int day, int colorCount, int widget) throws RemoteException;

    void onGetDeviceFileState(int fileState) throws RemoteException;

    void onGetDeviceInfo(int version, String deviceMacAddress, String vendorCode, String productCode, int crcResult) throws RemoteException;

    void onGetDeviceRssi(int rssi) throws RemoteException;

    void onGetDeviceState(boolean stateBit0, boolean stateBit1, boolean stateBit2) throws RemoteException;

    void onGetEcgHistory(long time, int depth) throws RemoteException;

    void onGetEcgHistoryData(int juno, int[] data) throws RemoteException;

    void onGetEcgStartEnd(int state, int dataType, long time) throws RemoteException;

    void onGetEcgValue(int state, int[] data) throws RemoteException;

    /**
     * Takes the same four parameters as onSetEqInfo2, three ints and an int array.
     */
    void onGetEqInfo2(int version, int size, int length, int[] data) throws RemoteException;

    void onGetFactoryTestData(byte[] testData) throws RemoteException;

    void onGetGSensorData(int subCmd, int[] gsData) throws RemoteException;

    /**
     * The time arrives as a String here, as it does in onReadCurrentSportData, unlike the long
     * timestamps of onGetDataByDay and onGetOxygenOfflineData.
     */
    void onGetMultipleSportData(int dataType, String time, int realHigh, int realLow) throws RemoteException;

    void onGetOfflineSpeechRecognitionMode(int eqIndex) throws RemoteException;

    void onGetOtaInfo(boolean isUpdate, String info, String path) throws RemoteException;

    void onGetOtaUpdate(int step, int progress) throws RemoteException;

    /**
     * Each reading comes in its own call as a long timestamp with an int value; the End callback
     * below carries only a timestamp.
     */
    void onGetOxygenOfflineData(long timestamp, int value) throws RemoteException;

    void onGetOxygenOfflineDataEnd(long timestamp) throws RemoteException;

    void onGetPhoneVolume() throws RemoteException;

    void onGetSenserData(int result, long timestamp, int heartrate, int sleepStatus) throws RemoteException;

    void onGetSportSteps(int steps) throws RemoteException;

    void onGetTemperatureData(int surfaceTemp, int bodyTemp) throws RemoteException;

    void onGetTouchMode(int eqMulti) throws RemoteException;

    /**
     * signalStrength is a Java byte, so it spans -128 to 127, while the other numbers here are
     * ints.
     */
    void onGetWifiSsid(int endFlag, int apAmount, int apContent, byte signalStrength, String ssidContent) throws RemoteException;

    void onGetWifiSsidCount(int wifiSsidCount) throws RemoteException;

    void onGetWifiState(int connectState, String deviceIpAddr, String username, String password, int port) throws RemoteException;

    void onGetWorshipInfo(int eqMulti, int eqIndex) throws RemoteException;

    void onGetWorshipTimesData(int count2) throws RemoteException;

    void onNotifyAiConnectionMethod(int liveConnectChannel) throws RemoteException;

    void onNotifyAppId(String appId) throws RemoteException;

    void onNotifyBindedInfo(int bindState, int bindType) throws RemoteException;

    void onNotifyClassicBtInfo(int connectionState, int error, String address, String name) throws RemoteException;

    void onNotifyClassicBtName(String name) throws RemoteException;

    void onNotifyContactCrc(String crcStr) throws RemoteException;

    void onNotifyDeviceSystemStateInfo(int deviceState) throws RemoteException;

    void onNotifyDeviceWifiApState(int wifiAPState) throws RemoteException;

    void onNotifyDialJsonContent(String response) throws RemoteException;

    void onNotifyECardNeedUpdate(byte[] cardBytes) throws RemoteException;

    /**
     * byteSize is a long, so sizes above Integer.MAX_VALUE fit, while percent beside it is an int.
     */
    void onNotifyFtpStateInfo(int state, String filename, long byteSize, int percent) throws RemoteException;

    void onNotifySmsRspNeedUpdate(byte[] smsBytes) throws RemoteException;

    void onNotifySmsRspSend(int replyId, String text) throws RemoteException;

    void onReadCurrentSportData(int dateType, String date, int steps, int calories) throws RemoteException;

    void onReceiveSensorData(int heartrate, int systolic, int diastolic, int oxygen, int fatigue) throws RemoteException;

    void onReceiveSensorOxygenData(int oxygen) throws RemoteException;

    /**
     * Nine values per scanned device; bindFlag and bindState come as Strings rather than as
     * booleans or ints.
     */
    void onScanCallback(String deviceName, String deviceMacAddress, int rssi, String version, String customerId, String deviceId, String bindFlag, String bindState, String serviceData) throws RemoteException;

    void onSendVibrationSignal(int result) throws RemoteException;

    void onSensorStateChange(int type, int state) throws RemoteException;

    void onSetAlarm(int result) throws RemoteException;

    void onSetAntiLost(int result) throws RemoteException;

    void onSetBPAdjust(int result) throws RemoteException;

    void onSetBloodOxygenMode(int data) throws RemoteException;

    void onSetBloodPressureMode(int result) throws RemoteException;

    void onSetDeviceCode(int result) throws RemoteException;

    /**
     * Several callbacks, this one among them, take no arguments, so the call itself is the whole
     * event.
     */
    void onSetDeviceDialState() throws RemoteException;

    void onSetDeviceHeartRateArea(int result) throws RemoteException;

    void onSetDeviceInfo(int result) throws RemoteException;

    void onSetDeviceMode(int result) throws RemoteException;

    void onSetDeviceName(int result) throws RemoteException;

    void onSetDeviceTime(int result) throws RemoteException;

    void onSetDeviceWallpaperState() throws RemoteException;

    void onSetEcgMode(int result, int state) throws RemoteException;

    void onSetEqInfo2(int version, int size, int length, int[] data) throws RemoteException;

    void onSetFemaleReminder() throws RemoteException;

    void onSetGoalStep(int result) throws RemoteException;

    void onSetHourFormat(int result) throws RemoteException;

    void onSetIdleTime(int result) throws RemoteException;

    void onSetLanguage(int result) throws RemoteException;

    void onSetNotify(int result) throws RemoteException;

    void onSetPhontMode(int result) throws RemoteException;

    void onSetReminder(int result) throws RemoteException;

    void onSetReminderText(int result) throws RemoteException;

    void onSetSleepTime(int result) throws RemoteException;

    void onSetTemperatureMode(int state) throws RemoteException;

    void onSetUserInfo(int result) throws RemoteException;

    void onTemperatureModeChange(int enable) throws RemoteException;

    /**
     * Lacks the on prefix but is declared like the others, so every implementation must still
     * provide it.
     */
    void setAutoHeartMode(int result) throws RemoteException;

    /**
     * Supplies only the Binder side; all callback methods stay abstract for a subclass to
     * implement.
     */
    abstract class Stub extends Binder implements IServiceCallback {
        /**
         * The same string must be used in attachInterface and queryLocalInterface, or the lookup
         * in asInterface finds nothing.
         */
        private static final String DESCRIPTOR = "com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder with
            // that string returns the object itself.
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Only a binder whose attached descriptor matches yields a local interface. For any
            // other binder, one from another process included, this method returns null because it
            // builds no proxy, so callers must check for null.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IServiceCallback ? (IServiceCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so asInterface(stub.asBinder()) returns the same
            // stub.
            return this;
        }
    }
}
