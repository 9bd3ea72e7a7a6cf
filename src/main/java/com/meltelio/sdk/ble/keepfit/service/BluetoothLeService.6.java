package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import com.meltelio.sdk.ble.keepfit.service.bean.SampleGattAttributes;
import com.meltelio.sdk.ble.keepfit.service.utils.ByteConverter;
import com.meltelio.sdk.ble.keepfit.service.utils.FtpDownloadTask;
import com.meltelio.sdk.ble.keepfit.service.utils.HexUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 负责所有跟手表外设交互
 */
public class BluetoothLeService extends Service {
	public static final String TAG = "BluetoothLeService";

	private FtpDownloadTask bleHelper;
	private int ftpTimeoutSeconds;
	protected IServiceCallback serviceCallback;
	private BleClientOption clientOption;
	private boolean enableLight;
	private boolean enableNotify;
	private boolean autoReconnect;
	// 手表用户信息
	private int height, weight, stride, unit, gender;
	private int age;
	private List<AlarmInfoItem> alarmList;
	private List<Weather> weatherList;
	private int backlightTime;
	private int cmdIndex, ancsCounter, cmdStatus;
	private boolean disableWristSwitch;
	private boolean enableShortVideo;
	private int wearMode;
	private int lightDegree;

	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothGatt bluetoothGatt = null;
	private final ArrayList<BluetoothGatt> gattList;

	private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	private String deviceAddress;
	private String connectedName;
	// 为 true 时日志同时写入文件
	private boolean connecting = false;
    private boolean autoReconnect2 = true;

	private HashMap<String, BluetoothGattService> gattServices;

	private int resultCode;
	private int failResult;
	private static int bleState;

	private int discoveryCount;

    private Handler ftpTimeoutHandler;
    private final Runnable ftpTimeoutRunnable;

	private static Runnable sharedRunnable;
	private Runnable scheduledRunnable;
	private Runnable followUpRunnable;
	private byte[] pendingCmd;
	private final BluetoothGattCallback gattCallback;
	private boolean cmdListReset;
	private final CopyOnWriteArrayList<byte[]> cmdList;
	private boolean stateFlag;

	private int setAppId(String app) {
		if (!isCommandAllowed("setAppId0"))
			return failResult;

		byte[] cmd = new byte[20];
		cmd[0] = 0x48;
		byte[] chars = app.getBytes();
		// At most 18 bytes are copied into cmd[1..18], so cmd[19] stays 0. getBytes uses the
		// default charset, so a multi-byte character can be cut at the limit.
		for (int i = 0; i < chars.length && i < 18; i++) {
			cmd[1 + i] = chars[i];
		}
		writeBleCmd(cmd);
		return failResult;
	}

	public int setDeviceDialState2(int data) {
		if (!isCommandAllowed("setDeviceDialState0"))
			return failResult;
		// sending a dial command need clear queue first
		clearCommands(true);

		byte[] cmd = new byte[20];
		cmd[0] = 0x35;
		cmd[1] = (byte) data;
		writeBleCmd(cmd);

		return failResult;
	}

	/**
	 * cmdListReset is set on every call. The queue and the pending command are dropped only when
	 * clearQueue is true.
	 */
	private void clearCommands(boolean clearQueue) {
		cmdListReset = true;
		if (clearQueue) {
			infoSafely(TAG, "clear cmd list");
			cmdList.clear();
			pendingCmd = null;
		}
	}

	private int setContactCrc2(String crc) {
		if (!isCommandAllowed("setContactCrc0"))
			return failResult;

		byte[] cmd = new byte[20];
		cmd[0] = 0x46;
		byte[] crcBytes = ByteConverter.hexStringToBytes(crc);
		// Only the first 4 decoded bytes are sent, in cmd[1..4].
		for (int i = 0; i < crcBytes.length && i < 4; i++) {
			cmd[1 + i] = crcBytes[i];
		}
		writeBleCmd(cmd);
		return failResult;
	}

