package com.example.blesdk.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.example.blesdk.ble.bean.BleDevice;
import com.example.blesdk.ble.scan.BluetoothLeScannerCompat;
import com.example.blesdk.ble.scan.ScanCallback;
import com.example.blesdk.ble.scan.ScanResult;
import com.example.blesdk.ble.scan.ScanSettings;
import com.example.blesdk.callback.ScanDeviceCallback;
import com.example.blesdk.internal.obfuscated.HexConstants;
import com.example.blesdk.internal.obfuscated.XjLogger;
import com.example.blesdk.internal.obfuscated.StringConcat;
import com.example.blesdk.internal.obfuscated.WeakCallbackHandler;
import com.example.blesdk.rwbaselibrary.HandlerCallback;
import com.example.blesdk.utils.BlueToothUtils;
import com.example.blesdk.utils.ByteConvertUtil;
import com.example.blesdk.utils.ParserUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.stream.Stream;

/**
 * ScanBleService is a BLE scan service that handles Bluetooth Low Energy (BLE) device scanning.
 * It manages scan operations, processes scan results, and dispatches discovered devices to registered callbacks.
 * The service includes a header matching mechanism for filtering scan data based on predefined headers.
 * <p>
 * This class also handles Bluetooth adapter management and parsing of the manufacturer data
 * in the advertisement records.
 */
public class ScanBleService extends ScanCallback implements HandlerCallback {

    private static final String TAG = "ScanBleService";
    private static volatile ScanBleService service;

    /**
     * Scan windows and throttle intervals are in milliseconds.
     */
    private final long SCAN_TIME = 10000;
    private final long RECONNECT_SCAN_TIME = 5000;
    private final int STOP_SCAN = 0;
    private final int START_SCAN = 1;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScannerCompat scanner;
    private long lastScanTime;
    private boolean isScanning;
    private Context context;
    private LinkedList<WeakReference<ScanDeviceCallback>> callbacks = new LinkedList<>();
    private WeakCallbackHandler<ScanBleService> weakHandler = new WeakCallbackHandler<>(this);

    private static final byte[] HEADER_SELTAVIK_RING = new byte[]{(byte) 0xD6, 0x06, 0x02, 0x00};
    private static final byte[] HEADER_BRFIT = new byte[]{(byte) 0xD8, 0x08, 0x03, 0x00};
    private static final byte[] HEADER_YUANFIT = new byte[]{(byte) 0xD6, 0x07, 0x02, 0x00};
    private static final byte[][] HEADERS_SELTAVIK = new byte[][]{HEADER_SELTAVIK_RING};
    private static final byte[][] HEADERS_BRFIT = new byte[][]{HEADER_BRFIT};
    private static final byte[][] HEADERS_YUANFIT = new byte[][]{HEADER_YUANFIT};
    private volatile Integer activeCustomerCodeFilter;

    /**
     * This method handles messages received by the Handler.
     * It processes the message based on its `what` field and triggers the appropriate action.
     *
     * @param msg The message to be processed.
     */

