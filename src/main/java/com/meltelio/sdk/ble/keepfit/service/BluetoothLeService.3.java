package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import com.meltelio.sdk.ble.keepfit.service.bean.SampleGattAttributes;
import com.meltelio.sdk.ble.keepfit.service.ota.OtaActions;
import com.meltelio.sdk.ble.keepfit.service.utils.ByteConverter;
import com.meltelio.sdk.ble.keepfit.service.utils.FtpDownloadTask;
import com.meltelio.sdk.ble.keepfit.service.utils.RetryManager;
import com.meltelio.sdk.ble.keepfit.service.utils.PreferenceHelper;
import com.meltelio.sdk.ble.keepfit.service.utils.HexUtils;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BluetoothLeService extends Service {

    public final static String TAG = "BluetoothLeService";

    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;

    private BluetoothGatt bluetoothGatt = null;

    private static int bleState;
    private static int gattStatus;
    private static final long TIMEOUT_MS = 15000L;
    private StringBuilder logBuilder;


    /**
     * These handlers and runnables are static, so they outlive a single service instance;
     * initHandlers creates each one only once, on the main looper.
     */
    private static Handler reconnectDeviceHandler;
    private static Runnable reconnectDeviceRunnable;

    private boolean autoReconnect2 = true;

    private static Handler discoveryHandler;
    private static Runnable discoveryRunnable;

    private int connectType;

    private Runnable connectTimeoutTask;

    private RetryManager connectionManager;

    private Handler gattTimeoutHandler;
    
    private Runnable stopLeDeviceRunnable;

    private FtpDownloadTask bleHelper;

    private Handler ftpTimeoutHandler;
    private final Runnable ftpTimeoutRunnable;

    protected IServiceCallback serviceCallback;
    private boolean enableLight;
    private boolean enableNotify;

    private int backlightTime;
    protected String lastDeviceName;
    private boolean autoReconnect;
    private int cmdIndex;
    private int ancsCounter;
    private int deviceInfoOption;
    private boolean disableWristSwitch;
    private boolean enableShortVideo;
    private int wearMode;
    private int lightDegree;
    private int gender;
    private int age;
    private int height;
    private int weight;
    private int dataLength;
    private int oxygenBaseTime;
    private String appId;
    private String appSecret;
    private List<Weather> weatherList;
    private List<AlarmInfoItem> alarmList;
    private byte[] lastCommandBytes;
    private int failResult;
    private String deviceAddress;
    private BleClientOption clientOption;
    private final ArgsRunnable bleTask;
    private Thread writeThread = null;
    private Thread cmdThread;
    private Thread heartbeatThread = null;
    private long lastEventTime = 0L;
    private int bondState;
    public boolean isConnected = false;
    private boolean isBound = false;
    private long disconnectTime = 0L;
    private boolean isClosing;
    private boolean reconnectPending;
    private int scanMode;
    private ScanCallback scanCallback;
    private boolean handlerReady;
    private int scanCount;
    private boolean silenceMode;
    private boolean userDisconnected = false;
    private boolean bleCmdSessionCompleted;
    private String connectedName;
    private boolean bleReady = false;
    private Handler mainHandler;
    private String[] characteristicUuids;
    private Runnable heartbeatThread2;
    private int authFlag;
    private boolean enableBackgroundReconnect;
    private boolean isConnectionLocked;
    private final BroadcastReceiver bleStateReceiver;
    private int connectTimeout;
    private final IRemoteService.Stub binder;
    private final Runnable connectGattTimeoutRunnable;
    private boolean isBinDataSending;
    private boolean isDescriptorWriting;
    private final int connTimeout;

    /**
     * A task that receives its string arguments before it is run.
     */
    public interface ArgsRunnable extends Runnable {
        ArgsRunnable withArgs(String... args);
    }

    @Override
    public IBinder onBind(Intent intent) {
        warnSafely(TAG, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        infoSafely(TAG, "onCreate 2.9.32");
        // BleConstants is initialised before its action strings are logged or added to the intent
        // filter.
        BleConstants.init(getPackageName());
        PreferenceHelper.init(this);
        infoSafely(TAG, "onCreate " + BleConstants.ACTION_GATT_SERVICES_DISCOVERED);
        notifyBleState(0, false);
        initHandlers();
        // With RECEIVER_NOT_EXPORTED, broadcasts from other apps are not delivered; system
        // broadcasts such as adapter state and screen on/off still are.
        registerReceiver(bleStateReceiver, createIntentFilter(), RECEIVER_NOT_EXPORTED);
        mainHandler = new Handler();
        // Restores the last saved address, or an empty string, before the first reconnect attempt.
        this.deviceAddress = (String) PreferenceHelper.get("DEVICE_ADDRESS", "");
        reconnectDevice(true);
        scanCallback = new ScanCallback() {

            @Override
            public void onBatchScanResults(List<ScanResult> scanResults) {
                super.onBatchScanResults(scanResults);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                infoSafely(TAG, "onScanFailed " + errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                ScanRecord srecord = result.getScanRecord();
                byte[] scanRecord = srecord.getBytes();
                handleScanResult(device, rssi, scanRecord);
            }
        };
    }

    @Override
    public void onDestroy() {
        warnSafely(TAG, "onDestroy");
        isDescriptorWriting = false;
        silenceMode = true;
        infoSafely(TAG, "user disconnect device.");
        closeGatt();

        userDisconnected = true;

        infoSafely(TAG, "enter silence mode " + silenceMode + " mUserDisconnected " + userDisconnected);
        // Pending connect-timeout and scan-stop tasks are removed before reconnect state is reset,
        // so none of them fires after teardown.
        if (mainHandler != null) {
            mainHandler.removeCallbacks(connectTimeoutTask);
            mainHandler.removeCallbacks(stopLeDeviceRunnable);
        }
        resetReconnectDevice();
        removePendingCallbacks();
        isConnectionLocked = false;

        if (writeThread != null) {
            writeThread.interrupt();
            writeThread = null;
        }

        errorSafely(TAG, "Ble Service-onDestroy");
        // The receiver must be unregistered here; it was registered in onCreate with no other
        // matching unregister.
        unregisterReceiver(bleStateReceiver);
        stopForeground(true);
        super.onDestroy();
        if (shouldKillProcess()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            errorSafely(TAG, "killProcess");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        infoSafely(TAG, "onStartCommand");
        // START_STICKY makes the system recreate the service after killing it, calling this again
        // with a null intent.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        warnSafely(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    private boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                errorSafely(TAG, " Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            errorSafely(TAG, " Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // A disabled adapter fails initialisation without logging.
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        errorSafely(TAG, "Initialize BluetoothManager.");
        return true;
    }

    private boolean shouldKillProcess() {
        // The process is killed on destroy only when bleState is neither 0 nor 1.
        return bleState != 0 && bleState != 1;
    }

    private boolean isStateActive() {
        return bleState != 0;
    }

    /**
     * Reads the hidden "mDeviceBusy" flag of the current GATT connection.
     */
    private boolean isDeviceBusy() {
        boolean mDeviceBusy = false;
        try {
            // Reads a hidden field by reflection. If the field is missing or inaccessible, false
            // is returned, so callers treat an unknown state as not busy.
            mDeviceBusy = (boolean) getFieldValue(bluetoothGatt, "mDeviceBusy");
            warnSafely(TAG, "isDeviceBusy:" + mDeviceBusy);
            return mDeviceBusy;
        } catch (IllegalAccessException e) {
            warnSafely(TAG, "isDeviceBusy IllegalAccessException:" + e.getMessage());
        } catch (NoSuchFieldException e) {
            warnSafely(TAG, "isDeviceBusy NoSuchFieldException:" + e.getMessage());
        }
        return mDeviceBusy;
    }

    private boolean isAutoReconnect() {
        return autoReconnect2;
    }

    private static IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BleConstants.ACTION_GATT_CONNECTED);
        filter.addAction(BleConstants.ACTION_GATT_DISCONNECTED);
        filter.addAction(BleConstants.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BleConstants.ACTION_DESCRIPTOR_WRITTEN);
        filter.addAction(BleConstants.ACTION_CONNECT_TIMEOUT);
        filter.addAction(BleConstants.ACTION_DATA_AVAILABLE);
        filter.addAction(BleConstants.ACTION_DATA_WRITTEN);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(OtaActions.ACTION_OTA_STATE);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(BleConstants.ACTION_FTP_DOWNLOAD_STARTED);
        filter.addAction(BleConstants.ACTION_FTP_DOWNLOAD_COMPLETED);
        filter.addAction(BleConstants.ACTION_FTP_DOWNLOAD_FAILED);
        // Platform Wi-Fi action strings, given literally rather than as constants.
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        filter.addAction(BleConstants.ACTION_WIFI_CONNECT_RESULT);
        return filter;
    }

    private int notifyDownloadFtpFileCompleted2() {
        if (!isCommandAllowed("notifyDownloadFtpFileCompleted0")) {
            // Every command method returns the failResult field, both when the gate refuses and
            // after a write, so the caller cannot tell the two apart from this value.
            return failResult;
        }
        byte[] cmd = new byte[20];
        byte b = 84;
        cmd[0] = b;
        byte b2 = 7;
        cmd[1] = b2;
        writeBleCmd(cmd);
        return failResult;
    }

    private int openWifiApMode2() {
        if (!isCommandAllowed("openWifiApMode0")) {
            return failResult;
        }
        byte[] cmd = new byte[20];
        byte b = 84;
        cmd[0] = b;
        byte b2 = 19;
        cmd[1] = b2;
        byte b3 = 1;
        cmd[2] = b3;
        writeCommand(cmd, true);
        return failResult;
    }

    private void reconnectFromDisconnect() {
        infoSafely(TAG, "enter reconnectFromDisconnect status = " + gattStatus);
        clearCommands(true);
        notifyBleState(0, true);
        disconnectTime = System.currentTimeMillis();
        isBound = true;
        infoSafely(TAG, "call disconnected");
        disconnect();
        // disconnect() keeps the GATT object here, unlike closeConnection2, which closes it.
        if (bluetoothGatt == null) {
            warnSafely(TAG, "mBluetoothGatt null");
            return;
        }
        // Status 129 sleeps five seconds on the calling thread and then reconnects the existing
        // GATT object. Any other status posts reconnectDevice to the main-looper handler instead.
        if (gattStatus == 129) {
            warnSafely(TAG, "----129----");
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                warnSafely(TAG, "reconnectFromDisconnect exception: " + e.getMessage());
            }
            bluetoothGatt.connect();

        } else {
            if (reconnectDeviceHandler != null)
                reconnectDeviceHandler.removeCallbacks(reconnectDeviceRunnable);
            reconnectDeviceRunnable = new Runnable() {
                @Override
                public void run() {
                    infoSafely(TAG, "call reconnectDevice");
                    // Passes true while bleReady is still false at the moment the runnable fires.
                    reconnectDevice(!bleReady);
                }
            };
            reconnectDeviceHandler.postDelayed(reconnectDeviceRunnable, 5000);
            infoSafely(TAG, "delay " + 5000 + " ms for reconnectDevice ");
        }
        // Reset so a later disconnect does not take the 129 path again. The early return above
        // leaves the status unchanged.
        gattStatus = 0;
    }


    private void initCharacteristic() {
        infoSafely(TAG, "service initCharacteristic.");
        // The returned flag reflects only the RX characteristic; failures on the extra UUIDs are
        // not reported.
        boolean flag = enableCharacteristicByUuid(SampleGattAttributes.HJT_IBRACELETPLUS_RX);
        for (String characteristicUuid : characteristicUuids) {
            enableCharacteristicByUuid2(characteristicUuid);
        }
        if (!flag)
            errorSafely(TAG, "connect charactistic error.");
    }

    private void cancelDownloadTask() {
        if (this.bleHelper != null && !bleHelper.isCancelled())
            bleHelper.cancel(true);
        bleHelper = null;
    }

    private void removeFtpTimeout() {
        if (ftpTimeoutHandler != null) {
            warnSafely(TAG, "Remove ftp download task timeout handler");
            ftpTimeoutHandler.removeCallbacks(ftpTimeoutRunnable);
            // Nulling the handler makes repeated calls do nothing until a new one is set.
            ftpTimeoutHandler = null;
        }
    }

    private void resendBleCmd() {
        clearCommands(false);
        errorSafely(TAG, "call resendBleCmd");
        setReconnectEnabled(true);
        Intent intent = new Intent(BleConstants.ACTION_RESEND_BLE_CMD);
        intent.putExtra("bin_data", lastCommandBytes);
        sendBroadcast(intent);
        if (!isBinDataSending) {
            if (lastCommandBytes != null
                    && !Integer.toHexString(lastCommandBytes[0] & 255).equalsIgnoreCase("c6")) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lastCommandBytes != null) {
                            writeBleCmd(lastCommandBytes);
                            String logStr = "resending 1 data " + HexUtils.toHexString(lastCommandBytes) + ", bBleCmdSessionCompleted " + bleCmdSessionCompleted;
                            warnSafely(TAG, logStr);
                        }
                    }
                }, 5000);
            }
        }
        // Both flags are reset whether or not a resend was scheduled.
        isBinDataSending = false;
        lastCommandBytes = null;
    }

    private void removePendingCallbacks() {
        if (reconnectDeviceHandler != null) {
            infoSafely(TAG, "reconnectDeviceRunnable removed 1");
            reconnectDeviceHandler.removeCallbacks(reconnectDeviceRunnable);
        }
        if (connectionManager != null) {
            connectionManager.stop();
        }
        if (discoveryHandler != null) {
            infoSafely(TAG, "discoveryServicesDelayRunnable removed 1");
            discoveryHandler.removeCallbacks(discoveryRunnable);
        }
    }

    private void resetReconnectDevice() {
        if (gattTimeoutHandler != null) {
            gattTimeoutHandler.removeCallbacks(connectGattTimeoutRunnable);
            warnSafely(TAG, "resetReconnectDevice removeCallbacks connectGattTimeoutRunnable.");
        }
        reconnectPending = false;
        scanLeDevice(false);
    }

    private int sendZeroedCommand() {
        byte[] cmd = new byte[20];
        // This frame is sent without the isCommandAllowed check that guards the other commands.
        for (int i = 0; i < 20; i++) cmd[i] = 0;
        cmd[0] = 58;
        writeBleCmd(cmd);
        return failResult;
    }

    private int scanWifi2() {
        if (!isCommandAllowed("scanWifi0")) {
            return failResult;
        }
        byte[] cmd = new byte[20];
        byte b = 84;
        cmd[0] = b;
        byte b2 = 8;
        cmd[1] = b2;
        writeBleCmd(cmd);
        return failResult;
    }

    private int sendWeather2() {
        if (!isCommandAllowed("sendWeather2")) {
            return failResult;
        }
        // One 20-byte frame per entry, with the list index in byte 1. A null entry still sends an
        // all-zero frame. An exception part-way sends the bytes filled so far.
        for (int i = 0; i < weatherList.size(); i++) {
            final Weather weather = weatherList.get(i);
            byte[] cmd = new byte[20];
            try {
                if (weather != null) {
                    byte b = 34;
                    cmd[0] = b;
                    cmd[1] = (byte) i;
                    // Only the first bytes of each ByteConverter result are used: four for the
                    // timestamp, two for the weather codes, PM2.5 and AQI.
                    byte[] imestampByte = ByteConverter.toBytes(weather
                            .getTimestamp());
                    byte b2 = imestampByte[0];
                    cmd[2] = b2;
                    byte b3 = imestampByte[1];
                    cmd[3] = b3;
                    byte b4 = imestampByte[2];
                    cmd[4] = b4;
                    byte b5 = imestampByte[3];
                    cmd[5] = b5;
                    byte[] daytimeWeatherByte = ByteConverter.toBytes(weather
                            .getDaytimeWeather());
                    byte b6 = daytimeWeatherByte[0];
                    cmd[6] = b6;
                    byte b7 = daytimeWeatherByte[1];
                    cmd[7] = b7;
                    byte[] overnightByte = ByteConverter.toBytes(weather
                            .getEveningweather());
                    byte b8 = overnightByte[0];
                    cmd[8] = b8;
                    byte b9 = overnightByte[1];
                    cmd[9] = b9;
                    // Temperatures are cast to a signed byte, so -5 becomes 0xFB.
                    byte b10 = (byte) weather.getLowestT();
                    cmd[10] = b10;
                    byte b11 = (byte) weather.getHightestT();
                    cmd[11] = b11;
                    byte b12 = (byte) weather.getAirQuality();
                    cmd[12] = b12;
                    byte[] pM25By = ByteConverter.toBytes(weather.getPM25());
                    byte b13 = pM25By[0];
                    cmd[13] = b13;
                    byte b14 = pM25By[1];
                    cmd[14] = b14;
                    byte b15 = (byte) weather.getUV();
                    cmd[15] = b15;
                    byte[] aqiBy = ByteConverter.toBytes(weather.getAQI());
                    byte b16 = aqiBy[0];
                    cmd[16] = b16;
                    byte b17 = aqiBy[1];
                    cmd[17] = b17;
                    byte b18 = (byte) weather.getCurT();
                    cmd[18] = b18;
                }
            } catch (Exception e) {
                warnSafely(TAG, "exception: " + e.getMessage());
            }
            writeBleCmd(cmd);
        }
        return failResult;
    }

    private int setAlarms() {
        if (!isCommandAllowed("setAlarms")) {
            return failResult;
        }
        // One alarm frame per item, in list order. An empty list sends nothing.
        for (int i = 0; i < alarmList.size(); i++) {
            AlarmInfoItem item = alarmList.get(i);
            sendAlarmInfo(item);
        }
        return failResult;
    }

    private int setDeviceInfo2() {
        if (!isCommandAllowed("setDeviceInfo2")) {
            return failResult;
        }
        byte[] cmd = new byte[20];
        cmd[0] = (byte) 27;
        byte b = 1;
        int i = enableLight ? b : 0;
        cmd[1] = (byte) i;
        int i2 = enableNotify ? b : 0;
        cmd[2] = (byte) i2;
        // Each boolean is sent as 1 or 0. Counters and times are cast to a byte, so values above
        // 255 keep only their low eight bits.
        cmd[5] = (byte) (autoReconnect ? b : 0);
        cmd[6] = (byte) cmdIndex;
        cmd[7] = (byte) ancsCounter;
        cmd[8] = (byte) backlightTime;
        cmd[9] = (byte) deviceInfoOption;
        // Inverted flag: byte 10 is 1 while the wrist switch is not disabled. Bytes 3 and 4 stay
        // zero.
        cmd[10] = (byte) ((disableWristSwitch ? 0 : b) & 255);
        int i3 = enableShortVideo ? b : 0;
        cmd[11] = (byte) i3;
        cmd[12] = (byte) wearMode;
        infoSafely(TAG, "enableShortVideo:" + enableShortVideo);
        infoSafely(TAG, "wearMode:" + wearMode);
        infoSafely(TAG, "lightDegree:" + lightDegree);
        // Brightness level 1..5 maps to a percentage; any other level uses 80.
        switch (lightDegree) {
            case 1:
                b = 20;
                break;
            case 2:
                b = 40;
                break;
            case 3:
                b = 60;
                break;
            case 5:
                b = 100;
                break;
            default:
                b = 80;
                break;
        }
        cmd[13] = b;
        writeBleCmd(cmd);
        return failResult;
    }

    private int setDeviceTime2() {
        if (!isCommandAllowed("setDeviceTime")) {
            return failResult;
        }
        Calendar lastCalendar = Calendar.getInstance();
        byte[] cmd = new byte[20];
        oxygenBaseTime = getTimezoneOffset(lastCalendar.getTimeInMillis());
        // Epoch milliseconds plus the value from getTimezoneOffset, divided by 1000, so the frame
        // carries seconds truncated to an int.
        int timeMillis = (int) ((lastCalendar.getTimeInMillis() + oxygenBaseTime) / 1000);
        warnSafely(TAG, "last: " + timeMillis);
        byte[] cmdTimeby = ByteConverter.toBytes(timeMillis);
        byte b1 = 1;
        cmd[0] = b1;
        byte b = cmdTimeby[0];
        cmd[1] = b;
        byte b2 = cmdTimeby[1];
        cmd[2] = b2;
        byte b3 = cmdTimeby[2];
        cmd[3] = b3;
        byte b4 = cmdTimeby[3];
        cmd[4] = b4;
        // getRawOffset ignores daylight saving, and the integer division drops partial hours:
        // UTC+5:30 gives 19800000 / 3600000 = 5.
        cmd[5] = (byte) (TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000));
        for (int j = 6; j < 20; j++) cmd[j] = 0;
        writeBleCmd(cmd);
        return failResult;
    }

    private int setUserInfo2() {
        if (!isCommandAllowed("setUserInfo")) {
            return failResult;
        }
        byte[] cmd = new byte[20];
        infoSafely(TAG, "gender:" + gender);
        infoSafely(TAG, "age:" + age);
        byte b = 2;
        cmd[0] = b;
        // The top bit of the age byte marks a male user.
        int genderAge = gender == 1 ? 128 | age : age;
        if (gender == 1) {
            infoSafely(TAG, "gender:male");
        } else
            infoSafely(TAG, "gender:female");

        infoSafely(TAG, "AA:" + genderAge);
        cmd[1] = (byte) genderAge;
        cmd[2] = (byte) height;
        cmd[3] = (byte) weight;
        cmd[4] = (byte) dataLength;
        writeBleCmd(cmd);
        return failResult;
    }

    /**
     * 启动重连
     */
    private void startReconnect() {
        reconnectDevice(true);
    }

    private void releaseConnectionManager() {
        connectionManager.retry();
    }


    private void syncDeviceTime() {
        setDeviceTime2();
    }


    private List<BluetoothGattService> getGattServices() {
        try {
            if (bluetoothGatt == null) {
                return null;
            } else
                return bluetoothGatt.getServices();
        } catch (Exception e) {
            warnSafely(TAG, "exception: " + e.getMessage());
        }
        return null;
    }


    private void initCharacteristics() {
        infoSafely(TAG, "service initCharacteristic.");
        boolean flag = enableCharacteristicByUuid(SampleGattAttributes.HJT_IBRACELETPLUS_RX);
        for (String characteristicUuid : characteristicUuids) {
            // Unlike initCharacteristic, every extra UUID goes through enableCharacteristicByUuid
            // here.
            enableCharacteristicByUuid(characteristicUuid);
        }
        if (!flag) errorSafely(TAG, "connect charactistic error.");
    }

    private void initHandlers() {
        if (reconnectDeviceHandler == null) {
            reconnectDeviceHandler = new Handler(getMainLooper());
        }
        if (gattTimeoutHandler == null) {
            gattTimeoutHandler = new Handler(getMainLooper());
        }
        if (discoveryHandler == null) {
            discoveryHandler = new Handler(getMainLooper());
        }
    }


    private int setLanguage2() {
        Configuration configuration = getResources().getConfiguration();

        Locale locale = configuration.getLocales().get(0);
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String languageCountry = language;
        if (language.endsWith("zh")) {
            // getDisplayCountry is rendered in the default display locale, so only a China locale
            // shown in Chinese yields "-CN"; every other zh locale, such as China shown in
            // English, gets "-TW".
            boolean isCN = "中国".equalsIgnoreCase(locale.getDisplayCountry());
            if (isCN) {
                languageCountry += "-CN";
            } else {
                languageCountry += "-TW";
            }
        } else {
            // Other locales send language and country joined by a dash, e.g. "en-US"; a locale
            // with no country gives "en-".
            languageCountry += "-" + country;
        }
        Log.i(TAG, "setLanguage2 " + languageCountry);
        if (!isCommandAllowed("setLanguage2")) {
            return failResult;
        }
        byte[] cmd = new byte[20];
        try {
            byte[] contentByte = languageCountry.getBytes(StandardCharsets.UTF_8);
            byte b = 33;
            cmd[0] = b;
            // Byte 0 holds the opcode, so the tag starts at byte 1. A tag of up to 19 bytes is
            // copied whole; a longer one is cut to its first 18 bytes.
            System.arraycopy(contentByte, 0, cmd, 1, contentByte.length > 19 ? 18
                    : contentByte.length);
        } catch (Exception e) {
            warnSafely(TAG, "exception: " + e.getMessage());
        }
        writeBleCmd(cmd);
        return failResult;
    }


    private void startScan2() {
        ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode).build();
        // A single empty ScanFilter matches every advertiser; filtering happens in
        // handleScanResult.
        ScanFilter scanFilter = new ScanFilter.Builder().build();
        List<ScanFilter> filterList = new ArrayList<>();
        filterList.add(scanFilter);
        if (bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(filterList, settings, scanCallback);
        }
        // Set to true even when no LE scanner is available and no scan was started.
        handlerReady = true;

        warnSafely(TAG, "startScan " + scanCount);
    }


    private void stopScan2() {
        if (bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        handlerReady = false;
        warnSafely(TAG, "stopScan " + scanCount);
    }


    private int getDeviceSystemStateInfo2() {
        if (!isCommandAllowed("getDeviceSystemStateInfo0")) {
            return failResult;
        }
        byte[] cmd = new byte[20];
        byte b = 84;
        cmd[0] = b;
        byte b2 = 17;
        cmd[1] = b2;
        for (int i = 2; i < 20; i++) cmd[i] = 0;
        writeBleCmd(cmd);
        return failResult;
    }


    private int getEqInfo2() {
        if (!isCommandAllowed("getEqInfo0")) {
            return failResult;
        }
        byte[] cmd = new byte[20];
        byte b = 83;
        cmd[0] = b;
        byte b2 = 1;
        cmd[1] = b2;
        writeBleCmd(cmd);
        return failResult;
    }


    private int getMediaFileState2() {
        if (!isCommandAllowed("getMediaFileState0")) {
            return failResult;
        }
        byte[] cmd = new byte[20];
        byte b = 84;
        cmd[0] = b;
        byte b2 = 5;
        cmd[1] = b2;
        writeBleCmd(cmd);
        return failResult;
    }


    private int getDeviceDialCustom2() {
        if (!isCommandAllowed("getDeviceDialCustom0")) {
            return failResult;
        }
        byte[] cmd = new byte[20];
        byte b = 66;
        cmd[0] = b;
        writeBleCmd(cmd);
        return failResult;
    }


    private int getDeviceInfo2() {
        if (!isCommandAllowed("getDeviceInfo2")) {
            return failResult;
        }
        byte[] cmd = new byte[20];
        byte b = 12;
        cmd[0] = b;
        writeBleCmd(cmd);
        return failResult;
    }


    private int getDeviceRssi2() {
        if (!isCommandAllowed("getDeviceRssi0")) {
            return failResult;
        }
        if (bluetoothGatt != null) {
            // The RSSI arrives later through the GATT callback; the return value only says the
            // request path was taken.
            bluetoothGatt.readRemoteRssi();
        }
        return failResult;
    }


    private void closeConnection2() {
        infoSafely(TAG, "closeConnection");
        clearCommands(true);
        notifyBleState(0, true);
        disconnectTime = System.currentTimeMillis();
        isBound = true;
        isClosing = true;
        infoSafely(TAG, "close");
        closeGatt();
        // Records a clean close, unlike reconnectFromDisconnect, which resets the status to 0 only
        // after handling it.
        gattStatus = BluetoothGatt.GATT_SUCCESS;
    }

    private int setAILang2(String val) {
        if (!isCommandAllowed("setAILang")) {
            return failResult;
        }
        byte[] cmd = new byte[20];
        byte b = 84;
        cmd[0] = b;
        byte b2 = 16;
        cmd[1] = b2;
        for (int i = 2; i < 20; i++) cmd[i] = 0;
        // getBytes() uses the platform default charset. At most 18 bytes fit after the two-byte
        // header, and the rest of the frame stays zero.
        byte[] valBytes = val.getBytes();
        for (int j = 0; j < valBytes.length && j < 18; j++) {
            cmd[j + 2] = valBytes[j];
        }
        writeBleCmd(cmd);
        return failResult;
    }

    private int setPhoneMode(boolean isBlueTooth) {
        if (!isCommandAllowed("setPhontMode")) {
            return failResult;
        }
        byte[] cmd = new byte[20];
        byte b = 7;
        cmd[0] = b;
        byte b2 = 1;
        if (isBlueTooth) {
            // b2 is 1, so this sets byte 1 to 1 for Bluetooth mode; otherwise byte 1 is 0.
            cmd[b2] = b2;
        } else {
            cmd[b2] = 0;
        }
        writeBleCmd(cmd);
        return failResult;
    }


    private int setWifiHotSpotInfo2(String s, String s2) {
        if (!isCommandAllowed("setWifiHotSpotInfo0")) {
            return failResult;
        }
        // bondState is set before sending, even if sendWifiInfo fails.
        bondState = 60;
        return sendWifiInfo(s, s2);
    }
}