	/**
	 * 
	 * @param enableSamplingTemp
	 *            true 开启，false 关闭
	 */
	private int setTemperatureMode2(boolean enableSamplingTemp) {
		if (!isCommandAllowed("setTemperatureMode2"))
			return failResult;

		byte[] cmd = new byte[20];
		for (int i = 0; i < 20; i++) {
			cmd[i] = 0;
		}
		cmd[0] = 0x37;
		if (enableSamplingTemp) {
			cmd[1] = 0x01;
		} else {
			cmd[1] = 0x00;
		}
		writeBleCmd(cmd);
		return failResult;
	}

	private boolean enableCharacteristicByUuid(String uuid) {
		// Matches case-insensitively and enables notification on the first match only. Returns
		// false when no cached characteristic has this UUID.
		for (ArrayList<BluetoothGattCharacteristic> group : characteristicGroups) {
			for (BluetoothGattCharacteristic gattCharacteristic : group) {
				if (uuid.equalsIgnoreCase(gattCharacteristic.getUuid()
						.toString())) {
					setCharacteristicNotification(gattCharacteristic, true);
					return true;
				}
			}
		}
		return false;
	}

	private int setEqInfo(int type, int color, int eqbandCount, int[] levels) {
		if (!isCommandAllowed("setEqInfo20"))
			return failResult;
		byte[] cmd = new byte[20];
		cmd[0] = 0x53;
		cmd[1] = 0x00;
		cmd[2] = (byte) type;
		cmd[3] = (byte) color;
		cmd[4] = (byte) eqbandCount;
		// Levels are copied only for 10 to 15 bands; otherwise the count byte is still sent with
		// zeroed levels. 15 bands fill cmd[5..19] exactly. levels must hold at least eqbandCount
		// entries.
		if (eqbandCount >= 10 && eqbandCount <= 15) {
			for (int i = 0; i < eqbandCount; i++) {
				int eq = levels[i];
				cmd[5 + i] = (byte) eq;
			}
		}
		writeBleCmd(cmd);
		return failResult;
	}

	/*
	 * 设备震动
	 */
	private int sendVibration(int millis) {
		if (!isCommandAllowed("sendVibrationSignal"))
			return failResult;
		// 第0个字节为 命令的类型 0x04 表示的是震动命令
		// 第1个字节范围为0 ~ 10，超出范围时取 10
		if (millis < 0 || millis > 0x0A) {
			millis = 10;
		}
		byte[] cmd = new byte[20];
		cmd[0] = 0x04;
		cmd[1] = (byte) (millis);
		writeBleCmd(cmd);
		return failResult;
	}

	/**
	 * Synchronized so two connect calls cannot interleave closing and creating GATT objects. While
	 * a connection is active it only re-reports the current state to the callback and returns
	 * false.
	 */
	private synchronized boolean connectAuto(String addr, String devAddress) {
		if (isStateActive()) {
			warnSafely(TAG, "connectAuto ignored when connecting state.");
			try {
				if (serviceCallback != null) {
					serviceCallback.onConnectStateChanged(bleState);
					warnSafely(TAG, "onConnectStateChanged + " + bleState);
				}
			} catch (Exception ex) {
				warnSafely(TAG, "exception: " + ex.getMessage());
			}
			return false;
		}
		infoSafely(TAG, String.format("trying connect to auto [%1$s] ", devAddress));

		if (devAddress == null || devAddress.isEmpty()) {
			return false;
		}

		// Name and address are stored before the adapter checks, so they keep the new values even
		// when the connect fails below.
		this.connectedName = addr;
		this.deviceAddress = devAddress;
		try {
			if ((bluetoothAdapter == null)) {
				notifyBleState(0, false);
				warnSafely(TAG, "BluetoothAdapter not initialized or unspecified address.");
				return false;
			}
			final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(devAddress);
			if (device == null) {
				warnSafely(TAG, "Device not found.  Unable to connect.");
				notifyBleState(0, false);
				return false;
			}
			// Every earlier GATT is closed and dropped before connecting, so at most one
			// connection object is held in gattList.
			for (BluetoothGatt g : gattList) {
				if (g != null) {
					g.close();
				}
			}
			gattList.clear();

			// Don't reuse old bluetoothGatt. Connect to a new device
			bluetoothGatt = device.connectGatt(this, true, gattCallback, 2);

			gattList.add(bluetoothGatt);

			infoSafely(TAG, "Trying to create a new connection auto");

			notifyBleState(1, false);
			return true;
		} catch (Exception ex) {
			errorSafely(TAG, "connectAuto exception: " + ex.getMessage());
			notifyBleState(0, false);
			return false;
		}
	}