    @Override
    public void onMessage(Message msg) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{TAG, "-------------" + "收到handle" + "-------------"});
        switch (msg.what) {
            case STOP_SCAN:
                stopScan();
                break;
            case START_SCAN:
                // A retry keeps the customer code filter but passes no filterName, so it uses the
                // full SCAN_TIME window.
                startScan(false, null, activeCustomerCodeFilter);
                break;
        }
    }

    /**
     * This method is called when a new scan result is received during a scan operation.
     * It checks for valid scan records and attempts to match the manufacturer data of the record
     * with the accepted brand headers. If a match is found, the device details are parsed and
     * dispatched to the registered callbacks.
     *
     * @param callbackType Type of callback for the scan result.
     * @param result       Result of the scan, including device information and scan record.
     */
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result.getScanRecord() == null || result.getScanRecord().getBytes() == null) {
            return;
        }
        byte[][] acceptedHeaders = getAcceptedBrandHeaders();
        if (acceptedHeaders == null) {
            return;
        }
        byte[] scanRecord = result.getScanRecord().getBytes();
        HexConstants.Descriptor descriptor = extractHeaderBytes(scanRecord, acceptedHeaders);
        if (descriptor == null) {
            return;
        }
        // The volatile field is read once, so both checks below use the same value even if
        // startScan replaces the filter meanwhile.
        Integer requiredCustomerCode = activeCustomerCodeFilter;
        if (requiredCustomerCode != null) {
            if (requiredCustomerCode == 0) {
                // Customer code 0 accepts every protocol-0 record, whatever its code, and
                // protocol-1 records whose code is 0. Records of any other version carry -1 and
                // are rejected.
                if (descriptor.start != 0 && (descriptor.start != 1 || descriptor.step != 0)) {
                    return;
                }
            } else {
                // A non-zero filter needs protocol version 1 and an exact code match. Versions
                // other than 1 decode the code as -1, which never equals a value in 0..0xFE.
                if (descriptor.start != 1 || descriptor.step != requiredCustomerCode) {
                    return;
                }
            }
        }

        // The system device name is used first, then the name in the advertisement. The "Unnamed"
        // placeholder still has to pass isLegalDevice before dispatch.
        String name = result.getDevice().getName();
        if (name == null || name.isEmpty()) {
            name = result.getScanRecord().getDeviceName();
        }
        BleDevice item = new BleDevice();
        item.setBleName(name == null ? "Unnamed" : name);
        item.setBleMac(result.getDevice().getAddress());
        item.setBleRssi(result.getRssi());
        // The raw record is stored as uppercase hex with spaces removed.
        item.setRawDataFlag(ByteConvertUtil.bytesToHexString(scanRecord).replace(" ", "").toUpperCase());
        item.setBleDeviceId(descriptor.label);
        item.setFfProtocolVersion(descriptor.start);
        item.setChipPlatform(descriptor.end);
        item.setCustomerCode(descriptor.step);
        item.setPidType(4);

        onScanDevice(item);
    }

    /**
     * Walks the advertisement structures of a scan record and parses the first manufacturer
     * specific data block (type 0xFF, at least 13 data bytes) that starts with one of the
     * accepted 4-byte headers.
     *
     * @param scanRecord      The raw advertisement bytes.
     * @param acceptedHeaders The accepted brand headers.
     * @return The parsed descriptor, or null if no block matches.
     */
    private static HexConstants.Descriptor extractHeaderBytes(byte[] scanRecord, byte[][] acceptedHeaders) {
        if (scanRecord == null || acceptedHeaders.length == 0) {
            return null;
        }
        int next;
        // Each advertisement structure is a length byte, then a type byte, then length-1 data
        // bytes. For example, 03 FF AA BB has length 3, type 0xFF and two data bytes, and the next
        // structure starts 4 bytes later.
        for (int offset = 0; offset < scanRecord.length; offset = next) {
            int length = scanRecord[offset] & 0xff;
            // A zero length byte ends the meaningful part of the record; the rest is padding.
            if (length == 0) {
                break;
            }
            int typeIndex = offset + 1;
            next = typeIndex + length;
            // A structure whose declared length runs past the array stops parsing, so no index
            // below goes out of bounds.
            if (typeIndex >= scanRecord.length || next > scanRecord.length) {
                break;
            }
            int type = scanRecord[typeIndex] & 0xff;
            int dataLength = length - 1;
            int dataStart = offset + 2;
            // Only manufacturer data (type 0xFF) with at least 13 data bytes is read, so indexes
            // 0..12 used below always exist.
            if (type != 0xFF || dataLength < 13) {
                continue;
            }
            byte[] data = Arrays.copyOfRange(scanRecord, dataStart, dataStart + dataLength);
            if (data.length < 4) {
                continue;
            }
            // Only the first structure that starts with an accepted header is decoded; later ones
            // are ignored.
            for (byte[] header : acceptedHeaders) {
                if (header == null || header.length != 4) {
                    continue;
                }
                boolean matches = true;
                for (int i = 0; i < 4; i++) {
                    if (data[i] != header[i]) {
                        matches = false;
                        break;
                    }
                }
                if (!matches) {
                    continue;
                }
                // Byte 5 is the protocol version. Bytes 4 and 6 are read only for version 1;
                // otherwise both results are -1.
                int protocolVersion = data[5] & 0xff;
                int chipPlatform;
                int customerCode;
                if (protocolVersion == 1) {
                    chipPlatform = data[4] & 0xff;
                    customerCode = data[6] & 0xff;
                } else {
                    chipPlatform = -1;
                    customerCode = -1;
                }
                // bytes 7..12 are converted to hex digits, but the result is not used
                for (int i = 0; i < 6; i++) {
                    byte value = data[7 + i];
                    char high = HexConstants.hexDigits[(value & 0xff) >>> 4];
                    char low = HexConstants.hexDigits[value & 0xf];
                }
                // device id: up to 8 printable ASCII chars from byte 16, ended by 0;
                // any other char makes the id empty
                String deviceId = "";
                // The id needs bytes 16..23, so blocks shorter than 24 bytes give an empty id.
                if (data.length >= 24) {
                    StringBuilder builder = new StringBuilder(8);
                    boolean valid = true;
                    for (int i = 0; i < 8; i++) {
                        int c = data[i + 16] & 0xff;
                        if (c == 0) {
                            break;
                        }
                        if (c < 32 || c > 126) {
                            valid = false;
                            break;
                        }
                        builder.append((char) c);
                    }
                    if (valid) {
                        deviceId = builder.toString();
                    }
                }
                // The Descriptor holds label = device id, start = protocol version, end = chip
                // platform and step = customer code, as onScanResult maps them.
                return new HexConstants.Descriptor(deviceId, protocolVersion, chipPlatform, customerCode);
            }
        }
        return null;
    }

    /**
     * This method is called when a scan operation fails. It logs the error and stops the ongoing scan.
     *
     * @param errorCode The error code indicating the reason for the scan failure.
     */
    @Override
    public void onScanFailed(int errorCode) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{TAG, StringConcat.concat("扫描失败：", errorCode)});
        // A failed start goes through stopScan, which clears isScanning and tells the callbacks
        // the scan finished.
        stopScan();
    }

    /**
     * Returns the set of accepted BLE brand headers for scan matching.
     *
     * @return byte[][] - The array of accepted brand headers.
     */
    private byte[][] getAcceptedBrandHeaders() {
        return HEADERS_SELTAVIK;
    }

    /**
     * Starts the scanning process for Bluetooth devices.
     *
     * @param isListAllDevice    Whether to check the bonded devices for an already connected one first.
     * @param filterName         The device address to look for, if applicable.
     * @param customerCodeFilter The customer code to filter the devices by, if applicable.
     */
    public void startScan(boolean isListAllDevice, String filterName, Integer customerCodeFilter) {
        // Only null or a value in 0x00..0xFE is accepted. The decoded code is one unsigned byte,
        // so 0xFF can never be requested.
        if (customerCodeFilter != null && (customerCodeFilter < 0 || customerCodeFilter > 0xFE)) {
            throw new IllegalArgumentException("customerCode must be null or in range 0x00..0xFE");
        }
        // The filter is stored before the Bluetooth checks, so a delayed START_SCAN retry reuses
        // it even when this call starts nothing.
        activeCustomerCodeFilter = customerCodeFilter;
        if (!isBluetoothOpen()) {
            XjLogger.write(XjLogger.defaultTag, new Object[]{TAG, "蓝牙未打开，不可用 "});
            return;
        }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            XjLogger.write(XjLogger.defaultTag, new Object[]{TAG, "蓝牙异常，不可用 "});
            return;
        }
        // If this branch finds a bonded LE device already connected over GATT whose address
        // matches filterName, or any such device when filterName is empty, the method returns
        // without scanning.
        if (isListAllDevice) {
            boolean hasConnectPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            Set<BluetoothDevice> bondedDevices = hasConnectPermission ? bluetoothAdapter.getBondedDevices() : null;
            if (bondedDevices != null && !bondedDevices.isEmpty()) {
                Stream<BluetoothDevice> stream = bondedDevices.stream();
                Iterator<BluetoothDevice> iterator = stream.iterator();
                XjLogger.write(XjLogger.defaultTag, new Object[]{TAG, "已绑定设备"});
                while (iterator.hasNext()) {
                    BluetoothDevice pairedDevice = iterator.next();
                    if (BlueToothUtils.INSTANCE.isLegalDevice(pairedDevice.getName()) && pairedDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                        int profileConnectionState = manager.getConnectionState(pairedDevice, BluetoothProfile.GATT);
                        StringBuilder str = new StringBuilder();
                        str.append("设备：").append(pairedDevice.getAddress());
                        str.append(" 名字：").append(pairedDevice.getName());
                        str.append("是否绑定：").append(pairedDevice.getBondState() == BluetoothDevice.BOND_BONDED);
                        str.append(" 类型 = ").append(pairedDevice.getType());
                        str.append(" 连接状态 = ").append(profileConnectionState);
                        XjLogger.write(XjLogger.defaultTag, new Object[]{TAG
                                , str.toString()});
                        if (profileConnectionState == BluetoothProfile.STATE_CONNECTED && (ParserUtils.isEmpty(filterName) || filterName.equals(pairedDevice.getAddress()))) {
                            BleDevice item = new BleDevice();
                            item.setBleMac(pairedDevice.getAddress());
                            item.setBleName(pairedDevice.getName());
                            onScanDevice(item);
                            onScanFinish();
                            return;
                        }
                    }
                }
            }
        }

        long scanTime = SCAN_TIME;
        // A non-empty filterName shortens both the scan window and the throttle interval to
        // RECONNECT_SCAN_TIME.
        if (filterName != null && !filterName.isEmpty()) {
            scanTime = RECONNECT_SCAN_TIME;
        }
        XjLogger.write(XjLogger.defaultTag, new Object[]{TAG, "是否正在扫描：" + isScanning + " 上次扫面时间差：" + (System.currentTimeMillis() - lastScanTime)});
        // A new scan starts only when none is running and at least scanTime ms have passed since
        // the last start. For example, with SCAN_TIME 10000 and a start 4000 ms ago, START_SCAN is
        // posted for 6000 ms later instead.
        if (!isScanning && (System.currentTimeMillis() - lastScanTime) >= scanTime) {
            isScanning = true;
            lastScanTime = System.currentTimeMillis();
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(2).setMatchMode(1).setNumOfMatches(3).build();
            try {

                XjLogger.write(XjLogger.defaultTag, new Object[]{TAG, "开始扫描设备"});
                scanner.startScan(null, scanSettings, this);
                weakHandler.removeMessages(STOP_SCAN);
                // The scan is bounded by a single STOP_SCAN posted scanTime ms after it starts;
                // earlier pending stops are removed first.
                weakHandler.sendEmptyMessageDelayed(STOP_SCAN, scanTime);
            } catch (Exception exception) {
                XjLogger.write(XjLogger.defaultTag, new Object[]{TAG, "开始扫描异常 " + exception.getMessage()});
                // Resetting the start time lets the next call try again at once instead of waiting
                // out the throttle.
                isScanning = false;
                lastScanTime = 0;
                onScanFinish();
            }

        } else if (!isScanning) {
            // While a scan is running the call does nothing. Otherwise any pending retry is
            // replaced, so repeated calls collapse into one delayed start.
            weakHandler.removeMessages(START_SCAN);
            weakHandler.sendEmptyMessageDelayed(START_SCAN, scanTime - (System.currentTimeMillis() - lastScanTime));
        }

    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        weakHandler.removeMessages(STOP_SCAN);
        weakHandler.removeMessages(START_SCAN);
        // Zeroing the start time lets the next startScan begin immediately, and any pending start
        // or stop is dropped.
        lastScanTime = 0;
        // onScanFinish fires only if a scan was actually running, so callbacks are not notified
        // twice.
        if (isScanning) {
            XjLogger.write(XjLogger.defaultTag, new Object[]{TAG, "停止蓝牙扫描"});
            isScanning = false;
            try {
                scanner.stopScan(this);
            } catch (Exception e) {
                XjLogger.write(XjLogger.defaultTag, new Object[]{TAG, "扫描停止错误 " + e.getMessage()});
            }
            onScanFinish();
        }
    }

    /**
     * The scanner is obtained here, but the adapter stays null until initBle supplies a context.
     */
    private ScanBleService() {
        scanner = BluetoothLeScannerCompat.getScanner();
    }


    private void onScanFinish() {
        XjLogger.write(XjLogger.defaultTag, new Object[]{TAG, "onScanFinish size " + callbacks.size()});
        // Callbacks are held weakly; cleared references are skipped.
        for (WeakReference<ScanDeviceCallback> callback : new LinkedList<>(callbacks)) {
            ScanDeviceCallback scanCallback = callback.get();
            if (scanCallback != null) {
                scanCallback.onScanFinish();
            }
        }
    }

    private WeakReference<ScanDeviceCallback> getCallback(ScanDeviceCallback callback) {
        for (WeakReference<ScanDeviceCallback> reference : callbacks) {
            if (reference.get() != null && reference.get() == callback) {
                return reference;
            }
        }
        return null;
    }

    static public ScanBleService getService() {
        // The instance is created lazily on first access.
        if (service == null) {
            synchronized (ScanBleService.class) {
                if (service == null) {
                    service = new ScanBleService();
                }
            }
        }
        return service;
    }

    /**
     * Registration is matched by identity (==), not equals, so each callback object is registered
     * at most once.
     */
    private boolean isHasRegister(ScanDeviceCallback callback) {
        for (WeakReference<ScanDeviceCallback> reference : callbacks) {
            if (reference.get() != null && reference.get() == callback) {
                return true;
            }
        }
        return false;
    }

    private void onScanDevice(BleDevice device) {
        // Only devices with a non-empty name accepted by isLegalDevice reach the callbacks.
        if (device != null && device.getBleName() != null && !device.getBleName().isEmpty() && BlueToothUtils.INSTANCE.isLegalDevice(device.getBleName())) {
            for (WeakReference<ScanDeviceCallback> callback : new LinkedList<>(callbacks)) {
                ScanDeviceCallback scanCallback = callback.get();
                if (scanCallback != null) {
                    scanCallback.onScanDevice(device);
                }
            }
        }
    }

    private void reset() {
        if (context != null) {
            // Without a context from initBle the adapter stays null, so isBluetoothOpen returns
            // false and startScan logs and returns.
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }

    }


    /**
     * Initializes BLE functionality by setting up the Bluetooth adapter and manager.
     * This function retrieves the BluetoothManager and BluetoothAdapter from the system service.
     *
     * @param context The context used to retrieve system services for BLE.
     *
     *                This method must be called before any BLE operations such as scanning are performed.
     */

    public void initBle(Context context) {
        this.context = context;
        // Calling initBle again re-reads the manager and adapter from the new context.
        reset();
    }

    /**
     * Checks if Bluetooth is enabled on the device.
     *
     * @return true If Bluetooth is enabled, false otherwise.
     */
    public boolean isBluetoothOpen() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }


    /**
     * Registers a ScanDeviceCallback to the list of callbacks if it is not already registered.
     *
     * @param callback The ScanDeviceCallback to be registered.
     *
     *                 The callback is wrapped in a WeakReference to prevent memory leaks.
     *                 The callback will only be added if it has not already been registered.
     */

    public void registerScanBleCallback(ScanDeviceCallback callback) {
        if (isHasRegister(callback)) {
            return;
        }
        // Duplicate registrations of the same object are ignored.
        callbacks.add(new WeakReference<>(callback));
    }

    /**
     * Starts scanning for BLE devices without a customer code filter.
     *
     * @param isListAllDevice If true, the bonded devices are checked for an already connected one first.
     * @param filterName      The device address to look for. If null or empty, any device is accepted.
     *
     *                        Bluetooth must be enabled on the device before calling this method.
     *                        If Bluetooth is not enabled, a log message will indicate that the Bluetooth is disabled.
     */

    public void startScan(boolean isListAllDevice, String filterName) {
        startScan(isListAllDevice, filterName, null);
    }

    /**
     * Unregisters a ScanDeviceCallback from the list of callbacks if it is registered.
     *
     * @param callback The ScanDeviceCallback to be unregistered.
     */

    public void unRegisterScanBleCallback(ScanDeviceCallback callback) {
        if (isHasRegister(callback)) {

            WeakReference<ScanDeviceCallback> absCallback = getCallback(callback);
            if (absCallback != null) {
                if (absCallback.get() != null) {
                    // The reference is cleared before removal, so an iteration already holding it
                    // sees null and skips it.
                    absCallback.clear();
                }
                callbacks.remove(absCallback);
            }
        }
    }
}
