package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.util.Log;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfo;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfoItem;
import com.meltelio.sdk.ble.keepfit.service.utils.ByteConverter;
import com.meltelio.sdk.ble.keepfit.service.utils.HexUtils;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BluetoothLeService extends Service {
    public static final String TAG = "BluetoothLeService";


    private static final long TIMEOUT_MS = 15000L;

    // Core state
    private Handler handler;
    protected IServiceCallback serviceCallback;
    private BluetoothManager bluetoothManager = null;
    private boolean connecting = false;

    // BLE structures
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<>();
    private int callbackDelay;

    private boolean isBound = false;
    private Runnable dayDataTimeoutTask;
    private Runnable oxygenEndTask;
    private Runnable heartbeatTask;

    // Timing / counters
    private long disconnectTime = 0L;

    public void logDebug(String tag, String msg) {
        Log.d(tag, msg);
        // Log lines are written to the file only while connecting is true.
        if (connecting) {
            HexUtils.writeLogFile(this, "[debug]" + tag + ":" + msg, BleConstants.LOG_PATH, BleConstants.LOG_NAME);
        }
    }

    private int oxygenBaseTime;
    private int heartDataTarget;

    private void clearState() {
    }

    private int queryStub(String a, String b, String c, int d) {
        return 0;
    }

    private int statusStub(int a) {
        return 0;
    }

    private void notifyStub(String a) {
    }

    private int countStub() {
        return 0;
    }

    private int valueStub() {
        return 0;
    }

    /***********************************
     *ACTION FOR DIAL/DEVICE START
     *
     **********************************/

    private int sendDialCustomSetting(int dianc0, int dianc1, int dianc23, int diancColorOrder) {
        final String smpl = "editDeviceDialCustom";
        if (!isCommandAllowed(smpl + 0)) {
            return failResult;
        }
        // Each argument is cast to a byte, so only its low 8 bits are sent.
        byte[] data = new byte[20];
        data[0] = 0x41;
        data[1] = (byte) dianc0;
        data[2] = (byte) dianc1;
        data[3] = (byte) dianc23;
        data[4] = (byte) diancColorOrder;
        boolean result = writeBleCmd(data);
        return failResult;
    }


    /**
     * 设置女性提醒相关信息
     */
    private int sendFemaleReminder(boolean openOrClose, int timeInMinutes, int cycleLen, int preDays, int preType, int periods) {
        final String smpl = "setFemaleReminder";
        if (!isCommandAllowed(smpl + 0)) {
            return failResult;
        }
        byte[] data = new byte[20];
        data[0] = 0x44;
        // Only the first two bytes from intToBytes are sent for the time.
        byte[] timeArr = ByteConverter.intToBytes(timeInMinutes);
        data[1] = timeArr[0];
        data[2] = timeArr[1];
        data[3] = (byte) cycleLen;
        data[4] = (byte) preDays;
        data[5] = (byte) preType;
        data[6] = (byte) periods;
        if (openOrClose == true) {
            data[7] = 0x01;
        } else {
            data[7] = 0x00;
        }
        boolean res = writeBleCmd(data);
        return failResult;
    }

    private int sendContactInfo(ContactInfo contactInfo) {
        final String smpl = "setContactInfo";
        if (!isCommandAllowed(smpl + 0)) {
            return failResult;
        }
        ArrayList<Integer> subItems = new ArrayList<>();
        List<ContactInfoItem> contactInfoItems = contactInfo.getItemsContact();
        for (int i = 0; i < contactInfoItems.size(); i++) {
            warnSafely(TAG, "setContactItem index: " + i);
            ContactInfoItem item = contactInfoItems.get(i);
            int lastOrNot = 0;
            // Only the final item is flagged as last, so the device knows the list is complete. An
            // empty list sends nothing.
            if (i == contactInfoItems.size() - 1) {
                lastOrNot = 1;
            }
            sendContactItem(item, lastOrNot == 1);
        }
        return failResult;
    }

    //设置联系人(手机号)
    private int sendContactItem(ContactInfoItem item, boolean lastOrNot) {
        final String smpl = "setContactItem";
        if (!isCommandAllowed(smpl + 0)) {
            return failResult;
        }
        int contactId = item.getContactId();
        // The id is reduced to one of 16 slots, so ids 3 and 19 share a slot.
        int contactIdx = contactId % 16;     //最大十六个互相传输
        String phone = item.getPhoneNum();
        String name = item.getContactName();
        warnSafely(TAG, "phoneNum: " + phone + " ， contactName: " + name);
        byte[] data = new byte[20];
        data[0] = 0x47;
        int a = (byte) contactIdx;
        // The high nibble holds the contact slot and the low nibble holds the packet number. The
        // phone packet always uses packet number 0.
        data[1] = (byte) (a << 4);     //起始
        byte[] phoneArray = phone.getBytes();
        // Only the first 18 phone bytes fit, in bytes 2 to 19. Longer numbers are dropped
        // silently.
        for (int i = 0; i < phoneArray.length; i++) {
            if (i < 18) {
                data[i + 2] = phoneArray[i];
            }
        }
        boolean res = writeBleCmd(data);
        try {
            byte[] phoneArr = name.getBytes(StandardCharsets.UTF_8);
            // Name packets carry 18 bytes each and are capped at three, so names over 54 bytes are
            // cut. A 40-byte name gives per = 2 and packets of 18, 18 and 4 bytes. A name of
            // exactly 36 bytes also gives per = 2, and its third packet copies 0 bytes.
            int per = phoneArr.length / 18;    //每次传输18个,最多3个包
            for (int i = 0; i <= per; i++) {
                //最终包需要将当前联系人写完(可能分多个包)
                if (i >= 3) {
                    break;
                }
                byte[] dataNames = new byte[20];
                dataNames[0] = 0x47;
                int b = (byte) (i + 1);
                // The packet that ends the name is the one at i == per or the third one. Its low
                // nibble gets bit 4, plus bit 8 (together 12) when this is the last contact in the
                // list. Other packets carry only the sequence number 1 to 3.
                if (i != per && i != 2) {
                    dataNames[1] = (byte) ((a << 4) | b);   //middle
                } else {
                    if (lastOrNot) {
                        dataNames[1] = (byte) ((a << 4) | b | 12);  //所有的数据都传完了
                    } else {
                        dataNames[1] = (byte) ((a << 4) | b | 4);   //last  还有数据没有传完

                    }
                }
                int len = phoneArr.length - i * 18;
                if (len > 18) {
                    len = 18;
                }
                System.arraycopy(phoneArr, i * 18, dataNames, 2, len);
                boolean result = writeBleCmd(dataNames);
            }
        } catch (Exception e) {
            warnSafely(TAG, "exception: " + e.getMessage());
        }
        return failResult;
    }

    //设置名片
    private int sendECardInfo(ECardInfo eCardInfo) {
        final String smpl = "setECardInfoContent";
        if (!isCommandAllowed(smpl + 0)) {
            return failResult;
        }
        new ArrayList<>();
        List<ECardInfoItem> items = eCardInfo.getItemsECard();
        for (int i = 0; i < items.size(); i++) {
            ECardInfoItem item = items.get(i);
            int lastOrNot = 0;
            if (i == items.size() - 1) {
                lastOrNot = 1;
            }
            setECardItemContent(item, lastOrNot == 1);
            sendECardItem(items.get(i), i == items.size() - 1);
        }
        return failResult;
    }

    private int sendECardItem(ECardInfoItem item, boolean lastOrNot) {
        final String smpl = "setECardItemContent";
        if (!isCommandAllowed(smpl + 0)) {
            return failResult;
        }
        int cardId = item.getEcardId();
        // The e-card id is reduced to 16 slots in the same way.
        cardId = cardId % 16;    //单个名片以16个为Id

        String content = item.getContent();
        if (content == null || content.isEmpty()) {
            return failResult;
        }
        try {
            byte[] arr = content.getBytes(StandardCharsets.UTF_8);
            // There are 15 payload bytes per packet, counting at most 330 bytes, plus one. So 30
            // bytes give 3 packets, the third with 0 bytes copied. Content over 330 bytes gets 23
            // packets and sends at most 345 bytes. len never goes negative, because i*15 <=
            // min(length, 330).
            int packCount = (arr.length > 330 ? 330 : arr.length) / 15 + 1;  //总共需要包的个数
            for (int i = 0; i < packCount; i++) {
                byte[] data = new byte[20];
                data[0] = 0x4C;
                data[1] = 0x05;
                data[2] = (byte) cardId;
                data[3] = (byte) packCount;   //多少个包
                data[4] = (byte) (i + 1);             //当前第几个包
                int len = arr.length - i * 15;
                if (len > 15) {
                    len = 15;
                }
                System.arraycopy(arr, i * 15, data, 5, len);
                boolean result = writeBleCmd(data);
            }
        } catch (Exception e) {
            warnSafely(TAG, "exception: " + e.getMessage());
        }
        return failResult;
    }

    //设置sms快捷回复
    private int sendSmsRspInfo(SmsRspInfo smsRspInfo) {
        final String smpl = "setSmsRspInfoContent";
        if (!isCommandAllowed(smpl + 0)) {
            return failResult;
        }
        new ArrayList<>();
        List<SmsRspInfoItem> items = smsRspInfo.getItems();
        for (int i = 0; i < items.size(); i++) {
            SmsRspInfoItem item = items.get(i);
            sendSmsRspItem(item, i == items.size() - 1);
        }
        return failResult;
    }


    private int sendSmsRspItem(SmsRspInfoItem item, boolean lastOrNot) {
        final String smpl = "setSmsRspItem";
        if (!isCommandAllowed(smpl + 0)) {
            return failResult;
        }
        int smsRspId = item.getSmsRspId();
        smsRspId = smsRspId % 16;

        String content = item.getContent();
        if (content == null || content.isEmpty()) {
            return failResult;
        }
        try {
            byte[] arr = content.getBytes(StandardCharsets.UTF_8);
            // This is the same scheme as the e-card packets, capped at 120 bytes. That means at
            // most 9 packets and 135 bytes.
            int packCount = (arr.length > 120 ? 120 : arr.length) / 15 + 1;
            for (int i = 0; i < packCount; i++) {
                byte[] data = new byte[20];
                data[0] = 0x4D;
                data[1] = 0x04;
                data[2] = (byte) smsRspId;
                data[3] = (byte) packCount;   //多少个包
                data[4] = (byte) (i + 1);             //当前第几个包
                int len = arr.length - i * 15;
                if (len > 15) {
                    len = 15;
                }
                System.arraycopy(arr, i * 15, data, 5, len);
                boolean result = writeBleCmd(data);
            }
        } catch (Exception e) {
            warnSafely(TAG, "exception: " + e.getMessage());
        }
        return failResult;
    }

    // Result code returned by the command methods
    private int failResult;
    private Ota ota;
    private int cmdIndex;
    private boolean bleReady;

    private void scheduleDayDataTimeout(String[] partsReq, boolean useLong) {
        // Any earlier pending task is cancelled first, so at most one day-end callback is
        // outstanding. This happens even when useLong is false and nothing new is posted.
        if (dayDataTimeoutTask != null) {
            handler.removeCallbacks(dayDataTimeoutTask);
        }
        dayDataTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (serviceCallback == null) return;
                try {
                    // The parts are joined in reverse order, which reads them as little-endian.
                    // The parts "78","56","34","12" give 0x12345678. A value above 0x7FFFFFFF
                    // makes parseInt throw, which is caught and logged below.
                    String hexPart = partsReq[4] + partsReq[3] + partsReq[2] + partsReq[1];
                    int timestamp = Integer.parseInt(hexPart, 16);
                    // oxygenBaseTime is divided by 1000 with integer division before it is
                    // subtracted.
                    long adjusted = timestamp - (oxygenBaseTime / 1000);
                    serviceCallback.onGetDataByDayEnd(12, adjusted);
                } catch (Exception e) {
                    warnSafely(TAG, "exception: " + e.getMessage());
                }
            }
        };
        // The delay used is callbackDelay, not TIMEOUT_MS.
        if (useLong) {
            handler.postDelayed(dayDataTimeoutTask, callbackDelay);
        }
    }

    public interface ArgsRunnable extends Runnable {
        ArgsRunnable withArgs(String... args);
    }

    private boolean isOtaRunning = false;

    private String buildOtaCommand(String partNum, String binPath, String binIndex, int areaLength, int areaBegin, int startAddr, int skipCallback, int isStart, int isPackEnd, int isEnd, int mode, int disconChecksum, int enterBl, int confirmBl1, int confirmBl2, int confirmType) {
        String indexHex = ota.translateBmpToBin(partNum, binPath, binIndex, areaLength, areaBegin, startAddr, skipCallback, isPackEnd, isEnd, isStart, mode, disconChecksum, enterBl, confirmBl1, confirmBl2, confirmType);
        return indexHex;
    }


    private int sendChatgptContent(int t, String str) {
        final String smpl = "setChatgptContent";
        if (!isCommandAllowed(smpl)) {
            return failResult;
        }
        if (str == null || str.isEmpty()) {
            return failResult;
        }
        try {
            int allSize = t == 1 ? 1600 : 384;
            byte[] arr = str.getBytes(StandardCharsets.UTF_8);
            // 17 payload bytes go at offset 3, with at most 1600 bytes when t == 1 and 384
            // otherwise. At the 1600 cap there are 95 packets, so the index still fits in one
            // byte.
            int packCount = (arr.length <= allSize ? arr.length : allSize) / 17 + 1;  //包个数
            for (int i = 0; i < packCount; i++) {
                byte[] data = new byte[20];
                data[0] = 0x4F;
                data[1] = (byte) t;   //英文还是中文
                data[2] = (byte) (i + 1);             //当前第几个包
                int len = arr.length - i * 17;
                if (len > 17) {
                    len = 17;
                }
                System.arraycopy(arr, i * 17, data, 3, len);
                boolean result = writeBleCmd(data);
                // After the last data packet, a packet with index 0xFF marks the end of the
                // transfer.
                if (i+1 == packCount) {
                    //传输完毕
                    byte[] doneData = new byte[20];
                    doneData[0] = 0x4F;
                    doneData[1] = (byte) t;   //英文还是中文
                    doneData[2] = (byte)255;
                    result = writeBleCmd(doneData);
                    break;
                }
            }
        } catch (Exception e) {
            warnSafely(TAG, "exception: " + e.getMessage());
        }
        return failResult;
    }

    private void sendECardsTotalCrc(int ecardNum, int crcTotal) {
        final String tmp = "setECardsTotalCrc";
        infoSafely(TAG, tmp + " start: " + Integer.toHexString(crcTotal));
        byte[] data = new byte[20];
        data[0] = 0x4C;
        data[1] = 0x01;
        // The card count is capped at 10.
        int cardNum = (ecardNum > 10 ? 10 : ecardNum);   //如果超出最大个数,那么传输最大值
        data[2] = (byte) cardNum;

        // toHexString drops leading zeros, and reversing gives little-endian order. 0x1234 is sent
        // as 34 12 in bytes 3 and 4, and bytes 5 and 6 stay zero. Only 4 bytes are copied.
        String hexStr = Integer.toHexString(crcTotal);
        byte[] tempArr = ByteConverter.hexStringToBytes(hexStr);
        tempArr = ByteConverter.reverseBytes(tempArr, tempArr.length);  //byteBuffer  大小端的问题
        for (int i = 0; i < tempArr.length; i++) {
            if (i < 4) {
                data[i + 3] = tempArr[i];
            }
        }
        infoSafely(TAG, tmp + " end: " + HexUtils.bytesToHex(data));
        writeBleCmd(data);
    }

    private int requestOxygenOfflineDataByDay(int dayOffset) {
        final String smpl = "getOxygenOfflineDataByDay";
        if (!isCommandAllowed(smpl)) {
            return failResult;
        }
        byte[] data = new byte[20];
        data[0] = 0x40;
        // dayOffset is cast to a byte, so only its low 8 bits are sent.
        data[1] = (byte) dayOffset;
        writeBleCmd(data);
        return failResult;
    }
}