	private int setOfflineSpeechRecognition(boolean enable) {
		if (!isCommandAllowed("setOfflineSpeechRecognition0")) {
			return failResult;
		}
		byte[] cmd = new byte[20];
		cmd[0] = 0x78;
		cmd[1] = 0x03;
		cmd[2] = (byte) (enable ? 1 : 0);
		writeCommand(cmd, true);
		return failResult;
	}

	private int setAiChatState2(boolean enable) {
		if (!isCommandAllowed("setAiChatState0")) {
			return failResult;
		}
		byte[] cmd = new byte[20];
		cmd[0] = 0x54;
		cmd[1] = (byte) 0x0f;
		cmd[2] = (byte) (enable ? 1 : 0);
		writeCommand(cmd, true);
		return failResult;
	}

    private void setReconnectEnabled(boolean enabled) {
        this.autoReconnect2 = enabled;
    }

    private int getDeviceBattery() {
        if (!isCommandAllowed("getDeviceBatery"))
            return failResult;

        byte[] cmd = new byte[20];
        cmd[0] = 0x0b;
        writeBleCmd(cmd);
        return failResult;
    }

    /**
     * Swallows logging failures, including file-write errors, so a log call never aborts a BLE
     * command path.
     */
    private void warnSafely(String tag, String msg) {
        try {
            warn(tag, msg);
        } catch (Exception ignore) {}
    }

	private void setSmsRspTotalCrc(int crc, int count) {
		infoSafely(TAG, "setSmsRspTotalCrc start: " + Integer.toHexString(count));
		byte[] cmd = new byte[20];
		cmd[0] = 0x4d;
		cmd[1] = 0x01;
		// Values above 5 are sent as 5. Smaller values, including negatives, are cast unchanged.
		cmd[2] = (byte) ((crc > 5) ? 5 : crc);
		// The count goes out little-endian. 0x1234 becomes "1234", then {0x12, 0x34}, then
		// reversed to {0x34, 0x12} in cmd[3] and cmd[4]. At most 4 bytes are copied, ending at
		// cmd[6].
		byte[] countbuf = ByteConverter.hexStringToBytes(Integer.toHexString(count));
		byte[] reverseBuf = ByteConverter.reverseBytes(countbuf, countbuf.length);
		for (int i = 0; i < reverseBuf.length && i < 4; i++) {
			cmd[3 + i] = reverseBuf[i];
		}

		infoSafely(TAG, "setSmsRspTotalCrc end: " + HexUtils.bytesToHex(cmd));
		writeBleCmd(cmd);
	}

	private void infoSafely(String tag, String msg) {
		try {
			info(tag, msg);
		} catch (Exception ignore) {}
	}

	private int setPhoneMac2(String app) {
		if (!isCommandAllowed("setPhoneMac0"))
			return failResult;

		byte[] cmd = new byte[20];
		cmd[0] = 0x49;
		byte[] chars = app.getBytes();
		// Same layout as setAppId: up to 18 bytes in cmd[1..18], longer input truncated.
		for (int i = 0; i < chars.length && i < 18; i++) {
			cmd[1 + i] = chars[i];
		}
		writeBleCmd(cmd);
		return failResult;
	}

