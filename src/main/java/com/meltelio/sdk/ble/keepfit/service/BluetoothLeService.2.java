package com.meltelio.sdk.ble.keepfit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfo;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfo;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import com.meltelio.sdk.ble.keepfit.service.bean.AncsItem;
import com.meltelio.sdk.ble.keepfit.service.bean.SampleGattAttributes;
import com.meltelio.sdk.ble.keepfit.service.ota.OtaActions;
import com.meltelio.sdk.ble.keepfit.service.utils.AssetConfigReader;
import com.meltelio.sdk.ble.keepfit.service.utils.ByteConverter;
import com.meltelio.sdk.ble.keepfit.service.utils.FtpDownloadTask;
import com.meltelio.sdk.ble.keepfit.service.utils.HexUtils;
import com.meltelio.sdk.ble.keepfit.service.utils.HttpHelper;
import com.meltelio.sdk.ble.keepfit.service.utils.PreferenceHelper;
import com.meltelio.sdk.ble.keepfit.service.utils.RetryManager;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothLeService
extends Service {
    public static final String TAG = "BluetoothLeService";
    private static final long TIMEOUT_MS = 15000L;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt bluetoothGatt = null;
    private String connectedName;
    private boolean connecting = false;
    private boolean autoReconnect2 = true;
    private String deviceName;
    private Thread writeThread = null;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private Thread heartbeatThread = null;
    private long lastEventTime = 0;
    public boolean isConnected = false;
    private boolean isBound = false;
    private long disconnectTime = 0;
    private boolean userDisconnected = false;
    private static int bleState;
    private boolean bleReady = false;
    private RetryManager connectionManager;
    protected IServiceCallback serviceCallback;
    private FtpDownloadTask bleHelper;
    private final int connectTimeout = 1;
    private Handler mainHandler = null;
    protected String lastDeviceName;
    private int authFlag = 0;
    private String appId;
    private String appSecret;
    private static int gattStatus;
    private byte[] lastCommandBytes;
    private int pendingCount;
    private int recordIndex;
    private int recordCount;
    private int recordTotal;
    private BleClientOption clientOption;
    private long lastActivityTime;
    private int timeOffset;
    private Runnable pendingTask;
    private Runnable delayedTask;
    private int bondState = 60;
    private Handler ftpTimeoutHandler = null;
    private final Runnable ftpTimeoutRunnable = new Runnable() {
       @Override
       public void run() {
          BluetoothLeService.this.warnSafely(TAG, "Ftp download task timeout");
          Intent intent = new Intent(BleConstants.ACTION_NOTIFY_FTP_DOWNLOAD_ERROR);
          intent.putExtra("errMessage", "task timeout");
          intent.putExtra("retryTimes", 0);
          BluetoothLeService.this.sendBroadcast(intent);

       }
    };
    public BluetoothLeService() {
    }
    private Thread cmdThread = null;
    private Handler handler = new Handler();
    private final IRemoteService.Stub binder = new IRemoteService.Stub() {

       @Override
       public void closeConnection() {
          BluetoothLeService.this.infoSafely(TAG, "closeConnection");
          BluetoothLeService.this.connectedName = null;
          BluetoothLeService.this.deviceAddress = null;
          PreferenceHelper.put("DEVICE_ADDRESS", "");
          BluetoothLeService.this.userDisconnected = true;
          BluetoothLeService.this.closeGatt();
       }
       @Override
       public int connectBt(String str, String str2) throws RemoteException {
          BluetoothLeService.this.infoSafely(TAG, "connectBt " + str2);
          BluetoothLeService.this.userDisconnected = false;
          BluetoothLeService.this.gattState = -1;

          if (BluetoothLeService.this.authCode != 200) {
             Log.e(TAG, "called connect error:" + BluetoothLeService.this.authCode);
             return BluetoothLeService.this.authCode;
          }

          BluetoothLeService.this.connectedName = str;
          BluetoothLeService.this.deviceAddress = str2;
          PreferenceHelper.put("DEVICE_NAME", BluetoothLeService.this.connectedName);
          PreferenceHelper.put("DEVICE_ADDRESS", BluetoothLeService.this.deviceAddress);

          BluetoothLeService.this.bleReady = true;
          BluetoothLeService.this.reconnectDevice(false);
          return BluetoothLeService.this.authCode;
       }
       @Override
       public int connectFtp(String str, String str2, String str3, int i) {
          return BluetoothLeService.this.queryStub(str, str2, str3, i);
       }
       @Override
       public void disconnectBt(boolean z) {
          BluetoothLeService.this.infoSafely(TAG, "disconnectBt " + z);
          if (z) {
             BluetoothLeService.this.connectedName = null;
             BluetoothLeService.this.deviceAddress = null;
             PreferenceHelper.put("DEVICE_ADDRESS", "");
          }
          BluetoothLeService.this.userDisconnected = z;
          BluetoothLeService.this.disconnect();
       }
       @Override
       public int editDeviceDialCustom(int i, int i2, int i3, int i4) {
          return BluetoothLeService.this.sendDialCustomSetting(i, i2, i3, i4);
       }
       @Override
       public int getBandFunction() {
          return BluetoothLeService.this.getBandFunction2();
       }
       @Override
       public String getConnectedDevice() {
          return BluetoothLeService.this.deviceAddress;
       }
       @Override
       public int getCurSportData() {
          return BluetoothLeService.this.getCurSportData2();
       }
       @Override
       public int getDataByDay(int i, int i2) {
          return BluetoothLeService.this.getDataByDay2(i, i2);
       }
       @Override
       public int getDeviceBatery() {
          return BluetoothLeService.this.getDeviceBattery();
       }
       @Override
       public int getDeviceCode() {
          return BluetoothLeService.this.getDeviceCode2();
       }
       @Override
       public int getDeviceDial() {
          return BluetoothLeService.this.getDeviceDial2();
       }
       @Override
       public int getDeviceDialCustom() {
          return BluetoothLeService.this.getDeviceDialCustom2();
       }
       @Override
       public int getDeviceFileState() {
          return BluetoothLeService.this.countStub();
       }
       @Override
       public int getDeviceInfo() {
          return BluetoothLeService.this.getDeviceInfo2();
       }
       @Override
       public int getDeviceRssi() {
          return BluetoothLeService.this.getDeviceRssi2();
       }
       @Override
       public int getDeviceSystemStateInfo() {
          return BluetoothLeService.this.getDeviceSystemStateInfo2();
       }
       @Override
       public int getDialServerInfo(String str) {
          return BluetoothLeService.this.getDialServerInfo2(str);
       }
       @Override
       public int getEcgHistory(int i) {
          return BluetoothLeService.this.requestEcgData(i);
       }
       @Override
       public int getEqInfo() {
          return BluetoothLeService.this.getEqInfo2();
       }
       @Override
       public int getMediaFileState() {
          return BluetoothLeService.this.getMediaFileState2();
       }
       @Override
       public int getMultipleSportData(int i) {
          return BluetoothLeService.this.requestSportDataByDay(i);
       }
       @Override
       public int getOtaInfo(boolean z) {
          return BluetoothLeService.this.getOtaInfo2(z);
       }
       @Override
       public int getOxygenOfflineData(int i) {
          return BluetoothLeService.this.requestOxygenOfflineDataByDay(i);
       }
       @Override
       public int getWifiState() {
          return BluetoothLeService.this.valueStub();
       }
       @Override
       public int isAuthrize() {
          return BluetoothLeService.this.authCode;
       }
       @Override
       public boolean isConnectBt() {
          return BluetoothLeService.this.shouldKillProcess();
       }
       @Override
       public int notifyDownloadFtpFileCompleted() {
          return BluetoothLeService.this.notifyDownloadFtpFileCompleted2();
       }
       @Override
       public int openSDKLog(boolean z, String str, String str2) {
          BluetoothLeService.this.connecting = z;
          if (str != null && !str.isEmpty()) {
             BleConstants.sdkLogPath = str;
          }
          if (str2 != null && !str2.isEmpty()) {
             BleConstants.sdkLogFileName = str2;
          }
          return 1;
       }
       @Override
       public int openWifiApMode() {
          return BluetoothLeService.this.openWifiApMode2();
       }
       @Override
       public void registerCallback(IServiceCallback iServiceCallback) throws RemoteException {
          String sdkTag = TAG;
          warnSafely(sdkTag, "registerCallback " + "2.9.32");
          serviceCallback = iServiceCallback;

          long sdkTime = (long) PreferenceHelper.get("SDK_TIME", 0L);
          int sdkExpire = (int) PreferenceHelper.get("SDK_EXPIRE", 24);

          // a successful validation stays valid for the cached number of hours
          if ((System.currentTimeMillis() - sdkTime) < (sdkExpire * 60 * 60 * 1000)) {
             if (serviceCallback != null) {
                serviceCallback.onAuthSdkResult(authCode);
             }
             return;
          }

          AssetConfigReader assetConfigReader = new AssetConfigReader(BluetoothLeService.this);
          HashMap<String, String> hashMap = assetConfigReader.loadAppConfig("JySDK.xml");
          lastDeviceName = hashMap.get("vid");
          appId = hashMap.get("appid");
          appSecret = hashMap.get("secret");

          int versionCode = 0;
          String versionName = "";
          String appName = "";
          try {
             PackageManager manager = getPackageManager();
             ApplicationInfo applicationInfo = manager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
             appName = appName + applicationInfo.loadLabel(getPackageManager());
             warnSafely(sdkTag, "registerCallback return package name: " + appName);
          } catch (Exception e) {
             warnSafely(sdkTag, "exception: " + e.getMessage());
          }
          try {
             PackageManager manager = getPackageManager();
             PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
             versionCode = info.versionCode;
             versionName = info.versionName;
          } catch (PackageManager.NameNotFoundException e) {
             warnSafely(sdkTag, "exception: " + e.getMessage());
          }

          JSONObject reqObj = new JSONObject();
          try {
             reqObj.put("action_cmd", "validate_sdk");
             reqObj.put("seq_id", String.valueOf(System.currentTimeMillis()));
             reqObj.put("version", HexUtils.getSdkVersion());

             JSONObject bodyObj = new JSONObject();
             bodyObj.put("appid", appId);
             bodyObj.put("secret", appSecret);
             bodyObj.put("vid", lastDeviceName);
             bodyObj.put("phone_id", HexUtils.getPhoneId(BluetoothLeService.this));
             bodyObj.put("phone_name", HexUtils.getPhoneName());
             bodyObj.put("package_name", getPackageName());
             bodyObj.put("app_name", appName);
             bodyObj.put("app_version", versionName);
             bodyObj.put("app_build", versionCode);
             bodyObj.put("sdk_version", "2.9.32");
             bodyObj.put("sdk_build", 212);
             reqObj.put("body", bodyObj);
          } catch (JSONException e) {
             warnSafely(sdkTag, "exception: " + e.getMessage());
          }

          String secureUrl = "https://openapi.band-vendor.example/developer";
          warnSafely(sdkTag, "validate_sdk url " + secureUrl);
          // the request body carries the app secret, so it is not logged
          warnSafely(sdkTag, "validate_sdk req " + reqObj.optString("action_cmd") + " " + reqObj.optString("seq_id"));
          HttpHelper.postJsonAsync(secureUrl, reqObj, new HttpHelper.StringCallback() {
             @Override
             public void onResult(int statusCode, String response) {
                warnSafely(sdkTag, "validate_sdk " + statusCode + " " + response);
                try {
                   if (statusCode == 200) {
                      JSONObject resObj = new JSONObject(response);
                      authCode = resObj.getInt("errcode");
                      if (authCode == 200) {
                         PreferenceHelper.put("SDK_TIME", System.currentTimeMillis());
                         JSONObject bodyObj = resObj.getJSONObject("body");
                         if (bodyObj.has("expire")) {
                            PreferenceHelper.put("SDK_EXPIRE", bodyObj.getInt("expire"));
                         }
                      }
                      if (serviceCallback != null) {
                         serviceCallback.onAuthSdkResult(authCode);
                      }
                   } else {
                      if (serviceCallback != null) {
                         serviceCallback.onAuthSdkResult(statusCode);
                      }
                   }
                } catch (Exception e) {
                   warnSafely(sdkTag, "exception: " + e.getMessage());
                }
             }
          });
       }
       @Override
       public void registerCallback2(IServiceCallback iServiceCallback, String str, String str2, String str3) throws RemoteException {
          String sdkTag = TAG;
          warnSafely(sdkTag, "registerCallback2 " + "2.9.32");
          serviceCallback = iServiceCallback;

          long sdkTime = (long) PreferenceHelper.get("SDK_TIME", 0L);
          int sdkExpire = (int) PreferenceHelper.get("SDK_EXPIRE", 24);

          // a successful validation stays valid for the cached number of hours
          if ((System.currentTimeMillis() - sdkTime) < (sdkExpire * 60 * 60 * 1000)) {
             if (serviceCallback != null) {
                serviceCallback.onAuthSdkResult(authCode);
             }
             return;
          }

          lastDeviceName = str;
          appId = str2;
          appSecret = str3;

          int versionCode = 0;
          String versionName = "";
          String appName = "";
          try {
             PackageManager manager = getPackageManager();
             ApplicationInfo applicationInfo = manager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
             appName = appName + applicationInfo.loadLabel(getPackageManager());
             warnSafely(sdkTag, "registerCallback2 return package name: " + appName);
          } catch (Exception e) {
             warnSafely(sdkTag, "exception: " + e.getMessage());
          }
          try {
             PackageManager manager = getPackageManager();
             PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
             versionCode = info.versionCode;
             versionName = info.versionName;
          } catch (PackageManager.NameNotFoundException e) {
             warnSafely(sdkTag, "exception: " + e.getMessage());
          }

          JSONObject reqObj = new JSONObject();
          try {
             reqObj.put("action_cmd", "validate_sdk");
             reqObj.put("seq_id", String.valueOf(System.currentTimeMillis()));
             reqObj.put("version", HexUtils.getSdkVersion());

             JSONObject bodyObj = new JSONObject();
             bodyObj.put("appid", appId);
             bodyObj.put("secret", appSecret);
             bodyObj.put("vid", lastDeviceName);
             bodyObj.put("phone_id", HexUtils.getPhoneId(BluetoothLeService.this));
             bodyObj.put("phone_name", HexUtils.getPhoneName());
             bodyObj.put("package_name", getPackageName());
             bodyObj.put("app_name", appName);
             bodyObj.put("app_version", versionName);
             bodyObj.put("app_build", versionCode);
             bodyObj.put("sdk_version", "2.9.32");
             bodyObj.put("sdk_build", 212);
             reqObj.put("body", bodyObj);
          } catch (JSONException e) {
             warnSafely(sdkTag, "exception: " + e.getMessage());
          }

          String secureUrl = "https://openapi.band-vendor.example/developer";
          warnSafely(sdkTag, "validate_sdk url " + secureUrl);
          // the request body carries the app secret, so it is not logged
          warnSafely(sdkTag, "validate_sdk req " + reqObj.optString("action_cmd") + " " + reqObj.optString("seq_id"));
          HttpHelper.postJsonAsync(secureUrl, reqObj, new HttpHelper.StringCallback() {
             @Override
             public void onResult(int statusCode, String response) {
                warnSafely(sdkTag, "validate_sdk " + statusCode + " " + response);
                try {
                   if (statusCode == 200) {
                      JSONObject resObj = new JSONObject(response);
                      authCode = resObj.getInt("errcode");
                      if (authCode == 200) {
                         PreferenceHelper.put("SDK_TIME", System.currentTimeMillis());
                         JSONObject bodyObj = resObj.getJSONObject("body");
                         if (bodyObj.has("expire")) {
                            PreferenceHelper.put("SDK_EXPIRE", bodyObj.getInt("expire"));
                         }
                      }
                      if (serviceCallback != null) {
                         serviceCallback.onAuthSdkResult(authCode);
                      }
                   } else {
                      if (serviceCallback != null) {
                         serviceCallback.onAuthSdkResult(statusCode);
                      }
                   }
                } catch (Exception e) {
                   warnSafely(sdkTag, "exception: " + e.getMessage());
                }
             }
          });
       }
       @Override
       public int scanDevice(boolean z) throws RemoteException {
          BluetoothLeService.this.infoSafely(TAG, "called RemoteService scanDevice");
          if (BluetoothLeService.this.authCode != 200) {
             Log.e(BluetoothLeService.TAG, "called scanDevice error:" + BluetoothLeService.this.authCode);
             return BluetoothLeService.this.authCode;
          }
          BluetoothLeService.this.scanLeDevice(z);
          BluetoothLeService.this.scanCount = 0;
          return BluetoothLeService.this.authCode;
       }
       @Override
       public int scanWifi() {
          return BluetoothLeService.this.scanWifi2();
       }
       @Override
       public int sendPhoneCallState(int i, int i2, int i3, int i4) {
          return BluetoothLeService.this.sendPhoneCallState2(i, i2, i3, i4);
       }
       @Override
       public int sendPhoneVolume(int i, int i2, int i3, int i4) {
          return BluetoothLeService.this.sendPhoneVolume2(i, i2, i3, i4);
       }
       @Override
       public int sendVibrationSignal(int i) {
          return BluetoothLeService.this.sendVibration(i);
       }
       @Override
       public int sendWeather() {
          return BluetoothLeService.this.sendWeather();
       }
       @Override
       public int setAILang(String str) {
          return BluetoothLeService.this.setAILang2(str);
       }
       @Override
       public int setAiChatState(boolean z) {
          return BluetoothLeService.this.setAiChatState2(z);
       }
       @Override
       public int setAiConnectionMethod(int i) {
          return BluetoothLeService.this.setAiConnectionMethod2(i);
       }
       @Override
       public int setAlarm() {
          return BluetoothLeService.this.setAlarms();
       }
       @Override
       public int setAntiLost(boolean z) {
          return BluetoothLeService.this.setIdleTime2(z);
       }
       @Override
       public int setAppId(String str) {
          PreferenceHelper.put("DEVICE_APP_ID", str);
          return BluetoothLeService.this.setAppId2(str);
       }
       @Override
       public int setAppState(int i, int i2) {
          return BluetoothLeService.this.setAppState2(i, i2);
       }
       @Override
       public int setAutoHeartMode(boolean z, int i, int i2, int i3, int i4, int i5, int i6) {
          return BluetoothLeService.this.setAutoHeartMode2(z, i, i2, i3, i4, i5, i6);
       }
       @Override
       public int setBPAdjust(int i, int i2) {
          return BluetoothLeService.this.setBpAdjust(i, i2);
       }
       @Override
       public int setBindedInfo(int i, int i2, int i3) {
          return BluetoothLeService.this.setDeviceCodeShort(i, i2, i3);
       }
       @Override
       public int setBloodOxygenMode(boolean z) {
          return BluetoothLeService.this.setIdleTime3(z);
       }
       @Override
       public int setBloodPressureMode(boolean z) {
          return BluetoothLeService.this.setIdleTimeQueued(z);
       }
       @Override
       public int setChatgptContent(int i, String str) {
          return BluetoothLeService.this.sendChatgptContent(i, str);
       }
       @Override
       public int setContactCrc(String str) {
          return BluetoothLeService.this.setContactCrc2(str);
       }
       @Override
       public int setContactInfo(ContactInfo contactInfo) {
          return BluetoothLeService.this.sendContactInfo(contactInfo);
       }
       @Override
       public int setDeviceCode(byte[] bArr) {
          return BluetoothLeService.this.setDeviceCode0(bArr);
       }
       @Override
       public int setDeviceDialState(int i) {
          return BluetoothLeService.this.setDeviceDialState2(i);
       }
       @Override
       public int setDeviceFileState(int i) {
          return BluetoothLeService.this.statusStub(i);
       }
       @Override
       public int setDeviceHeartRateArea(boolean z, int i, int i2) {
          return BluetoothLeService.this.setHeartRateArea(z, i, i2);
       }
       @Override
       public int setDeviceInfo() {
          return BluetoothLeService.this.setDeviceInfo2();
       }
       @Override
       public int setDeviceMode(int i) {
          return BluetoothLeService.this.setDeviceMode2(i);
       }
       @Override
       public int setDeviceName(String str) {
          return BluetoothLeService.this.setDeviceName2(str);
       }
       @Override
       public int setDeviceTime() {
          return BluetoothLeService.this.setDeviceTime2();
       }
       @Override
       public int setDeviceWallpaperState(int i) {
          return BluetoothLeService.this.setDeviceWallpaperState2(i);
       }

       @Override
       public int setECardInfoContent(ECardInfo eCardInfo) {
          return BluetoothLeService.this.sendECardInfo(eCardInfo);
       }
       @Override
       public int setECardInfoCrc(ECardInfo eCardInfo) {
          return BluetoothLeService.this.setECardInfoCrc2(eCardInfo);
       }
       @Override
       public int setEcgMode(boolean z, int i) {
          return BluetoothLeService.this.setEcgMode0(z, i);
       }
       @Override
       public int setEqInfo2(int i, int i2, int i3, int[] iArr) {
          return BluetoothLeService.this.setEqInfo(i, i2, i3, iArr);
       }
       @Override
       public int setFemaleReminder(boolean z, int i, int i2, int i3, int i4, int i5) {
          return BluetoothLeService.this.sendFemaleReminder(z, i, i2, i3, i4, i5);
       }
       @Override
       public int setGSensorIndState(boolean z) {
          return BluetoothLeService.this.setGSensorIndState2(z);
       }
       @Override
       public int setGoalStep(int i) {
          return BluetoothLeService.this.setGoal(i);
       }
       @Override
       public int setHeartRateMode(boolean z, int i, int i2) {
          return BluetoothLeService.this.setHeartRateMode2(z, i, i2);
       }
       @Override
       public int setHourFormat(int i) {
          return BluetoothLeService.this.setHourFormat2(i);
       }
       @Override
       public int setIdleTime(int i, int i2, int i3, int i4, int i5) {
          return BluetoothLeService.this.setIdleTime4(i, i2, i3, i4, i5);
       }
       @Override
       public int setLanguage() {
          return BluetoothLeService.this.setLanguage2();
       }
       @Override
       public boolean setNotify(String str, int i, String str2, String str3) {
          return BluetoothLeService.this.sendNotification(str, i, str2, str3);
       }
       @Override
       public int setOfflineSpeechRecognitionState(boolean z) {
          return BluetoothLeService.this.setOfflineSpeechRecognition(z);
       }
       @Override
       public int setOption(BleClientOption bleClientOption) {
          if (BluetoothLeService.this.authCode != 200) {
             Log.e(BluetoothLeService.TAG, "called setOption error:" + BluetoothLeService.this.authCode);
             return BluetoothLeService.this.authCode;
          }
          BluetoothLeService.this.setOption2(bleClientOption);
          return BluetoothLeService.this.authCode;
       }
       @Override
       public int setPhoneMac(String str) {
          return BluetoothLeService.this.setPhoneMac2(str);
       }
       @Override
       public int setPhontMode(boolean z) {
          return BluetoothLeService.this.setPhoneMode(z);
       }
       @Override
       public int setReminder(int i, int i2, int i3, int i4, int i5, int i6, int i7) {
          return BluetoothLeService.this.setReminder0(i, i2, i3, i4, i5, i6, i7);
       }
       @Override
       public int setReminderText(int i, String str) {
          return BluetoothLeService.this.setReminderText2(i, str);
       }
       @Override
       public int setScanMode(int i) {
          BluetoothLeService.this.scanMode = i;
          return BluetoothLeService.this.authCode;
       }
       @Override
       public int setSleepTime(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
          return BluetoothLeService.this.setSleepTime2(i, i2, i3, i4, i5, i6, i7, i8);
       }
       @Override
       public int setSmsRspInfoContent(SmsRspInfo smsRspInfo) {
          return BluetoothLeService.this.sendSmsRspInfo(smsRspInfo);
       }
       @Override
       public int setSmsRspInfoCrc(SmsRspInfo smsRspInfo) {
          return BluetoothLeService.this.setSmsRspInfoCrc2(smsRspInfo);
       }
       @Override
       public int setSmsRspSendAck(int i) {
          return BluetoothLeService.this.setSmsRspFlag(i);
       }
       @Override
       public int setTemperatureMode(boolean z) {
          return BluetoothLeService.this.setTemperatureMode2(z);
       }
       @Override
       public int setTouchMode(int i) {
          return BluetoothLeService.this.setTouchMode2(i);
       }
       @Override
       public int setUserInfo() {
          return BluetoothLeService.this.setUserInfo2();
       }
       @Override
       public int setUuid(String[] strArr, String[] strArr2, boolean z) {
          return BluetoothLeService.this.setUuids(strArr, strArr2, z);
       }
       @Override
       public int setWifiHotSpotInfo(String str, String str2) {
          return BluetoothLeService.this.setWifiHotSpotInfo2(str, str2);
       }
       @Override
       public int setWifiHotSpotInfoEx(String str, String str2, int i) {
          return BluetoothLeService.this.setWifiHotSpotInfoEx2(str, str2, i);
       }
       @Override
       public int setWorshipInfo(int i, int i2) {
          return BluetoothLeService.this.setWorshipInfo2(i, i2);
       }
       @Override
       public int startFactoryTestMode(boolean z) {
          return BluetoothLeService.this.startFactoryTestMode2(z);
       }
       @Override
       public int startFileOta(int i, String str) {
          return BluetoothLeService.this.startFileOta2(i, str);
       }
       @Override
       public String translateBmpToBin(String str, String str2, String str3, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11, int i12, int i13) {
          return BluetoothLeService.this.buildOtaCommand(str, str2, str3, i, i2, i3, i4, i6, i7, i5, i8, i9, i10, i11, i12, i13);
       }
       @Override
       public void unregisterCallback(IServiceCallback iServiceCallback) {
          BluetoothLeService.this.warnSafely(TAG, "unregisterCallback");
          BluetoothLeService.this.serviceCallback = null;
       }
       @Override
       public int writeCharacteristic(String str, byte[] bArr) {
          return BluetoothLeService.this.writeCharacteristic2(str, bArr);
       }
    };
    private final ArgsRunnable bleTask = new ArgsRunnable() {
       String firmware;
       @Override
       public ArgsRunnable withArgs(String... strArr) {
          firmware = strArr[0];
          return this;
       }
       @Override
       public void run() {

          infoSafely(TAG, "checkDialServerInfoRunnable fw: " + firmware);
          String format = String.format("http://download.band-vendor.example/apps/smartband/keepfit/dialinfo/%1$s/dail.json", firmware);
          JSONObject jsonObject = new JSONObject();

          HttpHelper.postJsonAsync(format, jsonObject, new HttpHelper.StringCallback() {
             @Override
             public void onResult(int statusCode, String response) {
                warnSafely(TAG, "checkDialServerInfoRunnable : " + statusCode);
                try {
                   JSONObject jSONObject = new JSONObject(response);
                   int i = jSONObject.getInt("expire");
                   PreferenceHelper.put("DIALMARKET_EXPIRE_TIMESTAMP", System.currentTimeMillis() / 1000 + i);
                   PreferenceHelper.put("DIALMARKET_JSON", response);
                   if (serviceCallback != null) {
                      serviceCallback.onNotifyDialJsonContent(response);
                   }
                } catch (RemoteException | JSONException e) {
                   warnSafely(TAG, "exception: " + e.getMessage());
                }
             }
          });
       }
    };
    private int authCode = 200;
    private int stateCode = 0;
    private int failResult = 200;
    private boolean enableLight = false;
    private boolean enableNotify = false;
    private boolean autoReconnect = false;
    private int cmdIndex = 0;
    private int backlightTime = 0;
    private int ancsCounter = 0;
    private int cmdStatus = 0;
    private boolean disableWristSwitch = false;
    private boolean enableShortVideo = false;
    private int wearMode = 0;
    private int lightDegree = 4;
    private List<Weather> weatherList = new ArrayList<Weather>();
    private List<AlarmInfoItem> alarmList = new ArrayList<AlarmInfoItem>();
    private boolean autoReconnect3 = false;
    private String deviceAddress;
    private PowerManager.WakeLock wakeLock = null;
    private int gattState = -1;
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
       @Override
       public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
          sendQuietly(TAG, "onCharacteristicChanged " + characteristic.getUuid());
          if (!ignoreCharacteristics) {
             broadcastUpdate(BleConstants.ACTION_DATA_AVAILABLE, characteristic);
          }
          if (serviceCallback != null) {
             try {
                serviceCallback.onCharacteristicChanged(characteristic.getUuid().toString(), characteristic.getValue());
             } catch (Exception e) {
                warnSafely(TAG, "onCharacteristicChanged exception: " + e.getMessage());
             }
          }
       }
       @Override
       public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
          infoSafely(TAG, "onCharacteristicRead " + characteristic.getUuid() + " " + status);
       }
       @Override
       public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
          sendQuietly(TAG, "onCharacteristicWrite " + characteristic.getUuid() + " " + status);
          try {
             if (serviceCallback != null) {
                serviceCallback.onCharacteristicWrite(
                      characteristic.getUuid().toString(),
                      characteristic.getValue(),
                      status);
             }
          } catch (Exception e) {
             warnSafely(TAG, "onCharacteristicWrite exception: " + e.getMessage());
          }
          setReconnectEnabled(true);
       }
       @Override
       public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
          try {
             if (gattState == newState) {
                errorSafely(TAG, "onConnectionStateChange same state lastConnectionState "
                      + gattState + " state " + newState);
                return;
             }

             warnSafely(TAG, "onConnectionStateChange status " + status
                   + " lastConnectionState "
                   + gattState + " new state " + newState);
             gattState = newState;
             if (status == 257) {
                // status 257: restart the adapter, enabling it again after 2 s
                try {
                   bluetoothAdapter.disable();
                } catch (NullPointerException e) {
                   infoSafely(TAG, "disable ble NullPointerException occured.");
                } catch (Exception e) {
                   infoSafely(TAG, "disable ble exception occured.");
                }
                reconnectDeviceHandler.postDelayed(new Runnable() {
                   @Override
                   public void run() {
                      if (bluetoothAdapter != null) {
                         try {
                            bluetoothAdapter.enable();
                            infoSafely(TAG, "delay 2000ms for enable ble.");
                         } catch (NullPointerException e) {
                            infoSafely(TAG, "mGattCallback reconnectDeviceHandler NullPointerException occured.");
                         } catch (Exception e) {
                            infoSafely(TAG, "mGattCallback reconnectDeviceHandler exception occured.");
                         }
                      }
                   }
                }, 2000);
             }
             if (newState == 2) {
                scanCount = 0;
                bleReady = false;
                sendAction(BleConstants.ACTION_GATT_CONNECTED);
                infoSafely(TAG, String.format("STATE_CONNECTED mBleState[%d]", bleState));

                if (connectionManager != null) {
                   connectionManager.stop();
                }
                if (discoveryHandler != null) {
                   infoSafely(TAG, "discoveryServicesDelayRunnable removed 2");
                   discoveryHandler.removeCallbacks(discoveryRunnable);
                }
                if (reconnectDeviceHandler != null) {
                   infoSafely(TAG, "reconnectDeviceRunnable removed 2");
                   reconnectDeviceHandler.removeCallbacks(reconnectDeviceRunnable);
                }
                startServiceDiscovery(bluetoothGatt);
                isSessionActive = false;
                infoSafely(TAG, "call retryManager.startOperation() immediately.");
                if (bluetoothGatt != null) {
                   try {
                      bluetoothGatt.requestConnectionPriority(1);
                      connectionManager.retry();
                   } catch (Exception e) {
                      errorSafely(TAG, "call retryManager.startOperation() exception: " + e.getMessage());
                   }
                } else {
                   warnSafely(TAG, "call retryManager.startOperation()  mBluetoothGatt is null.");
                }
             } else if (newState == 0) {
                warnSafely(TAG, "mUserDisconnected " + userDisconnected);

                cancelDownloadTask();
                if (connectionManager != null) {
                   connectionManager.stop();
                }
                if (discoveryHandler != null) {
                   infoSafely(TAG, "discoveryServicesDelayRunnable removed 3");
                   discoveryHandler.removeCallbacks(discoveryRunnable);
                }
                if (userDisconnected) {
                   closeConnection2();
                } else {
                   if (bluetoothAdapter != null && bluetoothAdapter.getState() != 10) {
                      notifyBleState(0, false);
                      infoSafely(TAG, String.format("prepare reconnect bInitGattServices = " + isSessionActive
                            + ", bNeedReconnectWhenStart = " + isClosing));

                      if (status == 19 || status == 8) {
                         isSessionActive = false;
                         isClosing = true;
                      }

                      if (isSessionActive || !isClosing) {
                         reconnectDeviceHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                               reconnectDevice(true);
                            }
                         }, 5000);
                         infoSafely(TAG, "delay 5000ms for reconnect device.");
                      } else {
                         reconnectDeviceHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                               reconnectDevice(true);
                            }
                         }, 5000);
                         infoSafely(TAG, "delay 5000ms for reconnect device.");
                      }
                   }
                }
             }

          } catch (Exception e) {
             warnSafely(TAG, "exception: " + e.getMessage());
          }
       }
       @Override
       public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
          warnSafely(TAG, "onDescriptorWrite " + status);
          String uuid = descriptor.getCharacteristic().getUuid().toString();
          if (uuid.equals(SampleGattAttributes.HJT_IBRACELETPLUS_RX)) {
             onNotifyDescriptorWritten();
          }
       }
       @Override
       public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
          super.onReadRemoteRssi(gatt, rssi, status);
          try {
             if (serviceCallback != null) {
                serviceCallback.onGetDeviceRssi(rssi);
             }
          } catch (Exception e) {
             warnSafely(TAG, "onReadRemoteRssi exception: " + e.getMessage());
          }
       }
       @Override
       public void onServicesDiscovered(BluetoothGatt gatt, int status) {
          if (status == 0) {
             sendQuietly(TAG, "onServicesDiscovered " + status);
             sendAction(BleConstants.ACTION_GATT_SERVICES_DISCOVERED);
          } else {
             gattStatus = status;
             errorSafely(TAG, "onServicesDiscovered " + status);
             sendAction(BleConstants.ACTION_GATT_SERVICES_DISCOVERED_ERROR);
          }
       }
    };
    private HashMap<String, BluetoothGattService> gattServices = new HashMap<String, BluetoothGattService>();
    private final Runnable connectGattTimeoutRunnable = null;
    private final ArrayList<BluetoothGatt> gattList = new ArrayList<BluetoothGatt>();
    private String[] characteristicUuids = new String[0];
    private String[] bgUuids = new String[0];
    private boolean ignoreCharacteristics = false;
    private boolean isDescriptorWriting = false;
    private boolean bleCmdSessionCompleted = true;


    private final CopyOnWriteArrayList<byte[]> commandQueue = new CopyOnWriteArrayList<byte[]>();
    private boolean isQueueBusy = true;

    Runnable retryTask = new Runnable() {
       private boolean running = true;

       @Override
       public void run() {
          while (running) {
             infoSafely(TAG, "process_state_changing_runnable: running");
             try {
                long timestamp = System.currentTimeMillis();
                if (isBound && (timestamp - disconnectTime) > 2000) {
                   disconnectTime = timestamp;
                   isBound = false;
                   infoSafely(TAG, "process_state_changing_runnable timeout.");
                   notifyBleState(bleState, false);
                }
                SystemClock.sleep(2000);
             } catch (Exception e) {
                errorSafely(TAG, "process_state_changing_runnable exception: " + e.getMessage());
             }
          }
       }
    };

    private boolean isSessionActive = false;
    private boolean isClosing = true;

    private int notifyCount = 0;


    private final BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          if (BleConstants.ACTION_GATT_CONNECTED.equals(action)) {
             resetReconnectDevice();
          } else if (BleConstants.ACTION_GATT_DISCONNECTED.equals(action)) {
             reconnectFromDisconnect();
          } else if (BleConstants.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
             warnSafely(TAG, "services discovered");

             clearCommands(true);
             lastActivityTime = System.currentTimeMillis();

             connectionManager.reset();
             if (discoveryHandler != null) {
                infoSafely(TAG, "discoveryServicesDelayRunnable removed 4");
                discoveryHandler.removeCallbacks(discoveryRunnable);
             }
             if (displayGattServices(getGattServices()) && !isSessionActive) {
                infoSafely(TAG, "services discovered find useful charactistic.");
                if (discoveryHandler != null) {
                   discoveryHandler.removeCallbacks(discoveryRunnable);
                }
                discoveryRunnable = new Runnable() {
                   @Override
                   public void run() {
                      infoSafely(TAG, "discoveryServicesDelayRunnable running");
                      isSessionActive = true;
                      isClosing = false;
                      discoveryAttempts = 0;
                      initCharacteristics();
                      notifyBleState(2, false);
                      authDevice(connectedName, deviceAddress);
                   }
                };
                discoveryHandler.postDelayed(discoveryRunnable, 500);
                infoSafely(TAG, "discoveryServicesDelayRunnable will be running after 500ms");
             } else {
                warnSafely(TAG, "services discovered another error state");
                reconnectFromDisconnect();
             }
          } else if (BleConstants.ACTION_GATT_SERVICES_DISCOVERED_ERROR.equals(action)) {
             isSessionActive = false;
             connectionManager.onFailure("ACTION_GATT_SERVICES_DISCOVERED_ERROR");
             if (discoveryHandler != null) {
                infoSafely(TAG, "discoveryServicesDelayRunnable removed 5");
                discoveryHandler.removeCallbacks(discoveryRunnable);
             }
             warnSafely(TAG, "restart bluetooth adapter.");
          } else if (BleConstants.ACTION_DATA_AVAILABLE.equals(action)) {
             String byteArr = intent.getStringExtra(BleConstants.EXTRA_DATA);
             dispatchCommand(byteArr);
          } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
             if (bluetoothAdapter != null) {
                try {
                   int state = bluetoothAdapter.getState();
                   if (state == BluetoothAdapter.STATE_OFF) {
                      gattState = -1;
                      disconnect();
                      gattList.clear();
                   } else if (state == BluetoothAdapter.STATE_ON) {
                      reconnectDevice(false);
                   }
                } catch (Exception e) {
                   warnSafely(TAG, "onReceive exception: " + e.getMessage());
                }
             }
          } else if (action.equals(OtaActions.ACTION_OTA_UPDATE)) {
             try {
                if (intent.hasExtra("error")) {
                   int error = intent.getIntExtra("error", Ota.PROGRESS_FULL);
                   serviceCallback.onGetOtaUpdate(Ota.STEP_FINISH, error);
                   notifyCount2 = 0;
                   if (error == Ota.PROGRESS_FULL) {
                      reconnectDevice(false);
                   }
                } else {
                   int progress = intent.getIntExtra("progress", 0);
                   if (progress != notifyCount2) {
                      serviceCallback.onGetOtaUpdate(Ota.STEP_TRANSFER, progress);
                      notifyCount2 = progress;
                   }
                }
             } catch (Exception e) {
                warnSafely(TAG, "onReceive exception: " + e.getMessage());
             }
          } else if (action.equals("android.intent.action.SCREEN_ON")) {
             warnSafely(TAG, "ACTION_SCREEN_ON");
          } else if (action.equals("android.intent.action.SCREEN_OFF")) {
             warnSafely(TAG, "ACTION_SCREEN_OFF");
          } else if (BleConstants.ACTION_OTA_START.equals(action)) {
             ota.startUpdate();
          } else if (BleConstants.ACTION_OTA_SUCCESS.equals(action)) {
             ota.onOtaSuccess();
          } else if (action.equals(BleConstants.ACTION_NOTIFY_FTP_DOWNLOADING)) {
             String filename = intent.getStringExtra("filename");
             long byteSize = intent.getLongExtra("size", 0L);
             int percent = intent.getIntExtra("percent", 0);
             warnSafely(TAG, "ACTION_NOTIFY_FTP_DOWNLOADING: " + percent + "%");
             if (percent != notifyCount) {
                notifyCount = percent;
                removeFtpTimeout();
                if (ftpTimeoutHandler == null) {
                   ftpTimeoutHandler = new Handler();
                   ftpTimeoutHandler.postDelayed(ftpTimeoutRunnable, bondState * 1000L);
                   warnSafely(TAG, "ftp postDelayed timeout checker after " + bondState + " seconds");
                }
             }
             try {
                serviceCallback.onNotifyFtpStateInfo(0, filename, byteSize, percent);
             } catch (Exception e) {
                warnSafely(TAG, "Common.ACTION_NOTIFY_FTP_DOWNLOADING exception: " + e.getMessage());
             }
          } else if (action.equals(BleConstants.ACTION_NOTIFY_FTP_DOWNLOAD_ERROR)) {
             String errorMessage = intent.getStringExtra("errMessage");
             warnSafely(TAG, "ftp sync media file error:  " + errorMessage);
             String server = intent.getStringExtra("server");
             int port = intent.getIntExtra("port", 21);
             String username = intent.getStringExtra("username");
             String password = intent.getStringExtra("password");
             String localPath = intent.getStringExtra("localPath");
             int retryTimes = intent.getIntExtra("retryTimes", 0);
             notifyCount = 0;
             removeFtpTimeout();
             if (retryTimes > 0) {
                --retryTimes;
                warnSafely(TAG, "ftp sync media file retryTimes:  " + retryTimes);
                startFtpDownloadTask(server, username, password, port, localPath, retryTimes);
             } else {
                notifyDownloadFtpFileCompleted2();
                cancelDownloadTask();
                try {
                   serviceCallback.onNotifyFtpStateInfo(-1, "", 0L, 0);
                } catch (Exception e) {
                   warnSafely(TAG, "Common.ACTION_NOTIFY_FTP_DOWNLOAD_ERROR exception:  " + e.getMessage());
                }
             }
          } else if (action.equals(BleConstants.ACTION_NOTIFY_FTP_DOWNLOAD_SUCCESS)) {
             warnSafely(TAG, "ACTION_NOTIFY_FTP_DOWNLOAD_SUCCESS");
             notifyCount = 0;
             notifyDownloadFtpFileCompleted2();
             removeFtpTimeout();
             try {
                serviceCallback.onNotifyFtpStateInfo(1, "", 0L, 0);
             } catch (Exception e) {
                warnSafely(TAG, "Common.ACTION_NOTIFY_FTP_DOWNLOAD_SUCCESS exception:  " + e.getMessage());
             }
          } else if ("android.net.wifi.STATE_CHANGE".equals(action)) {
             warnSafely(TAG, "ftp NETWORK_STATE_CHANGED_ACTION : ");
             NetworkInfo netInfo = intent.getParcelableExtra("networkInfo");
             WifiInfo wifiInfo = intent.getParcelableExtra("wifiInfo");
             if (netInfo != null && netInfo.isConnected() && wifiInfo != null) {
                String ssid = wifiInfo.getSSID().replace("\"", "");
                warnSafely(TAG, "ftp NETWORK_STATE_CHANGED_ACTION connect to : " + ssid);
                if (ssid.equals(deviceName)) {
                   logFtpConnected(deviceName);
                }
             }
          } else if ("android.net.wifi.supplicant.STATE_CHANGE".equals(action)) {
             int error = intent.getIntExtra("supplicantError", -1);
             warnSafely(TAG, "ftp SUPPLICANT_STATE_CHANGED_ACTION error: " + error);
             if (error == 1) {
                notifyFtpConnectionFailed("Authentication failed", "", "", 0);
             }
          } else if (action.equals(BleConstants.ACTION_WIFI_CONNECTION_ERROR)) {
             final String errorMessage = intent.getStringExtra("errMessage");
             warnSafely(TAG, "connect wifi error:  " + errorMessage);
             final String ssid = intent.getStringExtra("ssid");
             final String password = intent.getStringExtra("password");
             int retryTimes = intent.getIntExtra("retryTimes", 0);
             removeFtpTimeout();
             if (retryTimes > 0) {
                final int nextRetry = --retryTimes;
                warnSafely(TAG, "connect wifi retryTimes:  " + nextRetry);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                   @Override
                   public void run() {
                      connectToWifi(ssid, password, nextRetry);
                   }
                }, 3000L);
             } else {
                warnSafely(TAG, "connect wifi failed.");
             }
          }
       }
    };

    private int notifyCount2 = 0;

    private ArrayList<AncsItem> ancsItems = new ArrayList<AncsItem>();
    private String lastNotifyText = "";
    private StringBuilder logBuilder;
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
       @Override
       public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
          onDeviceScanned(device, rssi, scanRecord);
       }
    };
    private int scanCount = 0;
    private boolean handlerReady = false;
    private int scanMode = 2;
    private boolean silenceMode = false;
    private boolean isConnectionLocked = true;
    private int discoveryAttempts = 0;

    // Sends queued commands one at a time; a command that waits for a session
    // result blocks the queue until the session completes or times out.
    Runnable cmdRunnable = new Runnable() {
       @Override
       public void run() {
          warnSafely(TAG, "call process_cmd_runnable.");
          lastActivityTime = System.currentTimeMillis();
          try {
             if (!isSessionActive) {
                cmdThread = null;
                warnSafely(TAG, "leave process_cmd_runnable when not ready.");
                return;
             }
             boolean connected = shouldKillProcess();
             canSendCommand();
             commandQueue.size();
             while (!commandQueue.isEmpty()) {
                long now = System.currentTimeMillis();
                if (!connected) {
                   warnSafely(TAG, "process_cmd_runnable connectState = " + connected);
                   clearCommands(false);
                   continue;
                }
                boolean canSend;
                if (bleCmdSessionCompleted) {
                   canSend = canSendCommand();
                } else {
                   SystemClock.sleep(30L);
                   if (isDescriptorWriting) {
                      if (now - lastActivityTime > 10000L) {
                         infoSafely(TAG, "process_cmd_runnable time out check in sync mode.");
                         onSessionTimeout();
                      }
                      continue;
                   }
                   if (now - lastActivityTime > 5000L) {
                      infoSafely(TAG, "process_cmd_runnable : session time out.");
                      onSessionTimeout();
                   }
                   continue;
                }
                if (!canSend) {
                   if (now - lastActivityTime > 5000L) {
                      warnSafely(TAG, "process_cmd_runnable writeCharacteristic time out.");
                      onSessionTimeout();
                      continue;
                   }
                   SystemClock.sleep(30L);
                   continue;
                }
                byte[] cmd = commandQueue.remove(0);
                String cmdHex = Integer.toHexString(cmd[0] & 0xff);
                // while syncing only sync commands (0xa3) are sent
                if (isDescriptorWriting && !cmdHex.equalsIgnoreCase("a3")) {
                   warnSafely(TAG, "ignored process_cmd_runnable received cmd: " + cmdHex + " in sync state ");
                   continue;
                }
                boolean waitResult = needsSessionResult(cmdHex);
                infoSafely(TAG, "set cmd : " + HexUtils.toHexString(cmd) + ", waiting session result " + waitResult
                      + ", can Sending is: " + canSendCommand());
                lastCommandBytes = cmd;
                lastActivityTime = now;
                int retries = 0;
                while (!writeCommand(cmd)) {
                   if (++retries > 30) {
                      warnSafely(TAG, "writeCharacteristic failed after " + retries + " times retry.");
                      setReconnectEnabled(true);
                      break;
                   }
                   SystemClock.sleep(300L);
                }
                if (waitResult) {
                   bleCmdSessionCompleted = false;
                } else {
                   clearCommands(false);
                }
                SystemClock.sleep(30L);
             }
          } catch (Exception e) {
             errorSafely(TAG, "process_cmd_runnable: " + e.getMessage());
             setReconnectEnabled(true);
             clearCommands(false);
          }
          warnSafely(TAG, "leave process_cmd_runnable when command is empty.");
          cmdThread = null;
       }
    };
    private boolean isBinDataSending = false;

    private int heartDataLastIndex = -1;
    private int heartDataIndex = -1;
    private int heartDataTarget = -1;

    private final Runnable syncHistoryRunnable = new Runnable() {
       @Override
       public void run() {
          try {
             warnSafely(TAG, "sync_history_data_runnable_once");
             Calendar calendar = Calendar.getInstance();
             long nowMillis = calendar.getTimeInMillis();
             long hours = (nowMillis - lastEventTime) / 3600000L;
             long minutes = (nowMillis - lastEventTime) / 60000L;
             infoSafely(TAG, "time expired hours: " + String.valueOf(hours));
             infoSafely(TAG, "time expired minutes: " + String.valueOf(minutes));
             DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
             if (minutes <= 1L) {
                String lastTime = format.format(new Date(lastEventTime));
                SystemClock.sleep(3000L);
                infoSafely(TAG, "writeCharacteristic : no newer data to sync at " + lastTime);
                setSyncState(false);
                return;
             }
             calendar.setTimeInMillis(lastEventTime);
             sendQuietly(TAG, format.format(calendar.getTime()));
             byte[] cmd = new byte[20];
             cmd[0] = -93;
             cmd[1] = (byte) 17;
             timeOffset = getTimeZoneOffset(calendar.getTimeInMillis());
             int seconds = (int) ((calendar.getTimeInMillis() + timeOffset) / 1000L);
             warnSafely(TAG, "last: " + seconds);
             // timestamp in little-endian order
             byte[] secondBytes = ByteConverter.intToBytes(seconds);
             cmd[2] = secondBytes[3];
             cmd[3] = secondBytes[2];
             cmd[4] = secondBytes[1];
             cmd[5] = secondBytes[0];
             byte[] packet = buildCommand(cmd, 20);
             sendCommand(packet);
          } catch (Exception e) {
             errorSafely(TAG, "sync_history_data_runnable exception: " + e.getMessage());
          }
       }
    };

    private boolean isOtaRunning = false;
    private Ota ota = new Ota(this);

    private static Handler reconnectDeviceHandler;
    private static Runnable reconnectDeviceRunnable;
    private static Handler discoveryHandler;
    private static Runnable discoveryRunnable;

    private int callbackDelay = 2000;

    public interface ArgsRunnable extends Runnable {
       ArgsRunnable withArgs(String... strArr);
    }
}
