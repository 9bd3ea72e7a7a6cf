package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfo;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfoItem;
import com.meltelio.sdk.ble.keepfit.service.bean.SampleGattAttributes;
import com.meltelio.sdk.ble.keepfit.service.utils.ByteConverter;
import com.meltelio.sdk.ble.keepfit.service.utils.CrcUtils;
import com.meltelio.sdk.ble.keepfit.service.utils.HexUtils;
import com.meltelio.sdk.ble.keepfit.service.utils.RetryManager;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class BluetoothLeService extends Service {
	private Handler handler;
	private int callbackDelay;// 延迟回调的时长

	protected String lastDeviceName;
	protected IServiceCallback serviceCallback;// 设备状态回调
	public final static String TAG = "BluetoothLeService";

	private static Runnable discoveryRunnable;

	private static final long TIMEOUT_MS = 15_000L;
	private static int bleState;

	private int cmdIndex;
	private int failResult;
	private String deviceAddress;
	private int okResult;
	private RetryManager connectionManager;
	private String[] bgUuids;
	private int oxygenBaseTime;
	private int heartDataTarget;
	private int heartDataIndex;
	private Runnable heartbeatTask;
	private Runnable dayDataTask;
	private boolean autoReconnect;
	private Runnable oxygenEndTask;
	private HashMap<String, BluetoothGattService> gattServices;
	private boolean ignoreCharacteristics;
	private String[] characteristicUuids;
	private boolean silenceMode;
	private boolean isOtaRunning;
	private Ota ota;



	private int setECardInfoCrc2(ECardInfo card) {
		if (!isCommandAllowed("setECardInfoCrc0"))
			return failResult;
		int crc = 0;

		List<ECardInfoItem> dataList = new ArrayList<>();

		dataList = card.getItemsECard();
		for (int i = 0; i < dataList.size() && i < 10; i++) {
			// Each card CRC chains the name result into the content CRC, so the order name then
			// content matters. The sum of card CRCs wraps on int overflow.
			crc += CrcUtils.calculate(CrcUtils.calculate(-1, dataList.get(i).getName()), dataList.get(i).getContent());
		}
		// 发送所有电子卡的数量和总CRC
		sendECardsTotalCrc(dataList.size(), crc);
		// 分别发送每个电子卡对应的CRC
		setECardItemCrc(dataList);
		return failResult;
	}

	private void setECardItemCrc(List<ECardInfoItem> emails) {
		infoSafely(TAG, "setECardItemCrc size: " + emails.size());
		byte[] email = null;
		int available = 10;
		int packetSize = 4;
		for (int i = 0; i < emails.size() && i < available; i++) {
			int crc = CrcUtils.calculate(CrcUtils.calculate(-1, emails.get(i).getName()),emails.get(i).getContent());
			infoSafely(TAG, "item " + i + " crc: " + Integer.toHexString(crc));
			// 4为一组
			int group = i % packetSize;
			// 创建数组，开始组包，每四次循环发送一次数据
			if (group == 0) {
				email = new byte[20];
				email[0] = 0x4C;
				email[1] = 0x02;
				// Byte 2 is the one-based index of the first item in this packet: 1, 5, 9 for ten
				// cards.
				email[2] = (byte) (i+1);
				email[3] = (byte) 0;
				// 填入空数据，让包保持20位
				for (int j = 4; j < 20; j++) {
					email[j] = (byte) 0;
				}
				infoSafely(TAG, "item " + i + " init value");
			}

			// Integer.toHexString drops leading zeros, so a small CRC yields fewer than four bytes
			// and the rest of its slot stays zero. Reversing puts the low byte first: 0x1A2B3C4D
			// goes out as 4D 3C 2B 1A.
			byte[] bytes = ByteConverter.hexStringToBytes(Integer.toHexString(crc));// 16进制字符串转byte数组
			byte[] bytes1 = ByteConverter.reverseBytes(bytes, bytes.length);// 翻转一下
			// 每次循环加一段CRC 5 6 7 8、 9 10 11 12、 13 14 15 16、 17 18 19 20
			for (int j = 0; j < bytes1.length && j < packetSize; j++) {
				// Slot layout: CRC n of a packet sits at bytes 4 + 4n to 7 + 4n, so four CRCs fill
				// bytes 4 to 19 exactly.
				email[4 + group * packetSize + j] = bytes1[j];
			}
			infoSafely(TAG, "item " + i + " hex: " + HexUtils.bytesToHex(email));
			// 每凑齐一组 4 个数据的包，就发送一次命令
			if (group == packetSize - 1) {
				infoSafely(TAG, "item " + i + " send hex: " + HexUtils.bytesToHex(email));
				writeBleCmd(email);
			} else if (i == emails.size() - 1) {
				infoSafely(TAG, "item " + i + " send hex: " + HexUtils.bytesToHex(email));
				writeBleCmd(email);
			}
		}
	}

	private boolean displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null) return false;
		boolean findRxChar = false;
		boolean findTxChar = false;

		try {
			characteristicGroups = new ArrayList<>();
			infoSafely(TAG, "gattServices size: " + gattServices.size());
			// First pass maps the TX characteristic and any background UUID to its owning service,
			// keyed by characteristic UUID; bgUuids must be set through setUuids first or the loop
			// throws and discovery returns false.
			for (BluetoothGattService gattService : gattServices) {
				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

				infoSafely(TAG, "gattCharacteristics " + gattCharacteristics.size());
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					charas.add(gattCharacteristic);
					String serviceUuid = gattCharacteristic.getUuid().toString();
					if (serviceUuid.equalsIgnoreCase(SampleGattAttributes.HJT_IBRACELETPLUS_TX)) {
						this.gattServices.put(serviceUuid, gattService);
					}
					for (String bgUuid : bgUuids) {
						if (serviceUuid.equalsIgnoreCase(bgUuid)) {
							this.gattServices.put(serviceUuid, gattService);
							infoSafely(TAG, "hmBgs " + serviceUuid);
						}
					}

				}
				characteristicGroups.add(charas);
			}


			// Second pass only confirms that both RX and TX exist; the link counts as ready only
			// with both.
			for (ArrayList<BluetoothGattCharacteristic> gattCharacteristics : characteristicGroups) {
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					String serviceUuid = gattCharacteristic.getUuid().toString();
					infoSafely(TAG, String.format("find characteristic [%1$s]", serviceUuid));

					if (SampleGattAttributes.HJT_IBRACELETPLUS_RX.equalsIgnoreCase(serviceUuid)) {
						findRxChar = true;
					}
					if (SampleGattAttributes.HJT_IBRACELETPLUS_TX.equalsIgnoreCase(serviceUuid)) {
						findTxChar = true;
					}
				}
			}


			// 电量特征不再查找，始终记为 false
			warnSafely(TAG, String.format("displayGattServices: find battery[%1$b], read[%2$b], write[%3$b]", false, findRxChar, findTxChar));

			if (findRxChar && findTxChar) {
				resetReconnectDevice();
				removePendingCallbacks();
				infoSafely(TAG, String.format("changed discovery connectState[%d] ", bleState));
				userDisconnected = false;
				infoSafely(TAG, "enter silence mode " + silenceMode + " mUserDisconnected " + userDisconnected);
				return true;
			} else {
				infoSafely(TAG, "can not found characteristic, will be reconnect 5 seconds later.");
				reconnectFromDisconnect();
			}
		} catch (Exception e) {
			warnSafely(TAG, "exception: " + e.getMessage());
		}
		return false;
	}

	private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<>();

	/**
	 * 用于连接状态的通知
	 *
	 * @param state
	 */
	private void notifyBleState(int state, boolean formEvent) {
		warnSafely(TAG, "onNotifyBleState: " + bleState + " -> " + state);
		// The state is stored before the callback check, so it is kept even with no listener;
		// bleState is static and shared by all instances.
		bleState = state;
		try {
			if (serviceCallback == null)
				return;
			serviceCallback.onConnectStateChanged(state);
		} catch (Exception e) {
			warnSafely(TAG, "exception: " + e.getMessage());
		}
	}

	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothGatt bluetoothGatt = null;
	private boolean connecting = false;


	private final Runnable ftpTimeoutRunnable;
	/** FTP 连接失败时发出广播 */
	private void notifyFtpConnectionFailed(String reason, String ssid, String wifiPsd, int retry) {
		warnSafely(TAG, "ftp onConnectionFailed : " + reason);
		Intent intent = new Intent(BleConstants.ACTION_FTP_CONNECTION_FAILED);
		intent.putExtra("errMessage", reason);
		intent.putExtra("ssid", ssid);
		intent.putExtra("password", wifiPsd);
		intent.putExtra("retryTimes", retry);
		sendBroadcast(intent);
	}

	private final ArgsRunnable bleTask;
	private boolean userDisconnected = false;
	private boolean bleReady = false;

	private int sendAlarmInfo(AlarmInfoItem alarmInfo) {
		if (!isCommandAllowed("setNormalAlarm0")) return failResult;
		alarmInfo.getAlarm_id();

		byte[] email = new byte[20];
		email[0] = (byte) 0x0D;
		email[1] = (byte) alarmInfo.getAlarm_id();
		email[2] = (byte) alarmInfo.getEnableType();
		email[3] = (byte) alarmInfo.getHour();
		email[4] = (byte) alarmInfo.getMinute();
		email[5] = (byte) alarmInfo.getEnableSunday();
		email[6] = (byte) alarmInfo.getEnableMonday();
		email[7] = (byte) alarmInfo.getEnableTuesday();
		email[8] = (byte) alarmInfo.getEnableWednesday();
		email[9] = (byte) alarmInfo.getEnableThursday();
		email[10] = (byte) alarmInfo.getEnableFriday();
		email[11] = (byte) alarmInfo.getEnableSaturday();
		if (alarmInfo.isSingle())
			email[12] = (byte) 0x1;
		else
			email[12] = (byte) 0x0;
		Log.i(TAG, "setNormalAlarm0： " + HexUtils.bytesToHex(email));
		writeBleCmd(email);

		try {
			byte[] rawContent = alarmInfo.getContent().getBytes(StandardCharsets.UTF_8);
			// Content is capped at 54 bytes, three 18-byte pieces; 40 bytes gives 18, 18 and 4.
			// Empty content sends no content packet, only the 0x0D header above.
			int maxLength = rawContent.length <= 54 ? rawContent.length : 54;
			int leftPiece = (maxLength % 18) == 0 ? 0 : 1;
			int nPiece = maxLength / 18 + leftPiece;
			int length = 18;
			Log.i(TAG, "setNormalAlarm0 leftPiece： " + leftPiece);
			Log.i(TAG, "setNormalAlarm0 maxLength： " + maxLength);
			Log.i(TAG, "setNormalAlarm0 length： " + length);
			Log.i(TAG, "setNormalAlarm0 nPiece： " + nPiece);
			for (int i = 0; i < nPiece; i++) {
				int content_end_flag = (i >= (nPiece - 1)) ? 1 : 0;
				int valueLength = rawContent.length;
				length = Math.min(valueLength - (i * 18), 18);

				email = new byte[20];
				email[0] = (byte) 0x1C;
				// Byte 1 packs bit 7 as the last-piece flag, bits 4 and up as the piece index (0
				// to 2) and the alarm id in the low bits; for id 3 on the last of three pieces
				// that is 0x80 | 0x20 | 0x03 = 0xA3.
				email[1] = (byte) (((content_end_flag << 7) | (i << 4) | alarmInfo.getAlarm_id())& 0xFF);
				Log.i(TAG, "setNormalAlarm0 content_end_flag： " + content_end_flag);
				Log.i(TAG, "setNormalAlarm0 content_id： " + i);
				Log.i(TAG, "setNormalAlarm0 alarm id： " + alarmInfo.getAlarm_id());
				System.arraycopy(rawContent, i * 18, email, 2, length);
				Log.i(TAG, "setNormalAlarm0： " + HexUtils.bytesToHex(email));
				writeBleCmd(email);
			}
		} catch (Exception e) {
			warnSafely(TAG, "exception: " + e.getMessage());
		}

		return failResult;
	}



	private int setBpAdjust(int nSysVal, int nDiaVal) {
		if (!isCommandAllowed("setBPAdjust0")) return failResult;
		byte[] email = new byte[20];
		email[0] = 0x33;
		// Only the first two bytes of each converted value are sent.
		byte[] d1 = ByteConverter.intToBytes(nSysVal);
		email[1] = d1[0];
		email[2] = d1[1];
		byte[] d2 = ByteConverter.intToBytes(nDiaVal);
		email[3] = d2[0];
		email[4] = d2[1];
		writeBleCmd(email);

		return failResult;
	}

	private int setHeartRateMode2(boolean enable, int interval, int mode) {
		if (!isCommandAllowed("setHeartRateMode2")) return failResult;
		byte[] email = new byte[20];
		// Opcode 0x14 carries the interval in bytes 1 to 4, 0x15 turns the mode off; byte 5
		// carries mode in both cases.
		if (enable) {
			email[0] = 0x14;
			byte[] d1 = ByteConverter.intToBytes(interval);
			email[1] = d1[0];
			email[2] = d1[1];
			email[3] = d1[2];
			email[4] = d1[3];
		} else {
			email[0] = 0x15;
		}
		email[5] = (byte) mode;
		writeCommand(email, true);

		return failResult;
	}

	/**
	 * 	调取onGetDataByDayEnd的时候，先判断防止频繁调取
	 */
	private void scheduleDayDataCallback(String[] recordedData, boolean firstPack) {

		// Every call cancels the pending callback, but only a first pack posts a new one, so a
		// later pack arriving within the delay cancels the end callback.
		if (dayDataTask != null) {
			handler.removeCallbacks(dayDataTask);
		}

		dayDataTask = new Runnable() {
			@Override
			public void run() {

				try {
					if (serviceCallback == null)
						return;
					int indexOfDay = Integer.parseInt(recordedData[0], 16);
					indexOfDay -= 15;

					String timeStr = recordedData[4] + recordedData[3] + recordedData[2] + recordedData[1];
					// Bytes 1 to 4 form a little-endian timestamp rebuilt as a hex string:
					// "78","56","34","12" reads as 0x12345678. A value above 0x7FFFFFFF makes
					// parseInt throw, which is caught and logged.
					long timeCurr = Integer.parseInt(timeStr, 16) - oxygenBaseTime / 1000;
					serviceCallback.onGetDataByDayEnd(indexOfDay,timeCurr);
				} catch (Exception e) {
					warnSafely(TAG, "exception: " + e.getMessage());
				}

			}
		};

		// 延迟一段时间后再回调
		if (firstPack) {
			handler.postDelayed(dayDataTask, callbackDelay);
		}
	}

	/**
	 * 发送各条短信回复的CRC
	 */
	private void setSmsRspItemCrc(List<SmsRspInfoItem> msgs) {
		infoSafely(TAG, "setSmsRspItemCrc size: " + msgs.size());
		byte[] email = null;
		int available = 5;
		int packetSize = 4;
		// Only five replies are covered, giving one packet of four CRCs and one of a single CRC.
		for (int i = 0; i < msgs.size() && i < available; i++) {
			int crc = CrcUtils.calculate(-1, msgs.get(i).getContent());
			infoSafely(TAG, "item " + i + " crc: " + Integer.toHexString(crc));
			// 4为一组
			int group = i % packetSize;
			// 创建数组，开始组包，每四次循环发送一次数据
			if (group == 0) {
				email = new byte[20];
				email[0] = 0x4D;
				email[1] = 0x02;
				email[2] = (byte) (i+1);
				email[3] = (byte) 0;
				// 填入空数据，让包保持20位
				for (int j = 4; j < 20; j++) {
					email[j] = (byte) 0;
				}
				infoSafely(TAG, "item " + i + " init value");
			}

			byte[] bytes = ByteConverter.hexStringToBytes(Integer.toHexString(crc));// 16进制字符串转byte数组
			byte[] bytes1 = ByteConverter.reverseBytes(bytes, bytes.length);// 翻转一下
			// 每次循环加一段CRC 5 6 7 8、 9 10 11 12、 13 14 15 16、 17 18 19 20
			for (int j = 0; j < bytes1.length && j < packetSize; j++) {
				email[4 + group * packetSize + j] = bytes1[j];
			}
			// 每凑齐一组 4 个数据的包，就发送一次命令
			if (group == packetSize - 1) {
				infoSafely(TAG, "item " + i + " send hex: " + HexUtils.bytesToHex(email));
				writeBleCmd(email);
			} else if (i == msgs.size() - 1) {
				infoSafely(TAG, "item " + i + " send hex: " + HexUtils.bytesToHex(email));
				writeBleCmd(email);
			}
		}
	}

	private void startServiceDiscovery(final BluetoothGatt gatt) {
		// Stops the previous retry manager so two managers never retry discovery on the same link.
		if (connectionManager != null) {
			connectionManager.stop();
		}
		connectionManager = new RetryManager(gatt, new RetryManager.RetryCallback() {
			// 当触发错误回调时
			@Override
			public void onError(String args) {
				warnSafely(TAG, "discovery service failure！");
				notifyStub(args);
			}
			@Override
			public void onReset() {
				infoSafely(TAG, "discovery service success！");
				clearState();
			}

			@Override
			public void onGiveUp() {
				errorSafely(TAG, "discovery service failure all the times！");
				startReconnect();
			}

		});
	}


	/**
	 * 设置特征通知并写入通知描述符
	 */
	private void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		try {
			if (bluetoothAdapter == null || bluetoothGatt == null) {
				errorSafely(TAG, "BluetoothAdapter not initialized");
				return;
			}

			boolean result = bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
			infoSafely(TAG, String.format("setCharacteristicNotification [%s] enable [%s] result [%s]", characteristic.getUuid().toString(), String.valueOf(enabled), String.valueOf(result)));
			// setCharacteristicNotification only enables local delivery; the device starts sending
			// once the client configuration descriptor is written.
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				// Android runs one GATT operation at a time, so this write returns false while
				// another is pending; the result is only logged.
				boolean result1 = bluetoothGatt.writeDescriptor(descriptor);
				infoSafely(TAG, "descriptor result: " + result1);
			}

			infoSafely(TAG, "descriptor " + descriptor);
		} catch (Exception e) {
			errorSafely(TAG, "setCharacteristicNotification exception: " + e.getMessage());
		}

	}

	private int setECardItemContent(ECardInfoItem itemEcard, boolean content) {
		if (!isCommandAllowed("setECardItemContent0")) return failResult;

		// Byte 2 carries the card id modulo 16.
		int emailIndex = (int) (itemEcard.getEcardId() % 16);
		String emailString = itemEcard.getName();
		if (emailString != null && !emailString.isEmpty()) {
			try {
				byte[] eBytes = emailString.getBytes(StandardCharsets.UTF_8);// 名称转byte数组
				// Names go out in 15-byte slices at offset 5; 20 bytes gives 2 packets (15 and 5),
				// and an exact multiple of 15 adds a final packet with no name bytes.
				int ePacketNum = eBytes.length / 15 + 1;
				// At most four packets, 60 bytes, are sent, yet byte 3 carries the uncapped packet
				// count.
				for (int i = 0; i < ePacketNum && i < 4; i++) {// 最多4个包
					byte[] email = new byte[20];
					email[0] = 0x4C;
					email[1] = 0x04;
					email[2] = (byte) emailIndex;
					email[3] = (byte) ePacketNum;// 组成包数
					email[4] = (byte) (i + 1);// 第几个包
					int copyLength = eBytes.length - (15 * i);
					if (copyLength > 15)// 最多每包15个bytes
						copyLength = 15;
					System.arraycopy(eBytes, (i * 15), email, 5, copyLength);
					writeBleCmd(email);
				}
			} catch (Exception e) {
				warnSafely(TAG, "exception: " + e.getMessage());
			}
		} else {
			return failResult;
		}
		return failResult;
	}

	private int sendPhoneCallState2(int musicCmd, int callCmd,int numberHex0,int numberHex1) {
		if (!isCommandAllowed("sendPhoneCallState0")) return failResult;
		byte[] email = new byte[20];
		email[0] = (byte) 0x43; // command
		email[1] = (byte) musicCmd;
		email[2] = (byte) callCmd;
		email[3] = (byte) numberHex0;
		email[4] = (byte) numberHex1;
		writeBleCmd(email);

		return failResult;
	}
	private int sendPhoneVolume2(int ringMin, int ringMax, int ringVol, int ringVolMax) {
		if (!isCommandAllowed("sendPhoneVolume0")) return failResult;
		byte[] email = new byte[20];
		email[0] = (byte) 0x49; // command
		email[1] = (byte) ringMin;
		email[2] = (byte) ringMax;
		email[3] = (byte) ringVol;
		email[4] = (byte) ringVolMax;
		writeBleCmd(email);
		return failResult;
	}

	// 编辑提醒
	private int setReminderText2(int rem_id, String strSummary) {
		if (!isCommandAllowed("setReminderText0")) return failResult;
		byte[] email = new byte[20];
		email[0] = (byte) 0x32; // command
		email[1] = (byte) rem_id;
		// Uses the platform default charset and keeps at most 18 bytes, which can cut a multi-byte
		// character.
		byte[] contentBytes = strSummary.getBytes();
		for (int i = 0; i < contentBytes.length && i < 18; i++) {
			email[i + 2] = contentBytes[i];
		}
		writeBleCmd(email);
		return failResult;
	}

	private int setIdleTime3(boolean enable){
		if (!isCommandAllowed("setIdleTime")) return failResult;
		byte[] email = new byte[20];
		email[0] = (byte) 0x3E; // command
		email[1] = (byte) (enable?1:0);
		writeCommand(email, true);
		return failResult;
	}

	private void scheduleMultiSportCallback(String[] res, boolean firstPack) {

		// Same cancel-then-repost rule as scheduleDayDataCallback: only a first pack schedules the
		// callback.
		if (heartbeatTask != null) {
			handler.removeCallbacks(heartbeatTask);
		}

		heartbeatTask = new Runnable() {
			@Override
			public void run() {
				if (serviceCallback != null) {
					try {
						long mTimCurr = 0;
						String yGetTime = res[4] + res[3] + res[2] + res[1];// 时间戳
						long emsTime = Integer.parseInt(yGetTime, 16)
								- oxygenBaseTime / 1000;
						mTimCurr = emsTime * 1000;
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						String _mHintTime = sdf.format(new Date(mTimCurr));
						int mOxygenVal = Integer.parseInt(res[5], 16); // O2Val
						// Byte 5 holds oxygen in its low nibble and the low nibble of pulse in its
						// high nibble: byte 5 0x3A with byte 6 0x05 gives pulse 0x50 + 3 = 83 and
						// oxygen 10.
						int mPulseVal = (Integer.parseInt(res[6], 16) << 4)// pulse
								+ (mOxygenVal >> 4);
						mOxygenVal = mOxygenVal & 0x0f;
						serviceCallback.onGetMultipleSportData(
								2, _mHintTime, mOxygenVal,
								mPulseVal);
					} catch (Exception e) {
						warnSafely(TAG, "exception: " + e.getMessage());
					}
				}
			}
		};

		// 延迟一段时间后再回调
		if (firstPack) {
			handler.postDelayed(heartbeatTask, callbackDelay);
		}
	}

	private int requestEcgData(int createDate) {
		if (!isCommandAllowed("getEcgData0")) return failResult;
		// getRawOffset excludes daylight saving; UTC+8 adds 28800 seconds before the value is sent
		// little-endian in bytes 1 to 4.
		createDate += TimeZone.getDefault().getRawOffset() / 1000;
		byte[] email = new byte[20];
		int mask = 0x000000FF;
		email[0] = (byte) 0x2C; // command
		email[1] = (byte) (createDate & mask);
		email[2] = (byte) ((createDate & (mask << 8)) >> 8);
		email[3] = (byte) ((createDate & (mask << 16)) >> 16);
		email[4] = (byte) ((createDate & (mask << 24)) >> 24);
		writeBleCmd(email);
		return failResult;
	}



	/**
	 * 给固件发送短信回复的数量和CRC
	 */
	private int setSmsRspInfoCrc2(SmsRspInfo msgs) {
		if (!isCommandAllowed("setSmsRspInfoCrc0")) return failResult;
		int crc = 0;

		List<SmsRspInfoItem> dataList = new ArrayList<>();
		dataList = msgs.getItems();

		for (int i = 0; i < dataList.size() && i < 5; i++) {
			crc += CrcUtils.calculate(-1, dataList.get(i).getContent());
		}
		// 发送所有短信回复的数量和总CRC
		setSmsRspTotalCrc(dataList.size(), crc);
		// 分别发送每条短信回复对应的CRC
		setSmsRspItemCrc(dataList);
		return failResult;
	}


	// OTA 文件升级
	private int startFileOta2(int type, String path) {
		logDebug(TAG, "startFileOta0");
		// getRemoteDevice throws for a malformed address, and bluetoothAdapter must already be
		// set.
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
		// Each call replaces the previous Ota instance.
		ota = new Ota(this);
		ota.startOta(type, path, device);
		return 0;
	}
	private int setUuids(String[] characteristicUuids, String[] bgUuids, boolean ignoreCharacteristics){
		infoSafely(TAG, "setUuid0 " + ignoreCharacteristics);
		this.characteristicUuids = characteristicUuids;
		this.bgUuids = bgUuids;
		this.ignoreCharacteristics = ignoreCharacteristics;
		return okResult;
	}
}
