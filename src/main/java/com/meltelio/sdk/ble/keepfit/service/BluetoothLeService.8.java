package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.service.bean.AncsItem;
import com.meltelio.sdk.ble.keepfit.service.bean.SampleGattAttributes;
import com.meltelio.sdk.ble.keepfit.service.utils.ByteConverter;
import com.meltelio.sdk.ble.keepfit.service.utils.HttpHelper;
import com.meltelio.sdk.ble.keepfit.service.utils.ServiceUtilK;
import com.meltelio.sdk.ble.keepfit.service.utils.PreferenceHelper;
import com.meltelio.sdk.ble.keepfit.service.utils.HexUtils;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothLeService extends Service {

    public final static String TAG = "BluetoothLeService";
    protected String lastDeviceName;
    private String deviceName;

    private int authFlag;
    private int authResult;
    private int failResult;
    private static Runnable discoveryRunnable;
    private Runnable oxygenEndTask;
    private int oxygenBaseTime;
    private int callbackDelay;
    private boolean isDescriptorWriting;


    protected IServiceCallback serviceCallback;
    private boolean silenceMode;
    private Handler mainHandler;
    private String deviceAddress;
    private Ota ota;
    private boolean isOtaRunning;
    private String connectedName;
    private final static long TIMEOUT_MS = 15000;
    private boolean autoReconnect3;
    private int scanCount;

    public Object getFieldValue(Object obj, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses. Any
            // failure is rethrown unchecked.
            Field field = obj.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private int getTimezoneOffset(long timeMillis) {
        TimeZone tz = TimeZone.getDefault();
        return tz.getOffset(System.currentTimeMillis());
    }

    private BluetoothManager bluetoothManager = null;
    private final CopyOnWriteArrayList<byte[]> commandQueue;
    private Thread cmdThread = null;
    Runnable cmdRunnable;
    private Runnable pendingRunnable;
    private int stateValue;

    private Thread heartbeatThread = null;

    private boolean writeBleCmd(final byte[] cmd, boolean atFront) {

        if (cmd == null) {
            errorSafely(TAG, "writeBleCmd : cmd is null");
            return false;
        }

        // The first byte is the command code, so cmd needs at least one byte. toHexString drops
        // leading zeros: 0x08 becomes "8", so only codes of 0x10 and above can match these
        // two-digit strings.
        String cmdType = Integer.toHexString(cmd[0] & 0xFF);
        if (!shouldKillProcess()) {
            errorSafely(TAG, "writeBleCmd : connect state is false, drop cmd " + HexUtils.formatBytes(cmd));
            return false;
        }

        // In silence mode, only 0xC6 commands are refused.
        if (silenceMode && cmdType.equalsIgnoreCase("c6")) {
            infoSafely(TAG, "writeBleCmd : silence mode, not allow cmd " + HexUtils.formatBytes(cmd));
            return false;
        }

        // While a descriptor write is in progress, the listed codes are refused and every other
        // code is queued.
        if (isDescriptorWriting) {
            String[] excludes = {"a1", "f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "fb", "fc", "fd", "fe", "ff"};
            for (int i = 0; i < excludes.length; i++) {
                if (cmdType.equalsIgnoreCase(excludes[i])) {
                    infoSafely(TAG, "writeBleCmd : sync history mode, not allow cmd " + HexUtils.formatBytes(cmd));
                    return false;
                }
            }
        }

        if (cmdType.equalsIgnoreCase("49")) {
            for (Iterator<byte[]> it = commandQueue.iterator(); it.hasNext(); ) {
                byte[] t = it.next();
                String t_cmd = Integer.toHexString(t[0] & 0xFF);
                if (t_cmd.equalsIgnoreCase("49")) {
                    it.remove();
                    infoSafely(TAG, "writeBleCmd remove pre cmd : " + HexUtils.formatBytes(t));
                }
            }
        }

        infoSafely(TAG, "writeBleCmd add " + HexUtils.formatBytes(cmd));
        // atFront puts the command ahead of everything already queued.
        if (atFront) {
            commandQueue.add(0, cmd);
        } else {
            commandQueue.add(cmd);
        }

        // The null check and start run together on the main thread, which keeps them in one
        // sequence.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cmdThread == null) {
                    cmdThread = new Thread(cmdRunnable);
                    cmdThread.start();
                }
            }
        });

        // True means the command was queued, not that it was written to the device.
        return true;
    }

    private ArrayList<AncsItem> ancsItems;
    private String deviceName2;
    private int ancsPacketCount;

    private void sendAction(String action) {
        sendBroadcast(new Intent(action));
    }



    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        try {
            final Intent intent = new Intent(action);

            // This is special handling for the Heart Rate Measurement profile. Data parsing is
            // carried out as per profile specifications.
            if (UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT).equals(characteristic.getUuid())) {
                int flag = characteristic.getProperties();
                int format = -1;
                if ((flag & 0x01) != 0) {
                    format = BluetoothGattCharacteristic.FORMAT_UINT16;
                    sendQuietly(TAG, "Heart rate format UINT16.");
                } else {
                    format = BluetoothGattCharacteristic.FORMAT_UINT8;
                    sendQuietly(TAG, "Heart rate format UINT8.");
                }
                // The heart rate value is read from offset 1, after the leading byte.
                final int heartRate = characteristic.getIntValue(format, 1);
                sendQuietly(TAG, String.format("Received heart rate: %d", heartRate));

                intent.putExtra(BleConstants.EXTRA_DATA, String.valueOf(heartRate));

            } else {
                // For all other profiles, writes the data formatted in HEX.
                final byte[] data = characteristic.getValue();
                // A null or empty value is broadcast without EXTRA_DATA.
                if (data != null && data.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data) {
                        // Each byte becomes two uppercase hex digits and a space. For example,
                        // {0x0A, 0xFF} gives "0A FF ".
                        stringBuilder.append(String.format("%02X ", byteChar));
                    }
                    intent.putExtra(BleConstants.EXTRA_DATA, stringBuilder.toString());
                }
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            warnSafely(TAG, "broadcastUpdate exception: " + e.getMessage());
        }
    }

    // 连接 wifi，Android 10 及以上使用另一种连接方式
    private void connectToWifi(String ssid, String password, int retryCount) {
        warnSafely(TAG, "ftp connectToWifi : " + ssid);
        deviceName = ssid;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // From Android 10, the app uses network suggestions instead of adding networks directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWithNetworkSuggestion(wifiManager, ssid, password, retryCount);
        } else {
            addAndEnableWifi(wifiManager, ssid, password, retryCount);
        }
    }



    private void addAndEnableWifi(WifiManager wifiManager, String ssid, String password, int retryCount) {
        // WifiConfiguration expects the SSID and an ASCII pre-shared key wrapped in double quotes.
        String formattedSSID = "\"" + ssid + "\"";
        String formattedPassword = "\"" + password + "\"";
        int existingNetworkId = -1;
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            // Every saved entry with the same SSID is removed, so only the new configuration
            // remains.
            for (WifiConfiguration config : configurations) {
                if (config.SSID != null && config.SSID.equals(formattedSSID)) {
                    existingNetworkId = config.networkId;
                    wifiManager.removeNetwork(existingNetworkId);
                    wifiManager.saveConfiguration();
                }
            }
        }
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = formattedSSID;
        wifiConfig.preSharedKey = formattedPassword;
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        int netID = wifiManager.addNetwork(wifiConfig);
        if (netID == -1) {
            notifyFtpConnectionFailed("Failed to add network", ssid, password, retryCount);
            return;
        }

        wifiManager.saveConfiguration();
        // The list is read again to find the network id by SSID after saving.
        List<WifiConfiguration> updatedConfigurations = wifiManager.getConfiguredNetworks();
        int wifiNetworkID = -1;
        if (updatedConfigurations != null) {
            for (WifiConfiguration config : updatedConfigurations) {
                if (config.SSID != null && config.SSID.equals(formattedSSID)) {
                    wifiNetworkID = config.networkId;
                    break;
                }
            }
        }
        if (wifiNetworkID != -1) {
            wifiManager.disconnect();
            // Passing true disables the other configured networks so the device joins this one.
            boolean resetSuccess = wifiManager.enableNetwork(wifiNetworkID, true);
            wifiManager.reconnect();
            if (!resetSuccess) {
                notifyFtpConnectionFailed("Failed to enable network", ssid, password, retryCount);
            }
        } else {
            notifyFtpConnectionFailed("Network not found after adding", ssid, password, retryCount);
        }
    }

    /**授权设备
     * @param model_name 设备名称
     * @param mac_id Mac地址
     */
    private void authDevice(String model_name, String mac_id) {
        int auth_flag = (int) PreferenceHelper.get("DEVICE_AUTH_FLAG" + mac_id, 0);
        long expire_time = (long) PreferenceHelper.get("DEVICE_AUTH_EXPIRE" + mac_id, 0L);
        // The stored timestamp starts a 24-hour window (86,400,000 ms). With the default 0L the
        // window ended long ago, so the first call always sends the request.
        expire_time = expire_time + 1000 * 3600 * 24;

        warnSafely(TAG, mac_id + " auth_flag " + auth_flag + ", compare " + System.currentTimeMillis() + ", expire time : " + expire_time);

        // The network call is skipped only when the stored flag is 0 and the window is still open.
        // In that case the current authResult is reported instead.
        if (auth_flag == 0 && System.currentTimeMillis() < expire_time) {
            warnSafely(TAG, mac_id + " cancel auth device request while before expire time : " + expire_time);
            try {
                if (serviceCallback != null) serviceCallback.onAuthDeviceResult(authResult);
            } catch (Exception e) {
                warnSafely(TAG, "authDevice exception: " + e.getMessage());
            }
            return;
        }

        JSONObject param = new JSONObject();
        try {
            param.put("action_cmd", "gear_auth");
            param.put("seq_id", String.valueOf(System.currentTimeMillis()));
            param.put("version", HexUtils.getVersion());
            JSONObject body = new JSONObject();
            body.put("tid", "");
            body.put("mac_id", mac_id);
            body.put("device_name", Uri.encode(model_name));
            body.put("vid", lastDeviceName);
            body.put("phone_id", HexUtils.getPhoneId(this));
            body.put("phone_name", HexUtils.getPhoneName());
            body.put("phone_os", HexUtils.getPhoneOs(this));
            param.put("body", body);
        } catch (Exception e) {
            warnSafely(TAG, "authDevice exception: " + e.getMessage());
        }
        warnSafely(TAG, "gear_auth url http://api.gearcenter.example:8081/gearcenter");
        warnSafely(TAG, "gear_auth req " + param.toString());
        HttpHelper.postJsonAsync("http://api.gearcenter.example:8081/gearcenter", param, new HttpHelper.StringCallback() {
            @Override
            public void onResponse(int i, String s) {
                warnSafely(TAG, "gear_auth " + i + " " + s);
                try {
                    if (i != 200) {
                        // On a non-200 reply, the HTTP status itself is passed as the result.
                        if (serviceCallback != null) serviceCallback.onAuthDeviceResult(i);
                    } else {
                        JSONObject resp = new JSONObject(s);
                        saveAuthResult(resp, mac_id);
                        if (serviceCallback != null) serviceCallback.onAuthDeviceResult(authResult);
                    }
                } catch (Exception e) {
                    warnSafely(TAG, "authDevice exception: " + e.getMessage());
                }
            }
        });
    }

    private void saveAuthResult(JSONObject o, String mac_id) {
        try {
            if (o.getJSONObject("body").has("auth_flag")) {
                authFlag = (int) o.getJSONObject("body").get("auth_flag");
                warnSafely(TAG, mac_id + " auth_flag : " + authFlag);
                PreferenceHelper.put("DEVICE_AUTH_FLAG" + mac_id, authFlag);

                // A nonzero flag closes GATT and leaves the window start unchanged. A later
                // authDevice call then always contacts the server.
                if (authFlag != 0) {
                    closeGatt();
                } else {
                    long current_time = System.currentTimeMillis();
                    PreferenceHelper.put("DEVICE_AUTH_EXPIRE" + mac_id, current_time);
                    warnSafely(TAG, mac_id + " set expire time : " + current_time);
                }
            } else {
                // A body without auth_flag also starts a new 24-hour window. The flag stored in
                // preferences is left as it was.
                long current_time = System.currentTimeMillis();
                PreferenceHelper.put("DEVICE_AUTH_EXPIRE" + mac_id, current_time);
                warnSafely(TAG, mac_id + " set expire time without auth_flag : " + current_time);
            }
        } catch (NumberFormatException e) {
            warnSafely(TAG, "exception: " + e.getMessage());
        } catch (JSONException e) {
            warnSafely(TAG, "exception: " + e.getMessage());
        }
    }

    private boolean sendNotification(String nl_id, int cmd, String title, String content) {
        // A repeated non-empty nl_id is dropped. A null or empty nl_id is always sent, and it
        // still replaces the stored id at the next step.
        if (nl_id != null && !nl_id.isEmpty() && deviceName2.equals(nl_id)) {
            // 与上一条推送的 nl_id 相同时不再发送，nl_id 不同则正常处理
            errorSafely(TAG, "same nl_id , id:" + deviceName2 + " , nl_id ："
                    + nl_id + ",type:" + cmd + ",title:" + title + " , content :" + content);
            return false;
        }
        errorSafely(TAG, "not same nl_id , id:" + deviceName2 + " , nl_id ："
                + nl_id + ",type:" + cmd + ",title:" + title + " , content :" + content);
        deviceName2 = nl_id;
        String ancsUid;
        int Len = content.getBytes().length;
        // Packet 1 carries the uid and packet 2 the title; content starts at packet 3 with 17
        // bytes per packet. For example, Len 0 gives 3 packets (one empty content packet), Len 34
        // gives 4, and Len 35 gives 5. Each inner branch computes the same count.
        ancsPacketCount = 2;
        if (Len % 17 == 0) {
            if (Len == 0) {
                ancsPacketCount = 3;
            } else if (Len / 17 <= 4) {
                ancsPacketCount = Len / 17 + 2;
            } else {
                ancsPacketCount = Len / 17 + 2;
            }
        } else {
            if ((Len / 17 + 1) <= 4) {
                ancsPacketCount = Len / 17 + 3;
            } else {
                ancsPacketCount = Len / 17 + 3;
            }
        }
        ancsUid = nextAncsUid();
        AncsItem AncsItem = new AncsItem(
                (ancsUid),
                cmd,
                0,
                title,
                title,
                content
        );
        ancsItems.add(AncsItem);

        byte[] EntentByte = content.getBytes();
        for (int i = 1; i <= ancsPacketCount; i++) {
            Log.i(TAG, "i： " + i);
            byte[] queue = new byte[20];
            queue[0] = 0x12;
            // Only the low 8 bits of the packet count fit in this byte.
            queue[1] = (byte) (ancsPacketCount);
            queue[2] = (byte) (i);
            //ANCS
            if (i == 1) {
                queue[3] = (byte) (0x00);
                queue[4] = (byte) (cmd);
                byte[] uuid = ancsUid.getBytes();
                // The uid bytes start at offset 5, so arraycopy throws if they exceed 15 bytes.
                System.arraycopy(uuid, 0, queue, 5, uuid.length);
            } else if (i == 2) { //标题内容
                byte[] title_data = title.getBytes();
                // Only the first 17 bytes of the title are sent, cut by byte count in the default
                // charset.
                System.arraycopy(title_data, 0, queue, 3
                        , title_data.length > 17 ? 17 : title_data.length);
            } else { //消息内容
                if (Len > 0) {
                    // Content packet i starts at byte 17*(i-3). With Len 35, packets 3, 4 and 5
                    // carry 17, 17 and 1 bytes. When Len is a multiple of 17, the last packet
                    // carries exactly 17.
                    int currLen = Len - 17 * (i - 3);
                    System.arraycopy(EntentByte, 17 * (i - 3), queue, 3
                            , currLen > 17 ? 17 : currLen);
                }
            }
            Log.i(TAG, "发送内容： " + HexUtils.formatBytes(queue));
            writeBleCmd(queue);
        }
        return true;


    }

    public static byte[] extractPayload(String address, byte[] scanRecord) {
        byte[] macPayload = new byte[9];
        int i = 0;
        while (i < scanRecord.length) {
            // Each advertising record is a length byte, then a type byte, then data. The length
            // counts the type byte, which is why it is decremented after the type is read.
            int length = scanRecord[i++] & 0xFF;
            // A zero length marks the end of the significant part of the record.
            if (length == 0 || i >= scanRecord.length) {
                break;
            }
            length--;
            int type = scanRecord[i++] & 0xFF;
            // Only manufacturer-specific data (type 0xFF) is examined; every other record is
            // skipped by its length.
            if (type != 255) {
                i += length;
                continue;
            }
            if (i + 1 >= scanRecord.length) {
                break;
            }
            byte flag1 = scanRecord[i];
            byte flag2 = scanRecord[i + 1];

            // The first manufacturer record without these two leading bytes ends the search.
            if (flag1 == (byte) 0x4a && flag2 == (byte) 0x59) {
                // The 9 payload bytes begin 8 bytes into the manufacturer data. If the record is
                // too short or nothing matches, the 9-byte array is returned with all zeros.
                i += 8; // skip to the payload inside the manufacturer data
                if (i + macPayload.length > scanRecord.length) {
                    break;
                }
                System.arraycopy(scanRecord, i, macPayload, 0, 9);
                return macPayload;
            } else {
                break;
            }
        }
        return macPayload;
    }


    private void handleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            if (ServiceUtilK.isValidPacket(scanRecord, null, false)) {
                String name = ServiceUtilK.extractName(scanRecord);
                byte[] data = extractPayload(device.getAddress(), scanRecord);
                if (name == null || name.isEmpty()) {
                    name = device.getName();
                }
                if (serviceCallback != null && serviceCallback.asBinder().isBinderAlive()) {
                    // Each pair is little-endian, so the high byte is printed first. For example,
                    // data[0]=0x34 and data[1]=0x12 give "1234".
                    String mcustep = ByteConverter.byteToHex(data[1]) + ByteConverter.byteToHex(data[0]);
                    String mcucal = ByteConverter.byteToHex(data[3]) + ByteConverter.byteToHex(data[2]);
                    String mcudis = ByteConverter.byteToHex(data[5]) + ByteConverter.byteToHex(data[4]);
                    String mcuslp = ByteConverter.byteToHex(data[7]) + ByteConverter.byteToHex(data[6]);
                    String mcubat = ByteConverter.byteToHex(data[8]);
                    // These two bytes come from the raw scan record in stored order, not from the
                    // extracted payload.
                    String mcubpm = ByteConverter.byteToHex(scanRecord[5]) + ByteConverter.byteToHex(scanRecord[6]);
                    serviceCallback.onScanCallback(
                            name,
                            device.getAddress(),
                            rssi, mcustep, mcucal,
                            mcudis, mcuslp, mcubat, mcubpm
                    );
                }

                // During OTA, the advertised name is compared with the target address with its
                // colons removed. For example, AA:BB:CC:DD:EE:FF matches the name "AABBCCDDEEFF".
                if ((ota.mOtaStarted && name.equalsIgnoreCase(deviceAddress.replace(":", ""))) ||
                        (ota.mIndividual && name.equalsIgnoreCase(connectedName))){
                    infoSafely(TAG, "connect ota device " + device.getAddress());
                    //ota 流程
                    scanLeDevice(false);
                    String productCode = (String) PreferenceHelper.get("PRODUCT_CODE", "");
                    String otaDirPath = getApplicationContext().getExternalFilesDir(BleConstants.OTA_DIR_NAME).getPath() + "/" + productCode + BleConstants.OTA_FILE_SUFFIX;
                    ota.startOta(Ota.MODE_NORMAL, otaDirPath, device);
                }

                if (autoReconnect3 && device.getAddress().equals(deviceAddress)) {
                    reconnectDevice(false);
                    infoSafely(TAG, "b133 reconnectDevice " + scanCount + " times" );
                }
            }

        } catch (Exception e) {
            errorSafely(TAG, "onLeScan " + e.toString());
        }
    }

    private int setIdleTime4(int i, int i1, int i2, int i3, int i4) {
        if (isCommandAllowed("setIdleTime")) {
            byte[] write = new byte[20];
            // The 4 bytes are copied in the order ByteConverter.intToBytes returns them.
            byte[] intToBytes = ByteConverter.intToBytes(i);
            write[0] = (byte) 0x08;
            write[1] = intToBytes[0];
            write[2] = intToBytes[1];
            write[3] = intToBytes[2];
            write[4] = intToBytes[3];
            write[5] = (byte) i1;
            write[6] = (byte) i2;
            write[7] = (byte) i3;
            write[8] = (byte) i4;
            writeBleCmd(write);
            return failResult;
        }

        return failResult;
    }

    private int setSleepTime2(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        if (isCommandAllowed("setSleepTime")) {
            byte[] bytearray = new byte[20];
            bytearray[0] = (byte) 9;
            bytearray[1] = (byte) i;
            bytearray[2] = (byte) i1;
            bytearray[3] = (byte) i2;
            bytearray[4] = (byte) i3;
            bytearray[5] = (byte) i4;
            bytearray[6] = (byte) i5;
            bytearray[7] = (byte) i6;
            bytearray[8] = (byte) i7;
            writeBleCmd(bytearray);
            return failResult;
        }
        return failResult;
    }

    private int getDataByDay2(int i, int i1) {
        if (isCommandAllowed("getDataByDay2")) {
            byte[] write = new byte[20];
            if (i == 1) {
                write[0] = (byte) 0x10;//步数
            } else if (i == 2) {
                write[0] = (byte) 0x16;//心率
            } else if (i == 12) {
                write[0] = (byte) 0x39;//血氧
            }
            write[1] = (byte) i1;
            writeBleCmd(write);
            return failResult;

        }
        return failResult;
    }

    private int setAutoHeartMode2(boolean z, int i, int i1, int i2, int i3, int i4, int i5) {
        if (isCommandAllowed("setAutoHeartMode2")) {
            byte[] operation = new byte[20];
            operation[0] = (byte) 0x19;
            operation[1] = (byte) i;
            operation[2] = (byte) i1;
            operation[3] = (byte) i2;
            operation[4] = (byte) i3;
            if (z) {
                operation[5] = (byte) 1;
            } else {
                operation[5] = (byte) 0;
            }
            // The value is kept to 0..254 for non-negative input. For example, 300 becomes 45 and
            // 255 becomes 0.
            operation[6] = (byte) (i4 % 255);
            operation[7] = (byte) (1);
            writeBleCmd(operation);
            return failResult;

        }
        return failResult;
    }

    private int setHeartRateArea(boolean z, int i, int i1) {
        if (isCommandAllowed("setHeartRateArea")) {
            byte[] bArr = new byte[20];
            bArr[0] = (byte) 0x26;
            bArr[1] = (byte) (z ? 1 : 0);
            bArr[2] = (byte) i;
            bArr[3] = (byte) i1;
            writeBleCmd(bArr);
            return failResult;

        }
        return failResult;
    }

    private int getOtaInfo2(boolean z) {
        if (isCommandAllowed("getOtaInfo")) {
            // Both flags are set before the device info request goes out.
            isOtaRunning = true;
            ota.mOtaStarted   = z;
            getDeviceInfo2();
            return failResult;
        }
        return failResult;
    }

    private int setDeviceCode0(byte[] code){
        if (!isCommandAllowed("setDeviceCode0")) {
            return failResult;
        }
        byte[] data = new byte[20];
        data[0] = (byte) (0x1E);

        // At most 19 code bytes fit after the command byte. Longer input is cut off, and shorter
        // input leaves trailing zeros.
        for (int i = 0; i < code.length && i < 19; i++) {
            data[i + 1] = code[i];
        }

        writeBleCmd(data);
        return failResult;
    }

    private int setEcgMode0(boolean isOpen, int delay) {

        if (!isCommandAllowed("setEcgMode0")) {
            return failResult;
        }
        byte[] data = new byte[20];

        data[0] = (byte) (0x2A);
        if (isOpen) {
            data[1] = 1;
        }
        // Only the low 8 bits of delay are sent.
        data[2] = (byte) (delay);

        writeBleCmd(data);
        return failResult;
    }

    private Handler handler;

    private int setReminder0(
            int timestamp,
            int ow, int th, int tu,
            int tf, int fr, int sa) {

        if (!isCommandAllowed("setReminder0")) {
            return failResult;
        }
        byte[] array = new byte[20];

        byte[] time = ByteConverter.intToBytes(timestamp);
        array[0] = (byte) (0x31);
        array[1] = time[0];
        array[2] = time[1];
        array[3] = time[2];
        array[4] = time[3];
        array[5] = (byte) ow;
        array[6] = (byte) th;
        array[7] = (byte) tu;
        array[8] = (byte) tf;
        array[9] = (byte) fr;
        array[10] = (byte) sa;
        writeBleCmd(array);
        return failResult;
    }

    private void scheduleOxygenEnd(String[] param, boolean delay){
        // Cancelling the previous task means only the latest end callback can fire.
        if(oxygenEndTask != null){
            handler.removeCallbacks(oxygenEndTask);
        }
        oxygenEndTask = new Runnable() {
            @Override
            public void run() {
                if (serviceCallback != null) {
                    try {
                        // param[1..4] 为低位在前的十六进制时间
                        int time = Integer.valueOf(param[4] + param[3] + param[2] + param[1], 16)
                                -oxygenBaseTime/1000 + 840;
                        String sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.getDefault()).format(new Date((long)time * 1000));
                        infoSafely(TAG, "onGetOxygenOfflineDataEnd " + sd);
                        serviceCallback.onGetOxygenOfflineDataEnd(time);
                    } catch (Exception e) {
                        warnSafely(TAG, "exception: " + e.getMessage());
                    }
                }
            }
        };
        // With delay false, the task is only stored, and the next call cancels it.
        if (delay) {
            handler.postDelayed(oxygenEndTask, callbackDelay);
        }
    }
}