	public void warn(String TAG2, String msg) {
		Log.w(TAG2, msg);
		// Writes to the log file only while connecting is true; Logcat always receives the
		// message.
		if (connecting) {
			HexUtils.writeLog(BluetoothLeService.this, "[warn]" + TAG2 + ":" + msg, BleConstants.LOG_DIR, BleConstants.LOG_FILE_NAME);
		}
	}

	private int setDeviceCodeFull(int deviceId_bit0_3, int test_2_4, int test_5_7, int battery,
			int stepCounterDetection, int stepCounterLeftTime, int stepCounterClearFlag, int stepCounterInitCounterlow,
			int stepCounterInitCounterHigh, int stepCounterCurrentCounterlow, int stepCounterCurrentCounterHigh,
			int stepCounterCurrentStepLow, int stepCounterCurrentStepHigh, int stepCounterCurrentDataLow,
			int stepCounterCurrentDataHigh, int stepCounterCurrentYearLow, int stepCounterCurrentYearHigh,
			int stepCounterCurrentWeek) {

		if (!isCommandAllowed("setDeviceCode0"))
			return failResult;

		// Command byte, sub byte and 18 parameters make the 20-byte packet. Each int is cut to its
		// low 8 bits.
		writeBleCmd(new byte[] { 0x53, 0x00, (byte) deviceId_bit0_3, (byte) test_2_4, (byte) test_5_7,
				(byte) battery, (byte) stepCounterDetection, (byte) stepCounterLeftTime, (byte) stepCounterClearFlag,
				(byte) stepCounterInitCounterlow, (byte) stepCounterInitCounterHigh,
				(byte) stepCounterCurrentCounterlow, (byte) stepCounterCurrentCounterHigh,
				(byte) stepCounterCurrentStepLow, (byte) stepCounterCurrentStepHigh, (byte) stepCounterCurrentDataLow,
				(byte) stepCounterCurrentDataHigh, (byte) stepCounterCurrentYearLow, (byte) stepCounterCurrentYearHigh,
				(byte) stepCounterCurrentWeek });

		return failResult;
	}

	/*
	 * 设置手表模式，模式 1 ~ 4 各对应一组固定字节
	 */
	protected int setDeviceMode2(int mode) {
		if (!isCommandAllowed("setDeviceMode2"))
			return failResult;
		byte[] cmd = new byte[20];
		cmd[0] = 0x0e;
		if (mode == 1) {
			cmd[1] = 0x12;
			cmd[2] = 0x34;
			cmd[3] = 0x56;
			cmd[4] = 0x78;

			cmd[5] = (byte) 0xfe;
			cmd[6] = (byte) 0xdc;
			cmd[7] = (byte) 0xba;
			cmd[8] = (byte) 0x98;

		} else if (mode == 2) {

			cmd[1] = (byte) 0xfe;
			cmd[2] = (byte) 0xdc;
			cmd[3] = (byte) 0xba;
			cmd[4] = (byte) 0x98;

			cmd[5] = (byte) 0x76;
			cmd[6] = (byte) 0x54;
			cmd[7] = (byte) 0x32;
			cmd[8] = (byte) 0x10;
		} else if (mode == 3) {
			cmd[1] = (byte) 0x12;
			cmd[2] = (byte) 0x34;
			cmd[3] = (byte) 0x56;
			cmd[4] = (byte) 0x78;

			cmd[5] = (byte) 0x9a;
			cmd[6] = (byte) 0xbc;
			cmd[7] = (byte) 0xde;
			cmd[8] = (byte) 0xf0;
		} else if (mode == 4) {
			cmd[1] = (byte) 0x12;
			cmd[2] = (byte) 0x34;
			cmd[3] = (byte) 0x12;
			cmd[4] = (byte) 0x34;

			cmd[5] = (byte) 0x12;
			cmd[6] = (byte) 0x34;
			cmd[7] = (byte) 0x12;
			cmd[8] = (byte) 0x34;
		}
		// A mode outside 1 to 4 sends 0x0e followed by zero bytes.
		writeBleCmd(cmd);
		return failResult;

	}

