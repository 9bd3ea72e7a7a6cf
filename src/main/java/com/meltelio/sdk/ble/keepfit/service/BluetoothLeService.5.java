package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.util.Log;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.service.utils.CrcUtils;
import com.meltelio.sdk.ble.keepfit.service.utils.HexParser;
import com.meltelio.sdk.ble.keepfit.service.utils.PreferenceHelper;
import com.meltelio.sdk.ble.keepfit.service.utils.HexUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class BluetoothLeService extends Service {
    public static final String TAG = "BluetoothLeService";
    private static final long TIMEOUT_MS = 15000L;
    protected IServiceCallback serviceCallback;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private String deviceAddress;
    private String appId;
    private int ancsPacketCount;
    private boolean autoReconnect2 = true;
    private int heartDataIndex;
    private int heartDataLastIndex;
    private int heartDataTarget;

    private boolean enableLight;
    private boolean isDescriptorWriting;

    private int oxygenBaseTime;
    private boolean bleReady = false;
    private static Runnable discoveryRunnable;

    private Runnable serviceDiscoveryRunnable;
    private Runnable pendingRunnable;

    private boolean isOtaRunning;
    private Ota ota;

    private StringBuilder logBuilder;

    /**
     * Parses a space separated hex packet received from the device and forwards it to the callback.
     */
    private void dispatchCommand(String allCmd) {
        if (null == allCmd) {
            return;
        }
        try {
            String[] cmd = allCmd.split(" ");
            String cmdType = "";
            if (cmd.length > 1) {
                cmdType = cmd[0];
            }
            if (!cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "get cmd : " + allCmd);
            }
            if (cmd.length < 20) {
                return;
            }

            if (cmdType.equalsIgnoreCase("01")) {
                setLanguage2();
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceTime(1);
                }

            } else if (cmdType.equalsIgnoreCase("81")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceTime(0);
                }

            } else if (cmdType.equalsIgnoreCase("02")) {
                infoSafely(TAG, "onSetUserInfo: success");
                if (serviceCallback != null) {
                    serviceCallback.onSetUserInfo(1);
                }

            } else if (cmdType.equalsIgnoreCase("82")) {
                infoSafely(TAG, "onSetUserInfo: failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetUserInfo(0);
                }

            } else if (cmdType.equalsIgnoreCase("03")) {
                infoSafely(TAG, "ongetcursportdata: success");
                String timestr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                long dateTime = Integer.parseInt(timestr, 16) - oxygenBaseTime / 1000;
                String stepstr = cmd[8] + cmd[7] + cmd[6] + cmd[5];
                int steps = Integer.parseInt(stepstr, 16);
                String calorystr = cmd[12] + cmd[11] + cmd[10] + cmd[9];
                int calories = Integer.parseInt(calorystr, 16);
                String distancestr = cmd[16] + cmd[15] + cmd[14] + cmd[13];
                int distance = Integer.parseInt(distancestr, 16);
                String sportTimeStr = cmd[19] + cmd[18] + cmd[17];
                int sportTime = Integer.parseInt(sportTimeStr, 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetCurSportData(0, dateTime, steps, calories, distance, sportTime, 0, 0);
                }

            } else if (cmdType.equalsIgnoreCase("13")) {
                infoSafely(TAG, "ongetcursportdata: success");
                String timestr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                int dateTime = Integer.parseInt(timestr, 16) - oxygenBaseTime / 1000;
                String stepstr = cmd[8] + cmd[7] + cmd[6] + cmd[5];
                int steps = Integer.parseInt(stepstr, 16);
                String calorystr = cmd[12] + cmd[11] + cmd[10] + cmd[9];
                int calories = Integer.parseInt(calorystr, 16);
                String distancestr = cmd[16] + cmd[15] + cmd[14] + cmd[13];
                int distance = Integer.parseInt(distancestr, 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetCurSportData(1, dateTime, steps, 0, 0, 0, calories, distance);
                }

            } else if (cmdType.equalsIgnoreCase("83")) {
                infoSafely(TAG, "ongetcursportdata: failed");

            } else if (cmdType.equalsIgnoreCase("04")) {
                infoSafely(TAG, "sendVibrationSignal: success");
                if (serviceCallback != null) {
                    serviceCallback.onSendVibrationSignal(1);
                }

            } else if (cmdType.equalsIgnoreCase("84")) {
                infoSafely(TAG, "sendVibrationSignal: failed");
                if (serviceCallback != null) {
                    serviceCallback.onSendVibrationSignal(0);
                }

            } else if (cmdType.equalsIgnoreCase("06")) {
                infoSafely(TAG, "onGetDeviceAction ");
                String actionstr = cmd[1];
                int action = Integer.parseInt(actionstr, 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceAction(action);
                }

            } else if (cmdType.equalsIgnoreCase("07")) {
                infoSafely(TAG, "setphotomode success");
                if (serviceCallback != null) {
                    serviceCallback.onSetPhontMode(1);
                }

            } else if (cmdType.equalsIgnoreCase("87")) {
                infoSafely(TAG, "setphotomode failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetPhontMode(0);
                }

            } else if (cmdType.equalsIgnoreCase("08")) {
                infoSafely(TAG, "setidletime success");
                if (serviceCallback != null) {
                    serviceCallback.onSetIdleTime(1);
                }

            } else if (cmdType.equalsIgnoreCase("88")) {
                infoSafely(TAG, "setidletime failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetIdleTime(0);
                }

            } else if (cmdType.equalsIgnoreCase("09")) {
                infoSafely(TAG, "setsleeptime success");
                if (serviceCallback != null) {
                    serviceCallback.onSetSleepTime(1);
                }

            } else if (cmdType.equalsIgnoreCase("89")) {
                infoSafely(TAG, "setsleeptime failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetSleepTime(0);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                String powerstr = cmd[1];
                int power = Integer.parseInt(powerstr, 16);
                String statestr = cmd[2];
                int state = Integer.parseInt(statestr, 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceBatery(power, state);
                }
            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "read battery failed");

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "read deviceinfo success");
                String protstr = cmd[2] + cmd[1];
                int protocal = Integer.parseInt(protstr, 16);
                String mac = "";
                mac = cmd[3] + cmd[4] + cmd[5] + cmd[6] + cmd[7] + cmd[8];
                infoSafely(TAG, "mac " + mac);
                String vendorCode;
                vendorCode = cmd[10] + cmd[9];
                String productCode;
                productCode = cmd[12] + cmd[11];
                // 校验码
                String crcStr = cmd[19] + cmd[18] + cmd[17] + cmd[16];
                long crc = CrcUtils.calculate(1247391573L, new long[]{});
                long crcValue = Long.valueOf(crcStr, 16);
                boolean crcSucc = (crc == crcValue);

                infoSafely(TAG, "" + crc + " return crc " + crcValue + " result " + crcSucc);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceInfo(protocal, mac, vendorCode, productCode, crcSucc ? 1 : 0);

                    if (isOtaRunning) {
                        PreferenceHelper.put("PRODUCT_CODE", vendorCode + productCode);
                        infoSafely(TAG, "fetch ota device : " + deviceAddress);
                        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                        ota.setDevice(device);
                        ota.checkOtaInfo(mac, vendorCode + productCode, protocal);
                        isOtaRunning = false;
                        ota.mIndividual = protocal == 100 ? true : false;
                    }
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "read battery failed");

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "set alarm id success");
                if (serviceCallback != null) {
                    serviceCallback.onSetAlarm(1);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "set alarm id failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetAlarm(0);
                }
            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "set alarm name success");

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "set alarm name failed");

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "setdevicemode success");
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceMode(1);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "setdevicemode failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceMode(0);
                }

            } else if (cmdType.equalsIgnoreCase("10")) {
                infoSafely(TAG, "getdayabyday success " + oxygenBaseTime);
                String timeStr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                long timestamp = Integer.parseInt(timeStr, 16) - oxygenBaseTime / 1000;
                Date date = new Date(timestamp * 1000);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sdf.format(date);
                for (int i = 0; i < 15; i++) {
                    if (serviceCallback != null) {
                        serviceCallback.onGetDataByDay(1, timestamp, Integer.parseInt(cmd[5 + i], 16), 0);
                        infoSafely(TAG, "getdayabyday sport " + timestamp + " " + sdf.format(new Date(timestamp * 1000)) + " step " + Integer.parseInt(cmd[5 + i], 16));
                    }
                    timestamp += 60;
                }
                scheduleDayDataCallback(cmd, true);

            } else if (cmdType.equalsIgnoreCase("11")) {
                infoSafely(TAG, "getdayabyday success");
                String timeStr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                long timestamp = Integer.parseInt(timeStr, 16) - oxygenBaseTime / 1000;
                new Date(timestamp * 1000);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                for (int i = 0; i < 15; i++) {
                    if (serviceCallback != null) {
                        serviceCallback.onGetDataByDay(2, timestamp, Integer.parseInt(cmd[5 + i], 16), 0);
                        infoSafely(TAG, "getdayabyday sleep " + sdf.format(new Date(timestamp * 1000)) + " step " + Integer.parseInt(cmd[5 + i], 16));
                    }
                    timestamp += 60;
                }
                scheduleDayDataCallback(cmd, true);

            } else if (cmdType.equalsIgnoreCase("90")) {
                infoSafely(TAG, "getdayabyday failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetDataByDayEnd(1, 0);
                }

            } else if (cmdType.equalsIgnoreCase("14")) {
                String timestr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                long dateTime = Integer.parseInt(timestr, 16) - oxygenBaseTime / 1000;
                String beatstr = cmd[5];
                int beat = Integer.parseInt(beatstr, 16);
                String bloodstr = cmd[6];
                int blood = Integer.parseInt(bloodstr, 16);

                if (serviceCallback != null) {
                    serviceCallback.onGetSenserData(1, dateTime, beat, blood);
                }

            } else if (cmdType.equalsIgnoreCase("94")) {
                infoSafely(TAG, "open hearttest failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetSenserData(0, 0, 0, 0);
                }

            } else if (cmdType.equalsIgnoreCase("15")) {
                infoSafely(TAG, "close hearttest success");
                if (serviceCallback != null) {
                    serviceCallback.onGetSenserData(1, 0, 0, 0);
                }

            } else if (cmdType.equalsIgnoreCase("95")) {
                infoSafely(TAG, "close hearttest failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetSenserData(0, 0, 0, 0);
                }

            } else if (cmdType.equalsIgnoreCase("16")) {
                infoSafely(TAG, "getheartdata detail success");
                if (cmd[1].equalsIgnoreCase("FF")) {
                    if (serviceCallback != null) {
                        serviceCallback.onGetDataByDayEnd(3, 0);
                    }
                } else if (cmd[1].equalsIgnoreCase("")) {
                    heartDataLastIndex = Integer.parseInt(cmd[7] + cmd[6], 16);
                } else if (cmd[1].equalsIgnoreCase("AA")) {
                    heartDataIndex = Integer.parseInt(cmd[2], 16);
                    heartDataTarget = Integer.parseInt(cmd[8] + cmd[7], 16);
                } else if (cmd[1].equalsIgnoreCase("")) {
                    String timeStr = cmd[5] + cmd[4] + cmd[3] + cmd[2];
                    long timestamp = Integer.parseInt(timeStr, 16) - oxygenBaseTime / 1000;
                    int beat1 = Math.round((float) (Integer.parseInt(cmd[8], 16) + Integer.parseInt(cmd[9], 16) + Integer.parseInt(cmd[10], 16) + Integer.parseInt(cmd[11], 16) + Integer.parseInt(cmd[12], 16) + Integer.parseInt(cmd[13], 16)) / 6);
                    if (serviceCallback != null)
                        serviceCallback.onGetDataByDay(3, timestamp, 0, beat1);
                    int beat2 = Math.round((float) (Integer.parseInt(cmd[14], 16) + Integer.parseInt(cmd[15], 16) + Integer.parseInt(cmd[16], 16) + Integer.parseInt(cmd[17], 16) + Integer.parseInt(cmd[18], 16) + Integer.parseInt(cmd[19], 16)) / 6);
                    if (serviceCallback != null)
                        serviceCallback.onGetDataByDay(3, timestamp + 60, 0, beat2);
                    int index = Integer.parseInt(cmd[7] + cmd[6], 16) + 1;
                    if (heartDataIndex == heartDataLastIndex && heartDataTarget == index) {
                        if (serviceCallback != null)
                            serviceCallback.onGetDataByDayEnd(3, timestamp + 60);
                    }
                }

            } else if (cmdType.equalsIgnoreCase("96")) {
                infoSafely(TAG, "getheartdata detail failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetDataByDayEnd(3, 0);
                }

            } else if (cmdType.equalsIgnoreCase("19")) {
                infoSafely(TAG, "autohearttest success");
                if (serviceCallback != null) {
                    serviceCallback.setAutoHeartMode(1);
                }

            } else if (cmdType.equalsIgnoreCase("99")) {
                infoSafely(TAG, "autohearttest failed");
                if (serviceCallback != null) {
                    serviceCallback.setAutoHeartMode(0);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceInfo(1);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceInfo(0);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "onSetHourFormat success");
                if (serviceCallback != null) {
                    serviceCallback.onSetHourFormat(1);
                }

            } else if (cmdType.equalsIgnoreCase("21")) {
                infoSafely(TAG, "setLanguage success");
                if (serviceCallback != null) {
                    serviceCallback.onSetLanguage(1);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "setLanguage failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetLanguage(0);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "onSetHourFormat failed");
                if (serviceCallback != null) {
                    serviceCallback.onSetHourFormat(0);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "onGetDeviceCode success");
                if (serviceCallback != null) {
                    byte[] codeBytes = new byte[18];
                    for (int i = 1; i < cmd.length - 1 && i < 19; i++) {
                        codeBytes[i - 1] = (byte) Integer.parseInt(cmd[i], 16);
                    }
                    serviceCallback.onGetDeviceCode(codeBytes);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "onGetDeviceCode failure");
                if (serviceCallback != null) {
                    byte[] codeBytes = new byte[18];

                    serviceCallback.onGetDeviceCode(codeBytes);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "onSetDeviceCode success");
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceCode(1);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "onSetDeviceCode failure");
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceCode(0);
                }

            } else if (cmdType.equalsIgnoreCase("12")) {
                int packetCounter = Integer.parseInt(cmd[2], 16);
                if (ancsPacketCount == packetCounter) {
                    if (serviceCallback != null) {
                        serviceCallback.onSetNotify(1);
                    }
                }

            } else if (cmdType.equalsIgnoreCase("92")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetNotify(0);
                }

            } else if (cmdType.equalsIgnoreCase("20")) {
                int switchINfo = Integer.parseInt(cmd[1], 16);
                int widgetInfo = Integer.parseInt(cmd[2], 16);
                int phoneCallInfo = Integer.parseInt(cmd[3], 16);
                int spo2Info = Integer.parseInt(cmd[4], 16);
                int tempInfo = Integer.parseInt(cmd[5], 16);
                int alarmInfo = Integer.parseInt(cmd[6], 16);
                int alertInfo = Integer.parseInt(cmd[7], 16);
                int realtimeInfo = Integer.parseInt(cmd[8], 16);
                int handDomDirInfo = Integer.parseInt(cmd[9], 16);
                int ancsInfo = Integer.parseInt(cmd[10], 16);
                int screenDirInfo = Integer.parseInt(cmd[11], 16);
                int pressureSpo2Info = Integer.parseInt(cmd[12], 16);
                if (serviceCallback != null) {
                    boolean[] result = HexUtils.concat(HexUtils.toBits(switchINfo), HexUtils.toBits(widgetInfo), HexUtils.toBits(phoneCallInfo), HexUtils.toBits(spo2Info), HexUtils.toBits(tempInfo), HexUtils.toBits(alarmInfo), HexUtils.toBits(alertInfo), HexUtils.toBits(realtimeInfo), HexUtils.toBits(handDomDirInfo), HexUtils.toBits(ancsInfo), HexUtils.toBits(screenDirInfo), HexUtils.toBits(pressureSpo2Info));
                    serviceCallback.onGetBandFunction(1, result);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) {
                    boolean result[] = new boolean[0];
                    serviceCallback.onGetBandFunction(0, result);
                }

            } else if (cmdType.equalsIgnoreCase("22")) {
                if (serviceCallback != null) serviceCallback.onGetDeviceAction(5);

            } else if (cmdType.equalsIgnoreCase("05")) {
                // anti lost
                if (serviceCallback != null) serviceCallback.onSetAntiLost(1);

            } else if (cmdType.equalsIgnoreCase("85")) {
                // anti lost
                if (serviceCallback != null) serviceCallback.onSetAntiLost(0);

            } else if (cmdType.equalsIgnoreCase("23")) {
                if (serviceCallback != null) serviceCallback.onSetBloodPressureMode(1);

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) serviceCallback.onSetBloodPressureMode(0);

            } else if (cmdType.equalsIgnoreCase("24")) {
                int high = Integer.parseInt(cmd[1], 16);
                int low = Integer.parseInt(cmd[2], 16);
                int safeHigh = Integer.parseInt(cmd[3], 16);
                int safeLow = Integer.parseInt(cmd[4], 16);
                int real = Integer.parseInt(cmd[5], 16);
                if (serviceCallback != null)
                    serviceCallback.onReceiveSensorData(high, low, safeHigh, safeLow, real);

            } else if (cmdType.equalsIgnoreCase("")) {
                int data = Integer.parseInt(cmd[1], 16);
                if (serviceCallback != null) serviceCallback.onSetBloodOxygenMode(data);

            } else if (cmdType.equalsIgnoreCase("")) {
                int real = Integer.parseInt(cmd[1], 16);
                if (serviceCallback != null) serviceCallback.onReceiveSensorOxygenData(real);

            } else if (cmdType.equalsIgnoreCase("25")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetBloodPressureMode(1);

                    int highArray = Integer.parseInt(cmd[17], 16);
                    int lowArray = Integer.parseInt(cmd[18], 16);
                    int oxyArray = Integer.parseInt(cmd[19], 16);

                    String timeStr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                    long timestamp = Integer.parseInt(timeStr, 16) - oxygenBaseTime / 1000;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                    for (int i = 0; i < 6; i++) {
                        Date date = new Date(timestamp * 1000 + 60 * 1000 * i);
                        String time = sdf.format(date);

                        int high = Integer.parseInt(cmd[5 + i * 2], 16);
                        int low = Integer.parseInt(cmd[6 + i * 2], 16);

                        // the upper four bits of each value are packed into the last three bytes
                        int realHigh = high & 0x0f;
                        switch (i) {
                            case 0:
                                realHigh = realHigh | (highArray & 0xf0);
                                break;
                            case 1:
                                realHigh = realHigh | ((highArray & 0x0f) << 4);
                                break;
                            case 2:
                                realHigh = realHigh | (lowArray & 0xf0);
                                break;
                            case 3:
                                realHigh = realHigh | ((lowArray & 0x0f) << 4);
                                break;
                            case 4:
                                realHigh = realHigh | (oxyArray & 0xf0);
                                break;
                            case 5:
                                realHigh = realHigh | ((oxyArray & 0x0f) << 4);
                                break;
                            default:
                                break;
                        }
                        int realLow = (high >> 4) + (low << 4);

                        if (serviceCallback != null)
                            serviceCallback.onGetMultipleSportData(1, time, realHigh, realLow);
                    }
                    scheduleMultiSportCallback(cmd, true);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                String dateStr = cmd[1];
                if (dateStr.equalsIgnoreCase("FF")) {
                    if (serviceCallback != null) serviceCallback.onGetMultipleSportData(0, "", 0, 0);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) serviceCallback.onSetGoalStep(1);

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) serviceCallback.onSetGoalStep(0);

            } else if (cmdType.equalsIgnoreCase("26")) {
                if (serviceCallback != null) serviceCallback.onSetDeviceHeartRateArea(1);

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) serviceCallback.onSetDeviceHeartRateArea(0);

            } else if (cmdType.equalsIgnoreCase("27")) {
                if (serviceCallback != null)
                    serviceCallback.onSensorStateChange(1, 0);

            } else if (cmdType.equalsIgnoreCase("28")) {
                if (serviceCallback != null)
                    serviceCallback.onSensorStateChange(2, 0);

            } else if (cmdType.equalsIgnoreCase("29")) {
                if (serviceCallback != null) {
                    String typestr1 = cmd[1];
                    int dateType = Integer.parseInt(typestr1, 16);
                    String timestr1 = cmd[5] + cmd[4] + cmd[3] + cmd[2];
                    long dateTime = Integer.parseInt(timestr1, 16) - oxygenBaseTime / 1000;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String date = sdf.format(new Date(dateTime * 1000L));
                    String stepstr = cmd[9] + cmd[8] + cmd[7] + cmd[6];
                    int steps = Integer.parseInt(stepstr, 16);
                    String calorystr = cmd[13] + cmd[12] + cmd[11] + cmd[10];
                    int calories = Integer.parseInt(calorystr, 16);
                    serviceCallback.onReadCurrentSportData(dateType, date, steps, calories);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) {
                    int state = Integer.parseInt(cmd[1], 16);
                    serviceCallback.onSetEcgMode(1, state);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) serviceCallback.onSetEcgMode(0, 0);

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) {
                    int state = Integer.parseInt(cmd[1], 16);
                    int[] data = new int[12];
                    for (int i = 0; i < 6; i++) {
                        int first = Integer.parseInt(cmd[2 + i * 3], 16);
                        int second = Integer.parseInt(cmd[3 + i * 3], 16);
                        int third = Integer.parseInt(cmd[4 + i * 3], 16);
                        data[2 * i] = first + ((second & 0x0f) << 8);
                        data[2 * i + 1] = ((second & 0xf0) >> 4) + (third << 4);
                    }
                    serviceCallback.onGetEcgValue(state, data);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) {
                    String timestr1 = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                    long time = Long.parseLong(timestr1, 16) - TimeZone.getDefault().getRawOffset() / 1000;
                    int depth = Integer.parseInt(cmd[5], 16);
                    serviceCallback.onGetEcgHistory(time, depth);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) {
                    int state = Integer.parseInt(cmd[1], 16);
                    int dataType = Integer.parseInt(cmd[2], 16);
                    String timestr1 = cmd[6] + cmd[5] + cmd[4] + cmd[3];
                    long time = Long.parseLong(timestr1, 16) - TimeZone.getDefault().getRawOffset() / 1000;
                    serviceCallback.onGetEcgStartEnd(state, dataType, time);
                }

            } else if (cmdType.equalsIgnoreCase("")) {
                if (serviceCallback != null) {
                    int juno = Integer.parseInt(cmd[1], 16);
                    int[] data = new int[12];
                    for (int i = 0; i < 6; i++) {
                        int first = Integer.parseInt(cmd[2 + i * 3], 16);
                        int second = Integer.parseInt(cmd[3 + i * 3], 16);
                        int third = Integer.parseInt(cmd[4 + i * 3], 16);
                        data[2 * i] = first + ((second & 0x0f) << 8);
                        data[2 * i + 1] = ((second & 0xf0) >> 4) + (third << 4);
                    }
                    serviceCallback.onGetEcgHistoryData(juno, data);
                }

            } else if (cmdType.equalsIgnoreCase("30")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetDeviceName(1);
                }

            } else if (cmdType.equalsIgnoreCase("31")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetReminder(1);
                }
            } else if (cmdType.equalsIgnoreCase("32")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetReminderText(1);
                }
            } else if (cmdType.equalsIgnoreCase("33")) {
                if (serviceCallback != null) {
                    serviceCallback.onSetBPAdjust(1);
                }
            } else if (cmdType.equalsIgnoreCase("")) {
                sendZeroedCommand();
                String appId = (String) PreferenceHelper.get("DEVICE_APP_ID", "");
                setAppId2(appId);
                if (serviceCallback != null) {
                    serviceCallback.onDeviceTestCmd();
                }
            } else if (cmdType.equalsIgnoreCase("37")) {
                int state = Integer.parseInt(cmd[1], 16);
                if (serviceCallback != null) serviceCallback.onSetTemperatureMode(state);
            } else if (cmdType.equalsIgnoreCase("38")) {
                int hour = Integer.parseInt(cmd[2] + cmd[1], 16);
                int second = Integer.parseInt(cmd[4] + cmd[3], 16);
                if (serviceCallback != null) serviceCallback.onGetTemperatureData(hour, second);
            } else if (cmdType.equalsIgnoreCase("39")) {
                infoSafely(TAG, "getdayabyday success " + oxygenBaseTime);
                String timeStr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                long timestamp = Integer.parseInt(timeStr, 16) - oxygenBaseTime / 1000;
                Date date = new Date(timestamp * 1000);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sdf.format(date);
                for (int i = 0; i < 3; i++) {
                    if (serviceCallback != null) {
                        int front = Integer.parseInt(cmd[6 + 4 * i] + cmd[5 + 4 * i], 16);
                        int back = Integer.parseInt(cmd[8 + 4 * i] + cmd[7 + 4 * i], 16);
                        serviceCallback.onGetDataByDay(12, timestamp, front, back);
                        infoSafely(TAG, "onGetTemperatureData temp " + front + ", " + back);
                    }
                    timestamp += 300;
                }
                scheduleDayDataTimeout(cmd, true);
            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "getdayabyday failed");
                if (serviceCallback != null) {
                    serviceCallback.onGetDataByDayEnd(12, 0);
                }
            } else if (cmdType.equalsIgnoreCase("")) {
                int state = Integer.parseInt(cmd[1], 16);
                if (serviceCallback != null) serviceCallback.onTemperatureModeChange(state);
            } else if (cmdType.equalsIgnoreCase("34")) {
                String modelStr = cmd[2] + cmd[1];
                String versionStr = cmd[4] + cmd[3];
                int maxStepTarget = Integer.parseInt(cmd[6] + cmd[5], 16);
                int xyWidth = Integer.parseInt(cmd[8] + cmd[7], 16);
                int dialId = Integer.parseInt(cmd[10] + cmd[9], 16);
                int customWallpaper = Integer.parseInt(cmd[11], 16);
                int customNum = Integer.parseInt(cmd[12], 16);
                int wordIdSupportNum = Integer.parseInt(cmd[14] + cmd[13], 16);
                int pointerIdSupportNum = Integer.parseInt(cmd[16] + cmd[15], 16);
                int lightStrength = Integer.parseInt(cmd[18] + cmd[17], 16);
                int lineColor = Integer.parseInt(cmd[19], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceDial(modelStr, versionStr, maxStepTarget, xyWidth, dialId, customWallpaper, customNum, wordIdSupportNum, pointerIdSupportNum, lightStrength, lineColor);
                }
            } else if (cmdType.equalsIgnoreCase("35")) {
                if (serviceCallback != null) serviceCallback.onSetDeviceDialState();
            } else if (cmdType.equalsIgnoreCase("36")) {
                if (serviceCallback != null) serviceCallback.onSetDeviceWallpaperState();
            } else if (cmdType.equalsIgnoreCase("41")) {
                if (serviceCallback != null) serviceCallback.onEditDeviceDialCustom();
            } else if (cmdType.equalsIgnoreCase("42")) {
                int month = Integer.parseInt(cmd[1], 16);
                int day = Integer.parseInt(cmd[2], 16);
                int colorCount = Integer.parseInt(cmd[3], 16);
                int widget = Integer.parseInt(cmd[4], 16);
                if (serviceCallback != null)
                    serviceCallback.onGetDeviceDialCustom(month, day, colorCount, widget);
            } else if (cmdType.equalsIgnoreCase("44")) {
                if (serviceCallback != null) serviceCallback.onSetFemaleReminder();
            } else if (cmdType.equalsIgnoreCase("45")) {
                if (serviceCallback != null) {
                    int commandType = Integer.parseInt(cmd[1], 16);
                    if (commandType == 0) {
                        int connectionState = Integer.parseInt(cmd[2], 16);
                        int error = Integer.parseInt(cmd[3], 16);
                        StringBuilder address = new StringBuilder();
                        for (int i = 4; i < cmd.length - 1; i++) {
                            if (i <= 9) {
                                address.append(cmd[i]);
                            }
                        }
                        StringBuilder name = new StringBuilder();
                        for (int i = 10; i < cmd.length - 1; i++) {
                            if (i <= 15) {
                                name.append(cmd[i]);
                            }
                        }
                        serviceCallback.onNotifyClassicBtInfo(connectionState, error, address.toString(), name.toString());
                    } else if (commandType == 1) {
                        StringBuilder name = new StringBuilder();
                        for (int i = 2; i < cmd.length - 1; i++) {
                            if (i <= 19) {
                                name.append(Character.toString((char) Integer.parseInt(cmd[i], 16)));
                            }
                        }
                        serviceCallback.onNotifyClassicBtName(name.toString());
                    } else if (commandType == 2) {
                        StringBuilder appId = new StringBuilder();
                        for (int i = 2; i < cmd.length - 1; i++) {
                            if (i <= 19) {
                                appId.append(Character.toString((char) Integer.parseInt(cmd[i], 16)));
                            }
                        }
                        serviceCallback.onNotifyAppId(appId.toString());
                    } else {
                        infoSafely(TAG, "unknown bt cmd : " + cmdType);
                    }
                }
            } else if (cmdType.equalsIgnoreCase("46")) {
                if (serviceCallback != null) {
                    StringBuilder crcStr = new StringBuilder();
                    for (int i = 1; i < cmd.length - 1; i++) {
                        if (i <= 4) {
                            crcStr.append(Character.toString((char) Integer.parseInt(cmd[i], 16)));
                        }
                    }
                    serviceCallback.onNotifyContactCrc(crcStr.toString());
                }
            } else if (cmdType.equalsIgnoreCase("49")) {
                if (serviceCallback != null) serviceCallback.onGetPhoneVolume();
            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "onNotifyBindedInfo success");
                if (serviceCallback != null) {
                    int bindState = Integer.parseInt(cmd[1], 16);
                    int bindType = Integer.parseInt(cmd[2], 16);
                    serviceCallback.onNotifyBindedInfo(bindState, bindType);
                }
            } else if (cmdType.equalsIgnoreCase("")) {
                boolean stateBit0 = (Integer.parseInt(cmd[1], 16) & 1) == 1;
                boolean stateBit1 = (Integer.parseInt(cmd[1], 16) & 2) == 2;
                boolean stateBit2 = (Integer.parseInt(cmd[1], 16) & 4) == 4;
                if (serviceCallback != null) {
                    serviceCallback.onGetDeviceState(stateBit0, stateBit1, stateBit2);
                }
            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "onNotifyECardNeedUpdate success");
                if (serviceCallback != null) {
                    int updateType = Integer.parseInt(cmd[1], 16);
                    infoSafely(TAG, "onNotifyECardNeedUpdate: " + updateType);
                    if (updateType == 3) {
                        byte[] cardBytes = new byte[18];
                        for (int i = 2; i < cmd.length - 1 && i < 19; i++) {
                            cardBytes[i - 2] = (byte) Integer.parseInt(cmd[i], 16);
                        }
                        serviceCallback.onNotifyECardNeedUpdate(cardBytes);
                    }
                }
            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "onNotifySmsRspNeedUpdate success");
                if (serviceCallback != null) {
                    int updateType = Integer.parseInt(cmd[1], 16);
                    infoSafely(TAG, "onNotifySmsRspNeedUpdate: " + updateType);
                    if (updateType == 3) {
                        byte[] smsBytes = new byte[18];
                        for (int i = 2; i < cmd.length - 1 && i < 19; i++) {
                            smsBytes[i - 2] = (byte) Integer.parseInt(cmd[i], 16);
                        }
                        serviceCallback.onNotifySmsRspNeedUpdate(smsBytes);
                    } else if (updateType == 6) {
                        int replyId = Integer.parseInt(cmd[2], 16);
                        int textLength = Integer.parseInt(cmd[3], 16);
                        StringBuilder text = new StringBuilder();
                        for (int i = 4; i < cmd.length - 1 && i <= textLength + 4; i++) {
                            text.append(Character.toString((char) Integer.parseInt(cmd[i], 16)));
                        }
                        serviceCallback.onNotifySmsRspSend(replyId, text.toString());
                    }
                }
            } else if (cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "onGetChatgptAction ");
                int action = Integer.parseInt(cmd[1], 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetChatgptAction(action);
                }
            } else if (cmdType.equalsIgnoreCase("50")) {
                infoSafely(TAG, "onGetFactoryTestData ");
                byte[] testData = new byte[20];
                for (int i = 0; i < cmd.length - 1 && i < 20; i++) {
                    testData[i] = (byte) Integer.parseInt(cmd[i], 16);
                }
                if (serviceCallback != null) {
                    serviceCallback.onGetFactoryTestData(testData);
                }
            } else if (cmdType.equalsIgnoreCase("53")) {
                if (serviceCallback != null) {
                    int type = Integer.parseInt(cmd[1], 16);
                    infoSafely(TAG, "recv eq type: " + type);
                    int version = Integer.parseInt(cmd[2], 16);
                    int size = Integer.parseInt(cmd[3], 16);
                    int length = Integer.parseInt(cmd[4], 16);
                    int[] data = new int[length];
                    for (int i = 5; i < cmd.length - 1; i++) {
                        if (i < 19 && i < 5 + length) {
                            data[i - 5] = (byte) Integer.parseInt(cmd[i], 16);
                        }
                    }

                    if (type == 0) {
                        serviceCallback.onSetEqInfo2(version, size, length, data);
                    } else {
                        serviceCallback.onGetEqInfo2(version, size, length, data);
                    }
                }
            } else if (cmdType.equalsIgnoreCase("51")) {
                String hexStr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                int steps = Integer.parseInt(hexStr, 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetSportSteps(steps);
                }
            } else if (cmdType.equalsIgnoreCase("54")) {
                if (serviceCallback != null) {
                    int subCmd = Integer.parseInt(cmd[1], 16);
                    if (subCmd == 0x04) {
                        int connectState = Integer.parseInt(cmd[2], 16);

                        StringBuilder ipSb = new StringBuilder();
                        for (int i = 3; i < cmd.length - 1; i++) {
                            if (i <= 6) {
                                ipSb.append(cmd[i]);
                            } else {
                                break;
                            }
                        }

                        String deviceIpAddr = ipSb.toString();
                        infoSafely(TAG, "call onGetWifiState connectState: " + connectState + " , deviceIpAddr: " + deviceIpAddr);

                        serviceCallback.onGetWifiState(connectState, deviceIpAddr, "", "123456", 21);
                        if (connectState == 2) {
                            // the address arrives as four hex bytes, turn it into a dotted decimal address
                            String ip = deviceIpAddr.replaceAll("(.{2})", "$1:");
                            String ipaddr = ip.substring(0, ip.length() - 1);
                            infoSafely(TAG, "ipaddr: " + ipaddr);
                            String[] ipAddr2 = ipaddr.split(":");
                            List<String> ipAddr3 = new ArrayList<String>();
                            for (int i = 0; i < ipAddr2.length; i++) {
                                ipAddr3.add(HexUtils.hexToDecimal(ipAddr2[i]));
                            }

                            String ftpIp = String.join(".", ipAddr3);
                            int port = 21;
                            String username = "";
                            String password = "123456";
                            int fileType = 0x03;
                            String savePath = getExternalFilesDir(BleConstants.DOWNLOAD_DIR).getPath() + "/";
                            startFtpDownloadTask(ftpIp, username, password, port, savePath, fileType);
                        }
                    } else if (subCmd == 0x06) {
                        int fileState = Integer.parseInt(cmd[5] + cmd[4] + cmd[3] + cmd[2], 16);
                        infoSafely(TAG, "call onGetDeviceFileState fileCount : " + fileState);
                        serviceCallback.onGetDeviceFileState(fileState);
                    } else if (subCmd == 0x09) {
                        int wifiSsidCount = Integer.parseInt(cmd[2], 16);
                        infoSafely(TAG, "call onGetWifiSsidCount ssidCount : " + wifiSsidCount);
                        serviceCallback.onGetWifiSsidCount(wifiSsidCount);
                    } else if (subCmd == 0x0A) {
                        byte info = (byte) Integer.parseInt(cmd[2], 16);
                        int endFlag = (int) ((info & 0x80) >> 7);
                        int apAmount = (int) ((info & 0x40) >> 6);
                        int apContent = (int) ((info & 0x3f));
                        byte signalStrength = (byte) Integer.parseInt(cmd[3], 16);

                        String resultDataTmp[] = new String[16];
                        for (int i = 4; i < cmd.length; i++) {
                            if (i < 20) {
                                resultDataTmp[i - 4] = cmd[i];
                            } else {
                                break;
                            }
                        }

                        // an SSID may span several packets; the parts are collected until the end flag is set
                        StringBuilder ssid = new StringBuilder();
                        if (logBuilder != null && logBuilder.length() > 0) {
                            ssid = logBuilder;
                            infoSafely(TAG, "onGetWifiSsid old ssid = " + ssid.toString());
                        }
                        for (int i = 0; i < 16; i++) {
                            if (resultDataTmp[i] == null || Objects.equals(resultDataTmp[i], "00")) {
                                break;
                            }

                            ssid.append("%");
                            ssid.append(resultDataTmp[i]);
                        }
                        infoSafely(TAG, "onGetWifiSsid new ssid = " + ssid.toString());
                        if (endFlag != 1) {
                            logBuilder = ssid;
                            infoSafely(TAG, "onGetWifiSsid save ssid = " + ssid.toString());
                        } else {
                            logBuilder = null;
                            infoSafely(TAG, "onGetWifiSsid total ssid: " + ssid.toString());
                            String ssidContent = "";
                            try {
                                ssidContent = URLDecoder.decode(ssid.toString(), "utf-8");
                            } catch (Exception e) {
                                e.getMessage();
                            }
                            infoSafely(TAG, "call onGetWifiSsid endFlag = " + endFlag + " , partId = " + apAmount + " , curId = " + apContent + " , signal = " + signalStrength + " , ssidContent = " + ssidContent);
                            serviceCallback.onGetWifiSsid(endFlag, apAmount, apContent, signalStrength, ssidContent);
                        }
                    } else if (subCmd == 0x12) {
                        int deviceState = Integer.parseInt(cmd[2], 16);
                        infoSafely(TAG, "call onNotifyDeviceStateInfo device State : " + deviceState);
                        serviceCallback.onNotifyDeviceSystemStateInfo(deviceState);
                    } else if (subCmd == 0x13) {
                        int wifiAPState = Integer.parseInt(cmd[2], 16);
                        infoSafely(TAG, "call onNotifyDeviceWifiApState device State : " + wifiAPState);
                        serviceCallback.onNotifyDeviceWifiApState(wifiAPState);
                        if (wifiAPState == 0x01) {
                            String deviceName = (String) PreferenceHelper.get("DEVICE_NAME", "");
                            infoSafely(TAG, "deviceName : " + deviceName + ", mDeviceAddress: " + deviceAddress);
                            String macStr = deviceAddress.replace(":", "");
                            String wifiName = deviceName + "-" + macStr.substring(macStr.length() - 4);
                            infoSafely(TAG, "connectToWifi ssid : " + wifiName);
                            // 设置WIFI名称和密码
                            connectToWifi(wifiName, "12345678", 0x03);
                        }
                    } else if (subCmd == 0x14) {
                        int liveConnectChannel = Integer.parseInt(cmd[2], 16);
                        infoSafely(TAG, "call onNotifyAiConnectionMethod : " + liveConnectChannel);
                        serviceCallback.onNotifyAiConnectionMethod(liveConnectChannel);
                    } else {
                        infoSafely(TAG, "unknown wifi cmd : " + cmdType);
                    }
                }
            } else if (cmdType.equalsIgnoreCase("78")) {
                if (serviceCallback != null) {
                    int subCmd = Integer.parseInt(cmd[1], 16);
                    if (subCmd == 0x03) {
                        int eqIndex = Integer.parseInt(cmd[2], 16);
                        serviceCallback.onGetOfflineSpeechRecognitionMode(eqIndex);

                    } else if (subCmd == 0x07) {
                        int eqMulti = Integer.parseInt(cmd[2], 16);
                        int eqIndex = Integer.parseInt(cmd[3], 16);
                        serviceCallback.onGetWorshipInfo(eqMulti, eqIndex);
                    } else if (subCmd == 0x08) {
                        String hexString = cmd[5] + cmd[4] + cmd[3] + cmd[2];
                        int count2 = Integer.parseInt(hexString, 16);
                        serviceCallback.onGetWorshipTimesData(count2);
                    }else if (subCmd == 0x09) {
                        int eqMulti = Integer.parseInt(cmd[2], 16);
                        serviceCallback.onGetTouchMode(eqMulti);
                    } else {
                        int[] gsData = new int[9];
                        for (int i = 0; i < 9; i++) {
                            gsData[i] = HexParser.toInt(cmd[2 + i * 2 + 1] + cmd[2 + i * 2]);
                        }
                        serviceCallback.onGetGSensorData(subCmd, gsData);
                    }
                }
            } else if (cmdType.equalsIgnoreCase("40")) {
                if (serviceCallback != null) {
                    String timeStr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                    long startTime = Integer.parseInt(timeStr, 16) - oxygenBaseTime / 1000;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    long timestamp = startTime;
                    boolean lastPacket = false;
                    for (int i = 0; i < 15; i++) {
                        Date date = new Date(timestamp * 1000);
                        String time = sdf.format(date);
                        // the packet holding 23:45:00 is the last one of the day
                        if (date.getHours() == 23 && date.getMinutes() == 45 && date.getSeconds() == 0) {
                            lastPacket = true;
                        }
                        int oxygen = Integer.parseInt(cmd[5 + i], 16);
                        if (serviceCallback != null) {
                            infoSafely(TAG, "onGetOxygenOfflineData " + time + " -> " + oxygen);
                            serviceCallback.onGetOxygenOfflineData(timestamp, oxygen);
                        }
                        timestamp += 60;
                    }
                    if (lastPacket) {
                        if (serviceCallback != null) {
                            long endTime = startTime + 840;
                            try {
                                infoSafely(TAG, "onGetOxygenOfflineDataEnd " + sdf.format(new Date(endTime * 1000)));
                                serviceCallback.onGetOxygenOfflineDataEnd(endTime);
                            } catch (Exception e) {
                                warnSafely(TAG, "exception: " + e.getMessage());
                            }
                        }
                    } else {
                        scheduleOxygenEnd(cmd, true);
                    }
                }
            } else {
                Log.i(TAG, "unknown command");
                return;
            }
            clearCommands(false);
        } catch (Exception e) {
            clearCommands(false);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            errorSafely(TAG, "read exception: " + sw.toString());
            pw.close();
            if (isDescriptorWriting) {
                syncHistoryData(false);
                syncHistoryData(true);
            }
        }
    }

}
