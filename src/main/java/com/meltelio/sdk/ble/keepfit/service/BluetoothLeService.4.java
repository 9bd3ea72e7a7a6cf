package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.service.bean.AncsItem;
import com.meltelio.sdk.ble.keepfit.service.utils.ByteConverter;
import com.meltelio.sdk.ble.keepfit.service.utils.PreferenceHelper;
import com.meltelio.sdk.ble.keepfit.service.utils.RetryManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Every command method first passes checkServiceState and then returns resultCode, whether or not
 * a frame was sent. Each frame is 20 bytes with the command id in byte 0, and any byte not written
 * stays zero.
 */
public class BluetoothLeService extends Service {
    public static final String TAG = "BluetoothLeService";
    private static int bleState = 0;
    private static final long TIMEOUT_MS = 15000L;
    private static Runnable sharedRunnable;
    private Runnable scanLeDeviceRunnable;
    private Runnable stopLeDeviceRunnable;
    protected IServiceCallback serviceCallback;
    protected String lastDeviceName;
    private Runnable pendingRunnable;
    private RetryManager connectionManager;
    private String deviceAddress;
    private String connectedName;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt bluetoothGatt = null;
    private boolean connecting = false;
    private boolean autoReconnect2 = true;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<>();
    private Thread syncHistoryThread = null;
    public boolean isScanning = false;
    private final int connectTimeout;
    private Handler mainHandler;
    private int wifiTimeoutSeconds;
    private Thread workerThread;
    private final DialInfoFetcher dialInfoFetcher;
    private int connectionStatus;
    private int resultCode;
    private int ancsCounter;
    private int pendingCount;
    private boolean reconnectAfterScan;
    private int gattState;
    private final BluetoothGattCallback gattCallback;
    private final ArrayList<BluetoothGatt> gattList;
    private boolean syncHistoryEnabled;
    private ArrayList<AncsItem> ancsItems;
    private int scanCount;
    private boolean scanStarted;
    private final Runnable syncHistoryRunnable;
    private boolean isOtaRunning;
    private Ota ota;

    // Sends SSID and password in pieces of up to 17 bytes; the high bit of byte 2 marks the last piece
    private int setWifiHotSpotInfoCore(String ssid, String password) {
        if (!checkServiceState("setWifiHotSpotInfoCore")) {
            return resultCode;
        }
        // Lengths are counted in encoded bytes, not characters, so one multibyte character counts
        // several times toward the 17-byte piece size.
        byte[] ssidBytes = ssid.getBytes();
        int totalSsidPiece = ssidBytes.length / 17 + (ssidBytes.length % 17 == 0 ? 0 : 1);
        sendQuietly(TAG, "bytes.length: " + ssidBytes.length);
        sendQuietly(TAG, "totalSsidPiece: " + totalSsidPiece);
        for (int piece = 0; piece < totalSsidPiece; piece++) {
            byte[] data = new byte[20];
            data[0] = 84;
            data[1] = 1;
            int lastPiece = totalSsidPiece - 1;
            // The flag is set only on the final piece, so a one-piece value goes out with byte 2 =
            // 0x80.
            data[2] = (byte) ((piece == lastPiece ? 1 : 0) << 7 | piece);
            int curMaxCount;
            if (piece == lastPiece) {
                // On the final piece only the remainder is copied. For 20 bytes that is 20 - 17 =
                // 3, and the trailing bytes of the frame stay zero.
                curMaxCount = ssidBytes.length - piece * 17;
            } else {
                curMaxCount = 17;
            }
            sendQuietly(TAG, "curMaxCount: " + curMaxCount);
            for (int index = 0; index < curMaxCount; index++) {
                data[index + 3] = ssidBytes[piece * 17 + index];
            }
            sendCommand(data);
        }
        // The password frames are sent only after every SSID frame has been passed to sendCommand.
        byte[] passwordBytes = password.getBytes();
        int totalPasswordPiece = passwordBytes.length / 17 + (passwordBytes.length % 17 == 0 ? 0 : 1);
        for (int piece = 0; piece < totalPasswordPiece; piece++) {
            byte[] data = new byte[20];
            data[0] = 84;
            data[1] = 2;
            int lastPiece = totalPasswordPiece - 1;
            data[2] = (byte) ((piece == lastPiece ? 1 : 0) << 7 | piece);
            int curMaxCount = piece == lastPiece ? passwordBytes.length - piece * 17 : 17;
            for (int index = 0; index < curMaxCount; index++) {
                data[index + 3] = passwordBytes[piece * 17 + index];
            }
            sendCommand(data);
        }
        return resultCode;
    }