	private int setSmsRspFlag(int crc) {
		// Sent without the isCommandAllowed gate, and always returns 0 whatever the write result.
		byte[] cmd = new byte[20];
		cmd[0] = 0x4d;
		cmd[1] = 0x07;
		cmd[2] = (byte) crc;
		writeBleCmd(cmd);
		return 0;

	}

	public void error(String TAG, String msg) {
		Log.e(TAG, msg);
		if (connecting) {
			HexUtils.writeLog(BluetoothLeService.this, "[error]" + TAG + ":" + msg, BleConstants.LOG_DIR, BleConstants.LOG_FILE_NAME);
		}
	}

	private int setWorshipInfo2(int asrExpire, int asrPlayCount) {
		if (!isCommandAllowed("setWorshipInfo0"))
			return failResult;
		byte[] cmd = new byte[20];
		cmd[0] = 0x78;
		cmd[1] = (byte) 0x07;
		cmd[2] = (byte) asrExpire;
		cmd[3] = (byte) asrPlayCount;
		writeCommand(cmd, true);
		return failResult;
	}

	private int setDeviceCodeShort(int deviceCodeValue, int flag, int offset) {
		if (!isCommandAllowed("setDeviceCode0"))
			return failResult;

		byte[] cmd = new byte[20];
		cmd[0] = 0x4b;
		cmd[1] = (byte) deviceCodeValue;
		cmd[2] = (byte) flag;
		cmd[3] = (byte) offset;

		writeBleCmd(cmd);
		return failResult;
	}

	private int setAiConnectionMethod2(int mtuSize) {
		if (!isCommandAllowed("setAiConnectionMethod0")) {
			return failResult;
		}
		byte[] cmd = new byte[20];
		cmd[0] = 0x54;
		cmd[1] = 0x14;
		cmd[2] = (byte) mtuSize;
		writeCommand(cmd, true);
		return failResult;
	}

	private void startFtpDownloadTask(String gateway, String ipAddress, String ifName, int port, String ssid, int timeout) {
        if (!isCommandAllowed("startFtpDownloadTask0")) {
            return;
        }

        // Runs on the main thread after 5 s. Only one FtpDownloadTask runs at a time: a new one
        // starts only when none exists or the last one has FINISHED.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (bleHelper == null || bleHelper.getStatus() == AsyncTask.Status.FINISHED) {
                    bleHelper = new FtpDownloadTask();
                    bleHelper.setContext(BluetoothLeService.this);
                    // The task receives its arguments as strings, in this order: gateway, port,
                    // ip, interface name, ssid, timeout.
                    bleHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            gateway, String.valueOf(port), ipAddress, ifName, ssid, String.valueOf(timeout));
                    infoSafely(TAG, "FtpDownloadTask start executeOnExecutor.");