    private void syncHistoryDataNow(boolean enabled) {
        // The flag is stored before the thread starts, so the runnable sees the new value from its
        // first run.
        this.syncHistoryEnabled = enabled;
        if (enabled) {
            prepareHistorySync(true);
            // Every enabling call starts a fresh thread; only the most recent one is kept for a
            // later interrupt.
            syncHistoryThread = new Thread(syncHistoryRunnable);
            syncHistoryThread.start();
            return;
        }
        // Disabling only interrupts the thread and drops the reference; it does not wait for the
        // thread to finish.
        if (syncHistoryThread != null) {
            warnSafely(TAG, "syncHistoryDataNow " + enabled);
            syncHistoryThread.interrupt();
            syncHistoryThread = null;
        }
    }

    protected void disconnect() {
        try {
            errorSafely(TAG, "bluetooth gatt disconnect");
            resetReconnectDevice();
            removePendingCallbacks();
            // Listeners are told the state is 0 before the null check, so they hear it even when
            // there is no GATT client.
            notifyBleState(0, false);

            if (bluetoothGatt == null) {
                warnSafely(TAG, "mBluetoothGatt is null");
                return;
            }
            if (connectionManager != null) {
                connectionManager.stop();
            }
            // Unlike closeGatt, this keeps bluetoothGatt non-null after disconnecting.
            bluetoothGatt.disconnect();
            initCharacteristic();
        } catch (Exception e) {
            errorSafely(TAG, "disconnect exception: " + e.getMessage());
        }
    }

    // A call is refused while the service is in an error state
    private boolean checkServiceState(String name) {
        infoSafely(TAG, "called RemoteService " + name);
        // A call is refused only when both hold: connectionStatus is non-zero and resultCode is
        // not 200. With connectionStatus 0 every call passes.
        if (connectionStatus != 0 && resultCode != 200) {
            errorSafely(TAG, "called " + name + " error:" + resultCode);
            return false;
        }
        return true;
    }

    private void logWifiConnected(String info) {
        warnSafely(TAG, "ftp onWifiConnected : " + info);
    }

    private int startFactoryTestMode(boolean enable) {
        if (!checkServiceState("startFactoryTestMode0")) {
            return resultCode;
        }
        byte[] data = new byte[20];
        data[0] = 80;
        if (enable) {
            data[1] = 1;
        } else {
            data[1] = 0;
        }
        sendCommand(data);
        return resultCode;
    }

    // Uses the cached dial market content until it expires, otherwise requests the latest one
    private int getDialServerInfo(String param) {
        if (!checkServiceState("getDialServerInfo0")) {
            return resultCode;
        }
        // Both now and the stored expiry are in seconds. The default expiry of 0 means the first
        // call always fetches.
        long now = System.currentTimeMillis() / 1000L;
        long expireTimestamp = (Long) PreferenceHelper.get("DIALMARKET_EXPIRE_TIMESTAMP", Long.valueOf(0L));
        String json = (String) PreferenceHelper.get("DIALMARKET_JSON", "");
        // The cache needs both a future expiry and non-empty JSON; missing either one triggers a
        // fetch.
        if (now <= expireTimestamp && !json.isEmpty()) {
            try {
                if (serviceCallback != null) {
                    warnSafely(TAG, "getDialServerInfo0 use local content before " + expireTimestamp);
                    serviceCallback.onNotifyDialJsonContent(json);
                }
            } catch (Exception e) {
                warnSafely(TAG, "getDialServerInfo exception: " + e.getMessage());
            }
        } else {
            warnSafely(TAG, "getDialServerInfo0 request latest content after " + expireTimestamp);
            // The fetch runs on its own thread, so the returned code does not reflect its outcome.
            new Thread(dialInfoFetcher.createTask(param)).start();
        }
        return resultCode;
    }

    // Next four-digit ANCS uid; the list is cleared once it reaches 9999 items
    private String nextAncsUid() {
        // This method only reads and clears the list; it never adds an item. An empty list yields
        // "0000".
        boolean empty = ancsItems.isEmpty();
        int uid = 0;
        if (!empty) {
            int size = ancsItems.size();
            ArrayList<AncsItem> list = ancsItems;
            // At 9999 or more items the list is emptied and numbering restarts at "0000".
            if (size >= 9999) {
                list.remove(0);
                ancsItems.clear();
            } else {
                // The last item's uid must be a decimal string, otherwise parseInt throws
                // NumberFormatException. A last uid of "0041" yields "0042".
                uid = Integer.parseInt(list.get(list.size() - 1).getAncsUid()) + 1;
            }
        }
        return String.format(Locale.ENGLISH, "%1$04d", Integer.valueOf(uid));
    }

    private void reconnectDevice(boolean auto) {
        // While a connection is active, this only re-reports the current bleState and does not
        // reconnect.
        if (isStateActive()) {
            warnSafely(TAG, "reconnectDevice ignored when connecting state.");
            try {
                IServiceCallback callback = serviceCallback;
                if (callback != null) {
                    callback.onConnectStateChanged(bleState);
                    warnSafely(TAG, "onConnectStateChanged + " + bleState);
                    return;
                }
            } catch (Exception e) {
                warnSafely(TAG, "exception: " + e.getMessage());
                return;
            }
        } else {
            // The cached manager and adapter are cleared before initialize() runs.
            bluetoothManager = null;
            bluetoothAdapter = null;
            initialize();
            resetReconnectDevice();
            removePendingCallbacks();
            String address = deviceAddress;
            // Nothing happens without a stored address. The address and name come from the last
            // connectManual call or elsewhere in the class.
            if (address != null) {
                String name = connectedName;
                if (auto) {
                    connectAuto(name, address);
                    return;
                }
                connectManual(name, address);
            }
        }
    }