                    // A non-null handler means the timeout is already armed, so a second start
                    // does not re-arm or extend it. The no-argument Handler binds to the main
                    // looper because this runs there.
                    if (ftpTimeoutHandler == null) {
                        discoveryCount = 0;
                        ftpTimeoutHandler = new Handler();
                        ftpTimeoutHandler.postDelayed(ftpTimeoutRunnable, ftpTimeoutSeconds * 1000L);
                    }
                } else {
                    infoSafely(TAG, "FtpDownloadTask is already running!");
                }
            } catch (Exception ex) {
                warnSafely(TAG, "startFtpDownloadTask exception: " + ex.getMessage());
            }
        }, 5000L);
    }

	public void info(String TAG, String msg) {
		Log.i(TAG, msg);
		if (connecting) {
			HexUtils.writeLog(BluetoothLeService.this, "[info]" + TAG + ":" + msg, BleConstants.LOG_DIR, BleConstants.LOG_FILE_NAME);
		}
	}

	/**
	 * Return codes: 0 no GATT, 1 service not found, 2 characteristic not found, 3 exception.
	 * Otherwise the current resultCode is returned.
	 */
	private int writeCharacteristic2(final String serviceUUID, final byte[] bytes) {
        try {
            if (bluetoothGatt == null) {
                warnSafely(TAG, "mBluetoothGatt null");
                return 0;
            }
            BluetoothGattService gap_service = gattServices.get(serviceUUID);
            if (gap_service == null) {
                warnSafely(TAG, "gap_service null");
                return 1;
            }
            BluetoothGattCharacteristic dev_name = gap_service.getCharacteristic(UUID.fromString(serviceUUID));
            if (dev_name == null) {
                warnSafely(TAG, "dev_name null");
                return 2;
            }

            dev_name.setValue(bytes);
            boolean ret = bluetoothGatt.writeCharacteristic(dev_name);

            infoSafely(TAG, "writeCharacteristic0" + ret);
        } catch (Exception ex) {
            errorSafely(TAG, "writeCharacteristic0 exception: " + ex.getMessage());
            return 3;
        }
		return resultCode;
	}

	// 设置进入休眠时间
	private int setIdleTime2(boolean enable) {
		if (!isCommandAllowed("setIdleTime")) {
			return failResult;
		}
		byte[] cmd = new byte[20];
		cmd[0] = 0x05;
		cmd[1] = (byte) (enable ? 1 : 0);
		writeBleCmd(cmd);
		return failResult;
	}

	private boolean writeCharacteristicDirect(byte[] bytes) {
        // Auto-reconnect is switched off before the write and stays off whether or not the write
        // succeeds.
        setReconnectEnabled(false);
        try {

            if (bluetoothGatt == null) {
                warnSafely(TAG, "mBluetoothGatt null");
                return false;
            }
            BluetoothGattService gap_service = gattServices.get(SampleGattAttributes.HJT_IBRACELETPLUS_TX);
            if (gap_service == null) {
                return false;
            }
            BluetoothGattCharacteristic dev_name = gap_service
                    .getCharacteristic(UUID.fromString(SampleGattAttributes.HJT_IBRACELETPLUS_TX));
            if (dev_name == null) {
                warnSafely(TAG, "dev_name null");
                return false;
            }

            dev_name.setValue(bytes);
            // true only means the write was queued by the stack, not that the watch received it.
            return bluetoothGatt.writeCharacteristic(dev_name);
        } catch (Exception ex) {
            warnSafely(TAG, "writeCharacteristic exception: " + ex.getMessage());
            return false;
        }
	}

	private void errorSafely(String tag, String msg) {
		try {
			error(tag, msg);
		} catch (Exception ignore) {}
	}

	private boolean writeBleCmd(byte[] bytes) {
        try {
            // Any exception from writeCommand is logged and returned as false, so callers never
            // see it thrown.
            return writeCommand(bytes, false);
        } catch (Exception ex) {
            errorSafely(TAG, "writeBleCmd exception: " + ex.getMessage());
            return false;
        }
	}

    private void connectWithNetworkSuggestion(WifiManager wifiManager, String ssid, String password, int timeoutSeconds) {
        warnSafely(TAG, "ftp connectWithNetworkSuggestion : " + ssid);
        WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build();

        // Removing the same suggestion first means re-adding it for an SSID that was already
        // suggested is not rejected as a duplicate.
        wifiManager.removeNetworkSuggestions(Collections.singletonList(suggestion));
        int suggestionStatus = wifiManager.addNetworkSuggestions(Collections.singletonList(suggestion));
        // Only these three statuses go on to the specifier request; any other status aborts and
        // reports failure. A suggestion the platform refuses for the per-app limit or because the
        // app is disallowed still proceeds.
        if (suggestionStatus != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS && suggestionStatus != WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP && suggestionStatus != WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED) {
            notifyFtpConnectionFailed("Failed to add network suggestion: " + suggestionStatus, ssid, password, timeoutSeconds);
            return;
        }

        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier)
                .build();

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Binding the whole process sends all later sockets, including the FTP task's,
                // over this Wi-Fi network.
                connectivityManager.bindProcessToNetwork(network);
                logFtpConnected(ssid);
            }

            @Override
            public void onUnavailable() {
                notifyFtpConnectionFailed("Network unavailable", ssid, password, timeoutSeconds);
            }
        });
    }

	private int setOption2(BleClientOption clientOptions) {
        // Options are applied only while resultCode is 200; otherwise nothing is stored and the
        // code is returned as is.
        if (resultCode != 200) {
            Log.e(TAG, "called setOption error:" + resultCode);
            return resultCode;
        }

        clientOption = clientOptions;
        infoSafely(TAG, "setOption");

        if (clientOption != null) {

            if (clientOption.getDeviceProfile() != null) {
                enableLight = clientOption.getDeviceProfile().isEnableLight();
                enableNotify = clientOption.getDeviceProfile().isEnableVibrate();
                autoReconnect = clientOption.getDeviceProfile().isEnableQuite();
                cmdIndex = clientOption.getDeviceProfile().getQuiteStartHour();
                backlightTime = clientOption.getDeviceProfile().getQuiteEndHour();
                ancsCounter = clientOption.getDeviceProfile().getQuiteStartMin();
                cmdStatus = clientOption.getDeviceProfile().getQuiteEndMin();
                disableWristSwitch = clientOption.getDeviceProfile().isEnableCalling();
                enableShortVideo = clientOption.getDeviceProfile().isEnableShortVideo();
                wearMode = clientOption.getDeviceProfile().getWearMode();
                lightDegree = clientOption.getDeviceProfile().getLightDegree();
                infoSafely(TAG, "this.enableCalling:" + disableWristSwitch);
                infoSafely(TAG, "this.enableShortVideo:" + enableShortVideo);
                infoSafely(TAG, "this.wearMode:" + wearMode);
                infoSafely(TAG, "this.lightDegree:" + lightDegree);
            }
            if (clientOption.getUserProfile() != null) {
                height = clientOption.getUserProfile().getHeight();
                weight = clientOption.getUserProfile().getWeight();
                stride = clientOption.getUserProfile().getStride();
                unit = clientOption.getUserProfile().getUnit();
                gender = clientOption.getUserProfile().getGender();
                infoSafely(TAG, "this.gender:" + gender);
                age = clientOption.getUserProfile().getAge();
                infoSafely(TAG, "this.age:" + age);
            }
            // A null or empty timer list leaves the previous alarms in place. A null weather list
            // likewise keeps the old one.
            if (clientOption.getItemsTimer() != null && clientOption.getItemsTimer().size() > 0) {
                alarmList = clientOption.getItemsTimer();
            }
            if (clientOption.getWeather() != null) {
                this.weatherList = clientOption.getWeather();
            }

        }

        return resultCode;
	}

	private int setIdleTimeQueued(boolean enable) {
		if (!isCommandAllowed("setIdleTime")) {
			return failResult;
		}
		byte[] cmd = new byte[20];
		cmd[0] = 0x23;
		cmd[1] = (byte) (enable ? 1 : 0);
		writeCommand(cmd, true);
		return failResult;
	}

	/*
	 * 按天获取运动记录
	 */
	private int requestSportDataByDay(int historyDay) {
		if (!isCommandAllowed("getMultipleSportDataByDay"))
			return failResult;
		byte[] cmd = new byte[20];
		cmd[0] = 0x25;
		cmd[1] = (byte) (historyDay);
		writeBleCmd(cmd);
		return failResult;
	}

	// 最后一个字节写入前面各字节之和
	private byte[] addChecksum(byte[] data, int dataLen) {
        int sum = 0;

        for (int i = 0; i < dataLen - 1; i++) {
            sum += data[i];
        }

        data[dataLen - 1] = (byte) sum;
        return data;
	}

}