    private int getCurSportData() {
        if (!checkServiceState("getCurSportData")) {
            return resultCode;
        }
        byte[] data = new byte[20];
        data[0] = 3;
        sendCommand(data);
        return resultCode;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure
     * resources are released properly.
     */
    protected void closeGatt() {
        try {
            // gattState is set to -1 before the null check, so it changes even when there is no
            // client to close.
            gattState = -1;
            errorSafely(TAG, "bluetooth gatt close");
            resetReconnectDevice();
            removePendingCallbacks();
            notifyBleState(0, false);
            if (bluetoothGatt == null) {
                warnSafely(TAG, " mBluetoothGatt is null");
                return;
            }
            if (connectionManager != null) {
                connectionManager.stop();
            }
            // After close the client cannot be reused, so the reference is cleared. A later
            // connect must create a new one.
            bluetoothGatt.close();
            bluetoothGatt = null;
        } catch (Exception e) {
            errorSafely(TAG, "close exception: " + e.getMessage());
        }
    }

    // Turns off notification on the first known characteristic with the given uuid
    private boolean disableNotificationByUuid(String uuid) {
        Iterator<ArrayList<BluetoothGattCharacteristic>> iterator = characteristicGroups.iterator();
        while (iterator.hasNext()) {
            for (BluetoothGattCharacteristic characteristic : iterator.next()) {
                // Characteristic UUID strings are lowercase, so the comparison ignores case to
                // accept either form.
                if (uuid.equalsIgnoreCase(characteristic.getUuid().toString())) {
                    setCharacteristicNotification(characteristic, false);
                    return true;
                }
            }
        }
        return false;
    }

    private int getDeviceDial() {
        if (!checkServiceState("getDeviceDial0")) {
            return resultCode;
        }
        byte[] data = new byte[20];
        data[0] = 52;
        sendCommand(data);
        return resultCode;
    }

    private boolean needsSessionResponse(String cmdType) {
        String[] noResponseTypes = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "0A", "0B", "0C", "0D", "0F", "11", "13",
                "14", "15", "16", "17", "18", "19", "1A", "1B", "1C", "1D", "1E", "1F", "21", "23", "24", "25", "26",
                "27", "28", "29", "2A", "2B", "2C", "2D", "2E", "2F"};
        String[] responseTypes = {"c4", "f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "fb", "fc", "fd", "fe", "ff"};
        // For protocol type 2 the result is true only for the listed types; any other type returns
        // false. The comparison ignores case, so "C4" and "c4" both match.
        if (BleConstants.protocolType == 2) {
            for (int index = 0; index < 15; index++) {
                if (cmdType.equalsIgnoreCase(responseTypes[index])) {
                    sendQuietly(TAG,
                            "process_cmd_runnable running has response type require session response " + cmdType);
                    return true;
                }
            }
        } else {
            for (int index = 0; index < 42; index++) {
                if (cmdType.equalsIgnoreCase(noResponseTypes[index])) {
                    sendQuietly(TAG,
                            "process_cmd_runnable running no response type require session response " + cmdType);
                    return false;
                }
            }
        }
        return false;
    }

    private int setWifiHotSpotInfoEx(String ssid, String password, int timeout) {
        if (!checkServiceState("setWifiHotSpotInfoEx0")) {
            return resultCode;
        }
        // A zero or negative timeout falls back to 60 seconds. The value is stored before any
        // frame is sent.
        if (timeout <= 0) {
            wifiTimeoutSeconds = 60;
        } else {
            wifiTimeoutSeconds = timeout;
        }
        return setWifiHotSpotInfoCore(ssid, password);
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param name    The name of the destination device.
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    private synchronized boolean connectManual(String name, String address) {
        if (isStateActive()) {
            warnSafely(TAG, "connectManual ignored when connecting state.");
            try {
                if (serviceCallback != null) {
                    serviceCallback.onConnectStateChanged(bleState);
                    warnSafely(TAG, "onConnectStateChanged + " + bleState);
                }
            } catch (Exception e) {
                warnSafely(TAG, "exception: " + e.getMessage());
            }
            return false;
        }
        // The name and address are stored before validation, so reconnectDevice reuses them even
        // if this attempt fails.
        connectedName = name;
        deviceAddress = address;
        try {
            infoSafely(TAG, String.format("trying connect to manual [%1$s].", address));
            if (bluetoothAdapter == null || address == null) {
                notifyBleState(0, false);
                warnSafely(TAG, "BluetoothAdapter not initialized or unspecified address.");
                return false;
            }
            // We want to directly connect to the device, so we are setting the
            // autoConnect
            // parameter to false.
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                warnSafely(TAG, "Device not found.  Unable to connect.");
                notifyBleState(0, false);
                return false;
            }
            // Earlier clients are closed and forgotten first, so gattList only ever holds the
            // client created below.
            for (BluetoothGatt gatt : gattList) {
                if (gatt != null) {
                    gatt.close();
                }
            }
            gattList.clear();
            // TRANSPORT_LE forces a Low Energy link even when the device also supports classic
            // Bluetooth.
            bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

            gattList.add(bluetoothGatt);
            infoSafely(TAG, "Trying to create a new connection.");
            // State 1 only means the attempt has started. The outcome arrives later through
            // gattCallback.
            notifyBleState(1, false);
        } catch (Exception e) {
            warnSafely(TAG, "connectManual exception: " + e.getMessage());
            notifyBleState(0, false);
            return false;
        }
        return true;
    }

    private int setGSensorIndState(boolean enable) {
        if (!checkServiceState("setGSensorIndState0")) {
            return resultCode;
        }
        byte[] data = new byte[20];
        data[0] = 120;
        // This shares command id 120 with setTouchMode. Here byte 1 carries the on/off value
        // directly.
        data[1] = (byte) (enable ? 1 : 0);
        writeCommand(data, true);
        return resultCode;
    }

    private int getBandFunction2() {
        if (!checkServiceState("getBandFunction20")) {
            return resultCode;
        }
        byte[] data = new byte[20];
        data[0] = 32;
        sendCommand(data);
        return resultCode;
    }

    private int setHourFormat(int format) {
        if (!checkServiceState("setHourFormat2")) {
            return resultCode;
        }
        byte[] data = new byte[20];
        data[0] = 29;
        // Only the low 8 bits of format are sent.
        data[1] = (byte) format;
        sendCommand(data);
        return resultCode;
    }

    private int getDeviceCode() {
        if (!checkServiceState("getDeviceCode0")) {
            return resultCode;
        }
        byte[] data = new byte[20];
        data[0] = 31;
        sendCommand(data);
        return resultCode;
    }

    private int setDeviceWallpaperState(int state) {
        if (!checkServiceState("setDeviceWallpaperState0")) {
            return resultCode;
        }
        byte[] data = new byte[20];
        data[0] = 54;
        data[1] = (byte) state;
        sendCommand(data);
        return resultCode;
    }

    // Feeds a fixed set of sample device frames through the hex data handler
    private void replayTestData() {
        // Each frame is space-separated hex text of 20 bytes, passed to processHexData in array
        // order.
        String[] frames = new String[45];
        int index = 0;
        frames[0] = "11 80 BE A3 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[1] = "11 04 C2 A3 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[2] = "11 88 C5 A3 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[3] = "11 0C C9 A3 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[4] = "11 90 CC A3 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[5] = "11 14 D0 A3 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[6] = "11 98 D3 A3 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[7] = "21 7A 68 2D 43 4E 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
        frames[8] = "11 1C D7 A3 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[9] = "11 A0 DA A3 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[10] = "11 24 DE A3 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[11] = "11 A8 E1 A3 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[12] = "11 2C E5 A3 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[13] = "11 B0 E8 A3 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[14] = "11 34 EC A3 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[15] = "11 B8 EF A3 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[16] = "11 3C F3 A3 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[17] = "11 C0 F6 A3 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[18] = "11 44 FA A3 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[19] = "11 C8 FD A3 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[20] = "11 4C 01 A4 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[21] = "11 D0 04 A4 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[22] = "11 54 08 A4 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[23] = "11 D8 0B A4 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[24] = "11 5C 0F A4 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[25] = "11 E0 12 A4 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[26] = "11 64 16 A4 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[27] = "11 E8 19 A4 68 28 28 28 28 28 28 28 28 28 28 28 28 28 28 28";
        frames[28] = "11 6C 1D A4 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[29] = "11 F0 20 A4 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[30] = "11 74 24 A4 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[31] = "11 F8 27 A4 68 63 63 63 63 63 63 63 63 63 63 63 63 63 63 63";
        frames[32] = "10 00 2F A4 68 00 00 00 00 00 1A 00 00 00 00 00 00 00 00 15";
        frames[33] = "10 84 32 A4 68 00 4A 20 00 00 00 40 77 50 3C 07 00 00 00 00";
        frames[34] = "10 10 3D A4 68 00 00 00 00 00 00 00 00 00 00 4B 00 00 00 00";
        frames[35] = "10 94 40 A4 68 00 33 74 5F 48 10 1F 27 41 56 20 42 5E 00 31";
        frames[36] = "10 20 4B A4 68 00 00 00 00 00 00 00 00 00 00 00 21 17 00 00";
        frames[37] = "10 7C 0C A5 68 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
        frames[38] = "03 2D 58 A4 68 92 05 00 00 51 04 00 00 2E 00 00 00 FC 6C 00";
        frames[39] = "13 2D 58 A4 68 03 00 00 00 48 03 00 00 DC 05 00 00 00 00 00";
        frames[40] = "16 FF 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
        frames[41] = "25 C8 57 A4 68 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
        frames[42] = "25 98 0E A5 68 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
        frames[43] = "01 4F 58 A4 68 08 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
        frames[44] = "22 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
        for (; index < 45; index++) {
            processHexData(frames[index]);
        }
    }

    private int setAppState(int first, int second) {
        if (!checkServiceState("setAppState0")) {
            return resultCode;
        }
        byte[] data = new byte[20];
        data[0] = 82;
        // Two 4-byte integers fill bytes 1-4 and 5-8.
        System.arraycopy(ByteConverter.intToByteArray(first), 0, data, 1, 4);
        System.arraycopy(ByteConverter.intToByteArray(second), 0, data, 5, 4);
        sendCommand(data);
        return resultCode;
    }

    private int setGoal(int goal) {
        if (!checkServiceState("setGoal")) {
            return resultCode;
        }
        byte[] data = new byte[20];
        data[0] = 26;
        // The four bytes from intToBytes go into bytes 1-4 in the order that method returns them.
        byte[] goalBytes = ByteConverter.intToBytes(goal);
        data[1] = goalBytes[0];
        data[2] = goalBytes[1];
        data[3] = goalBytes[2];
        data[4] = goalBytes[3];
        sendCommand(data);
        return resultCode;
    }

    private void sendQuietly(String tag, String message) {
        // Logging failures are swallowed so they never interrupt a command.
        try {
            logDebug(tag, message);
        } catch (Exception e) {}
    }

    // The name is cut to its first 11 bytes
    private int setDeviceName(String name) {
        if (!checkServiceState("setDeviceName0")) {
            return resultCode;
        }
        byte[] data = new byte[20];
        int index = 0;
        data[0] = 48;
        byte[] bytes = name.getBytes();
        int next;
        for (; index < bytes.length && index < 11; index = next) {
            next = index + 1;
            // data[next] is data[index + 1], which keeps byte 0 for the command id.
            data[next] = bytes[index];
        }
        sendCommand(data);
        return resultCode;
    }

    private int setTouchMode(int mode) {
        if (!checkServiceState("setTouchMode0")) {
            return resultCode;
        }
        byte[] data = new byte[20];
        data[0] = 120;
        // Sub-command 9 in byte 1 separates this from setGSensorIndState, which uses the same id
        // 120.
        data[1] = 9;
        data[2] = (byte) mode;
        writeCommand(data, true);
        return resultCode;
    }

    // A scan stops after 10 s and is restarted after 15 s while scanning stays enabled
    protected void scanLeDevice(boolean enable) {
        if (bluetoothAdapter != null) {
            infoSafely(TAG, "scanLeDevice " + enable);
            try {
                // A call that does not change the state returns without touching the handler or
                // the scanner.
                if (isScanning == enable) {
                    infoSafely(TAG, "scanLeDevice ignored current state: " + isScanning);
                    return;
                }
                isScanning = enable;
                // Any pending stop and rescan tasks from an earlier scan are removed before the
                // scanner is stopped. This keeps an old timer from stopping a new scan.
                if (scanStarted) {
                    Handler handler = mainHandler;
                    if (handler != null) {
                        handler.removeCallbacks(scanLeDeviceRunnable);
                        infoSafely(TAG, "removeCallbacks pre scan scanLeDeviceRunnable");
                        mainHandler.removeCallbacks(stopLeDeviceRunnable);
                        infoSafely(TAG, "removeCallbacks pre scan stopLeDeviceRunnable");
                    }
                    stopLeScan();
                }
                if (enable) {
                    stopLeDeviceRunnable = new Runnable() {
                        @Override
                        public void run() {
                            stopLeScan();
                            // A reconnect happens only after the 15 s task has run at least once.
                            // The flag is cleared first, so it fires only once.
                            if (reconnectAfterScan) {
                                infoSafely(TAG, "b133 scanTimes " + scanCount);
                                if (mainHandler != null) {
                                    mainHandler.removeCallbacks(scanLeDeviceRunnable);
                                    infoSafely(TAG, "removeCallbacks scanLeDeviceRunnable");
                                }
                                if (scanCount >= 1) {
                                    reconnectAfterScan = false;
                                    reconnectDevice(true);
                                }
                            }
                        }
                    };
                    mainHandler.postDelayed(stopLeDeviceRunnable, 10000L);
                    scanLeDeviceRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The count is raised before scanLeDevice is called, so the stop task
                            // sees the new value.
                            scanCount++;
                            scanLeDevice(isScanning);
                            if (mainHandler != null) {
                                mainHandler.removeCallbacks(stopLeDeviceRunnable);
                                infoSafely(TAG, "removeCallbacks stopLeDeviceRunnable");
                            }
                        }
                    };
                    mainHandler.postDelayed(scanLeDeviceRunnable, TIMEOUT_MS);
                    startLeScan();
                }
            } catch (Exception e) {
                warnSafely(TAG, "scanLeDevice exception: " + e.getMessage());
                return;
            }
        }
    }
}
