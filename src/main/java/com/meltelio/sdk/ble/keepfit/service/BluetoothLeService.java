/*
 * Runs a bound Android service that drives one BLE wristband for client apps through an AIDL
 * binder. Most calls are gated on an SDK licence check. The service opens a GATT connection,
 * discovers services, enables notifications and reports state to a single registered callback.
 * Outgoing commands are 20-byte frames that writeBleCmd queues and a worker thread sends one at a
 * time. Incoming notifications become hex-string broadcasts that the service's own receiver parses
 * in dispatchCommand. Connect, discovery, reconnect, Wi-Fi/FTP transfer and OTA steps hand off
 * through broadcasts and main-thread handlers, and registerCallback must set authCode to 200
 * before connectBt, scanDevice or setOption accept a call.
 */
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import com.meltelio.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.BleClientOption;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ContactInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfo;
import com.meltelio.sdk.ble.keepfit.aidl.ECardInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService;
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfo;
import com.meltelio.sdk.ble.keepfit.aidl.SmsRspInfoItem;
import com.meltelio.sdk.ble.keepfit.aidl.Weather;
import com.meltelio.sdk.ble.keepfit.service.bean.AncsItem;
import com.meltelio.sdk.ble.keepfit.service.bean.SampleGattAttributes;
import com.meltelio.sdk.ble.keepfit.service.ota.OtaActions;
import com.meltelio.sdk.ble.keepfit.service.utils.AssetConfigReader;
import com.meltelio.sdk.ble.keepfit.service.utils.ByteConverter;
import com.meltelio.sdk.ble.keepfit.service.utils.CrcUtils;
import com.meltelio.sdk.ble.keepfit.service.utils.FtpDownloadTask;
import com.meltelio.sdk.ble.keepfit.service.utils.HexParser;
import com.meltelio.sdk.ble.keepfit.service.utils.HexUtils;
import com.meltelio.sdk.ble.keepfit.service.utils.HttpHelper;
import com.meltelio.sdk.ble.keepfit.service.utils.PreferenceHelper;
import com.meltelio.sdk.ble.keepfit.service.utils.RetryManager;
import com.meltelio.sdk.ble.keepfit.service.utils.ServiceUtilK;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds connection, queue and transfer state in instance fields. bleState, gattStatus and the
 * reconnect and discovery handlers are static, so every instance in the process shares them.
 * onCreate wires the handlers and the receiver and starts an automatic reconnect to the saved
 * address; onDestroy tears these down again.
 */
public class BluetoothLeService
extends Service {
    public static final String TAG = "BluetoothLeService";
    /**
     * Delay before scanLeDevice's rescan runnable fires. It is 15 s, while the current scan is
     * stopped after 10 s.
     */
    private static final long TIMEOUT_MS = 15000L;
    /**
     * bluetoothManager and bluetoothAdapter are dropped and fetched again by initialize on each
     * reconnectDevice call that is not refused because a connection is active.
     */
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * The GATT in use. closeGatt nulls it, and queued writes, RSSI reads and notification setup
     * return early while it is null.
     */
    private BluetoothGatt bluetoothGatt = null;
    /**
     * Device name passed to connectBt or connectAuto. authDevice sends it as device_name, and the
     * OTA scan match in handleScanResult compares advertised names against it.
     */
    private String connectedName;
    /**
     * Despite its name, this is the SDK log switch set by openSDKLog. While it is true, info,
     * warn, error and logDebug also append each message to a log file.
     */
    private boolean connecting = false;
    /**
     * Send-ready flag for the command queue, read through isAutoReconnect.
     * writeCharacteristicDirect clears it before each write. onCharacteristicWrite, resendBleCmd
     * or an exhausted write retry sets it again.
     */
    private boolean autoReconnect2 = true;
    /**
     * SSID passed to connectToWifi. The Wi-Fi STATE_CHANGE branch of the receiver compares the
     * joined network's SSID with it.
     */
    private String deviceName;
    private Thread writeThread = null;
    /**
     * One list of characteristics per discovered service, rebuilt by displayGattServices and
     * searched by the notification enable and disable helpers. It is empty until the first
     * discovery.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicGroups = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private Thread heartbeatThread = null;
    /**
     * Reference time for history sync. syncHistoryRunnable skips the sync when at most one whole
     * minute has passed since it, and otherwise asks the device for data from that time onward.
     */
    private long lastEventTime = 0;
    public boolean isConnected = false;
    /**
     * Set together with disconnectTime when a link drops. retryTask clears it once more than 2 s
     * have passed, and re-reports bleState to the client at that point.
     */
    private boolean isBound = false;
    private long disconnectTime = 0;
    /**
     * When true, a disconnect callback closes the GATT instead of scheduling a reconnect.
     * closeConnection, disconnectBt(true) and onDestroy set it; connectBt and a successful
     * characteristic check in displayGattServices clear it.
     */
    private boolean userDisconnected = false;
    /**
     * Connection state shared with the client: 0 none, 1 after connectGatt is issued, 2 once
     * services and notifications are set up by the discovery runnable. It is static, so a new
     * service instance in the same process starts from the last value.
     */
    private static int bleState;
    /**
     * Set by connectBt and cleared when the link comes up. reconnectFromDisconnect passes its
     * negation as the auto flag. A drop before the first connect completes therefore reconnects
     * directly through connectManual, and later drops reconnect with autoConnect through
     * connectAuto.
     */
    private boolean bleReady = false;
    /**
     * Created afresh for each new connection by startServiceDiscovery. It is stopped on
     * disconnect, on close and before a replacement is built.
     */
    private RetryManager connectionManager;
    /**
     * The single registered client. unregisterCallback clears it, so each use checks for null
     * first.
     */
    protected IServiceCallback serviceCallback;
    /**
     * Current FTP download task. It is replaced only when absent or finished, and it is cancelled
     * on disconnect or after the last retry fails.
     */
    private FtpDownloadTask bleHelper;
    private final int connectTimeout = 1;
    private Handler mainHandler = null;
    /**
     * Holds the vid credential sent with validate_sdk and gear_auth. It is read from the asset
     * file, or passed as the first string to registerCallback2.
     */
    protected String lastDeviceName;
    /**
     * Last auth_flag returned by gear_auth for the current device.
     */
    private int authFlag = 0;
    private String appId;
    private String appSecret;
    /**
     * Status of the last failed service discovery. reconnectFromDisconnect treats 129 specially
     * and then resets the value to 0.
     */
    private static int gattStatus;
    /**
     * Frame most recently handed to the GATT by cmdRunnable. resendBleCmd rebroadcasts it and may
     * queue it again.
     */
    private byte[] lastCommandBytes;
    private int pendingCount;
    private int recordIndex;
    private int recordCount;
    private int recordTotal;
    private BleClientOption clientOption;
    /**
     * Time of the last queue activity. cmdRunnable measures its 5 s and 10 s timeouts from it.
     */
    private long lastActivityTime;
    /**
     * Local-time offset in milliseconds, including daylight saving, taken by setDeviceTime2 and
     * syncHistoryRunnable. The device counts local seconds, so outgoing times add this offset and
     * incoming ones subtract timeOffset / 1000. At UTC+8 that is 28,800 s.
     */
    private int timeOffset;
    private Runnable pendingTask;
    private Runnable delayedTask;
    /**
     * Seconds an FTP download may go without a new progress percentage before ftpTimeoutRunnable
     * fires. setWifiHotSpotInfo2 resets it to 60, and setWifiHotSpotInfoEx sets it from its
     * timeout argument.
     */
    private int ftpTimeoutSeconds = 60;
    /**
     * Non-null exactly while a download timeout is posted. removeFtpTimeout nulls it, so the next
     * progress report or task start can post a fresh one.
     */
    private Handler ftpTimeoutHandler = null;
    /**
     * Callback of the current Wi-Fi network request. releaseWifiNetwork unregisters it, and
     * onUnavailable clears the field itself.
     */
    private ConnectivityManager.NetworkCallback wifiNetworkCallback;
    /**
     * Fires when an FTP download stalls. retryTimes 0 sends the receiver's download-error branch
     * straight to its give-up path. The server, user and path extras are absent but are not read
     * on that path.
     */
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
    /**
     * Created on the thread that constructs the service. It runs the delayed end-of-data callbacks
     * that dispatchCommand schedules.
     */
    private Handler handler = new Handler();
    /**
     * AIDL entry points. Most methods delegate to a private method of the service and return its
     * code, and that delegate usually gates the call with checkServiceState. connectBt, scanDevice
     * and setOption check authCode in the binder itself.
     */
    private final IRemoteService.Stub binder = new IRemoteService.Stub() {

       // Forgets the device: the name, the address and the saved DEVICE_ADDRESS are cleared, and
       // userDisconnected is set before closeGatt. No state callback then starts a reconnect, and
       // the next onCreate finds no address to reconnect to.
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
       public int connectBt(String name, String address) throws RemoteException {
          BluetoothLeService.this.infoSafely(TAG, "connectBt " + address);
          BluetoothLeService.this.userDisconnected = false;
          BluetoothLeService.this.gattState = -1;

          if (BluetoothLeService.this.authCode != 200) {
             Log.e(TAG, "called connect error:" + BluetoothLeService.this.authCode);
             return BluetoothLeService.this.authCode;
          }

          BluetoothLeService.this.connectedName = name;
          BluetoothLeService.this.deviceAddress = address;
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
          return BluetoothLeService.this.getCurSportData();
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
          return BluetoothLeService.this.getDeviceCode();
       }
       @Override
       public int getDeviceDial() {
          return BluetoothLeService.this.getDeviceDial();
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
          return BluetoothLeService.this.getDialServerInfo(str);
       }
       @Override
       public int getEcgHistory(int createDate) {
          return BluetoothLeService.this.requestEcgData(createDate);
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
       public int getMultipleSportData(int historyDay) {
          return BluetoothLeService.this.requestSportDataByDay(historyDay);
       }
       @Override
       public int getOtaInfo(boolean z) {
          return BluetoothLeService.this.getOtaInfo2(z);
       }
       @Override
       public int getOxygenOfflineData(int dayOffset) {
          return BluetoothLeService.this.requestOxygenOfflineDataByDay(dayOffset);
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
       public int openSDKLog(boolean enable, String logPath, String logFileName) {
          BluetoothLeService.this.connecting = enable;
          if (logPath != null && !logPath.isEmpty()) {
             BleConstants.sdkLogPath = logPath;
          }
          if (logFileName != null && !logFileName.isEmpty()) {
             BleConstants.sdkLogFileName = logFileName;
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
             // Worked example: with the default 24 hours, the window ends 24 × 3,600,000 =
             // 86,400,000 ms after SDK_TIME. SDK_TIME 0 means no validation was recorded, which
             // puts the current time outside the window.
             authCode = 200;
             if (serviceCallback != null) {
                serviceCallback.onAuthSdkResult(authCode);
             }
             return;
          }

          // Credentials come from the asset config. A key absent from the file yields null, and
          // JSONObject.put with a null value leaves that key out of the request body.
          AssetConfigReader assetConfigReader = new AssetConfigReader(BluetoothLeService.this);
          HashMap<String, String> hashMap = assetConfigReader.loadAppConfig("JySDK.xml");
          lastDeviceName = hashMap.get("vid");
          appId = hashMap.get("appid");
          appSecret = hashMap.get("secret");

          int versionCode = 0;
          String versionName = "";
          String appName = "";
          // The app label and version are best effort. A lookup failure is logged, and the request
          // goes out with an empty name, an empty version name or build 0.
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

          // A JSONException here is logged, and the partly built request is still sent.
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

          // licenceServer returns this URL unchanged unless the keepfit.licenceServer system
          // property is set.
          String secureUrl = licenceServer("https://openapi.band-vendor.example/developer");
          warnSafely(sdkTag, "validate_sdk url " + secureUrl);
          // the request body carries the app secret, so it is not logged
          warnSafely(sdkTag, "validate_sdk req " + reqObj.optString("action_cmd") + " " + reqObj.optString("seq_id"));
          HttpHelper.postJsonAsync(secureUrl, reqObj, new HttpHelper.StringCallback() {
             @Override
             public void onResponse(int statusCode, String response) {
                warnSafely(sdkTag, "validate_sdk " + statusCode + " " + response);
                try {
                   // Only HTTP 200 is parsed. Its errcode becomes authCode; errcode 200 also
                   // stamps SDK_TIME and, when the body has expire, stores that cache length in
                   // hours. A reply that is not JSON, or lacks errcode or body, throws into the
                   // catch below. The client then hears nothing, and authCode keeps whatever value
                   // it had reached.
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
                      // A refused validation closes the gate, as a refusing errcode does.
                      authCode = statusCode;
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
             authCode = 200;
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

          String secureUrl = licenceServer("https://openapi.band-vendor.example/developer");
          warnSafely(sdkTag, "validate_sdk url " + secureUrl);
          // the request body carries the app secret, so it is not logged
          warnSafely(sdkTag, "validate_sdk req " + reqObj.optString("action_cmd") + " " + reqObj.optString("seq_id"));
          // Response handling matches registerCallback. HTTP 200 takes errcode as authCode, any
          // other status becomes authCode itself, and a parse failure is only logged.
          HttpHelper.postJsonAsync(secureUrl, reqObj, new HttpHelper.StringCallback() {
             @Override
             public void onResponse(int statusCode, String response) {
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
                      // A refused validation closes the gate, as a refusing errcode does.
                      authCode = statusCode;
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
       public int scanDevice(boolean enable) throws RemoteException {
          BluetoothLeService.this.infoSafely(TAG, "called RemoteService scanDevice");
          if (BluetoothLeService.this.authCode != 200) {
             Log.e(BluetoothLeService.TAG, "called scanDevice error:" + BluetoothLeService.this.authCode);
             return BluetoothLeService.this.authCode;
          }
          BluetoothLeService.this.scanLeDevice(enable);
          BluetoothLeService.this.scanCount = 0;
          return BluetoothLeService.this.authCode;
       }
       @Override
       public int scanWifi() {
          return BluetoothLeService.this.scanWifi2();
       }
       @Override
       public int sendPhoneCallState(int musicCmd, int callCmd, int numberHex0, int numberHex1) {
          return BluetoothLeService.this.sendPhoneCallState2(musicCmd, callCmd, numberHex0, numberHex1);
       }
       @Override
       public int sendPhoneVolume(int ringMin, int ringMax, int ringVol, int ringVolMax) {
          return BluetoothLeService.this.sendPhoneVolume2(ringMin, ringMax, ringVol, ringVolMax);
       }
       @Override
       public int sendVibrationSignal(int i) {
          return BluetoothLeService.this.sendVibration(i);
       }
       @Override
       public int sendWeather() {
          return BluetoothLeService.this.sendWeather2();
       }
       @Override
       public int setAILang(String lang) {
          return BluetoothLeService.this.setAILang2(lang);
       }
       @Override
       public int setAiChatState(boolean enable) {
          return BluetoothLeService.this.setAiChatState2(enable);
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
       public int setAntiLost(boolean enable) {
          return BluetoothLeService.this.setIdleTime2(enable);
       }
       @Override
       public int setAppId(String str) {
          PreferenceHelper.put("DEVICE_APP_ID", str);
          return BluetoothLeService.this.setAppId(str);
       }
       @Override
       public int setAppState(int i, int i2) {
          return BluetoothLeService.this.setAppState(i, i2);
       }
       @Override
       public int setAutoHeartMode(boolean z, int i, int i2, int i3, int i4, int i5, int i6) {
          return BluetoothLeService.this.setAutoHeartMode2(z, i, i2, i3, i4, i5, i6);
       }
       @Override
       public int setBPAdjust(int nSysVal, int nDiaVal) {
          return BluetoothLeService.this.setBpAdjust(nSysVal, nDiaVal);
       }
       @Override
       public int setBindedInfo(int deviceCodeValue, int flag, int offset) {
          return BluetoothLeService.this.setDeviceCodeShort(deviceCodeValue, flag, offset);
       }
       @Override
       public int setBloodOxygenMode(boolean enable) {
          return BluetoothLeService.this.setIdleTime3(enable);
       }
       @Override
       public int setBloodPressureMode(boolean enable) {
          return BluetoothLeService.this.setIdleTimeQueued(enable);
       }
       @Override
       public int setChatgptContent(int i, String str) {
          return BluetoothLeService.this.sendChatgptContent(i, str);
       }
       @Override
       public int setContactCrc(String crc) {
          return BluetoothLeService.this.setContactCrc2(crc);
       }
       @Override
       public int setContactInfo(ContactInfo contactInfo) {
          return BluetoothLeService.this.sendContactInfo(contactInfo);
       }
       @Override
       public int setDeviceCode(byte[] code) {
          return BluetoothLeService.this.setDeviceCode0(code);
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
       public int setDeviceMode(int mode) {
          return BluetoothLeService.this.setDeviceMode2(mode);
       }
       @Override
       public int setDeviceName(String name) {
          return BluetoothLeService.this.setDeviceName(name);
       }
       @Override
       public int setDeviceTime() {
          return BluetoothLeService.this.setDeviceTime2();
       }
       @Override
       public int setDeviceWallpaperState(int state) {
          return BluetoothLeService.this.setDeviceWallpaperState(state);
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
       public int setEcgMode(boolean isOpen, int delay) {
          return BluetoothLeService.this.setEcgMode0(isOpen, delay);
       }
       @Override
       public int setEqInfo2(int type, int color, int eqbandCount, int[] levels) {
          return BluetoothLeService.this.setEqInfo(type, color, eqbandCount, levels);
       }
       @Override
       public int setFemaleReminder(boolean openOrClose, int timeInMinutes, int cycleLen, int preDays, int preType, int periods) {
          return BluetoothLeService.this.sendFemaleReminder(openOrClose, timeInMinutes, cycleLen, preDays, preType, periods);
       }
       @Override
       public int setGSensorIndState(boolean enable) {
          return BluetoothLeService.this.setGSensorIndState(enable);
       }
       @Override
       public int setGoalStep(int goal) {
          return BluetoothLeService.this.setGoal(goal);
       }
       @Override
       public int setHeartRateMode(boolean enable, int interval, int mode) {
          return BluetoothLeService.this.setHeartRateMode2(enable, interval, mode);
       }
       @Override
       public int setHourFormat(int format) {
          return BluetoothLeService.this.setHourFormat(format);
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
       public boolean setNotify(String nl_id, int cmd, String title, String content) {
          return BluetoothLeService.this.sendNotification(nl_id, cmd, title, content);
       }
       @Override
       public int setOfflineSpeechRecognitionState(boolean enable) {
          return BluetoothLeService.this.setOfflineSpeechRecognition(enable);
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
       public int setPhoneMac(String mac) {
          return BluetoothLeService.this.setPhoneMac2(mac);
       }
       @Override
       public int setPhontMode(boolean isBlueTooth) {
          return BluetoothLeService.this.setPhoneMode(isBlueTooth);
       }
       @Override
       public int setReminder(int i, int i2, int i3, int i4, int i5, int i6, int i7) {
          return BluetoothLeService.this.setReminder0(i, i2, i3, i4, i5, i6, i7);
       }
       @Override
       public int setReminderText(int rem_id, String strSummary) {
          return BluetoothLeService.this.setReminderText2(rem_id, strSummary);
       }
       @Override
       public int setScanMode(int mode) {
          BluetoothLeService.this.scanMode = mode;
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
       public int setTemperatureMode(boolean enableSamplingTemp) {
          return BluetoothLeService.this.setTemperatureMode2(enableSamplingTemp);
       }
       @Override
       public int setTouchMode(int mode) {
          return BluetoothLeService.this.setTouchMode(mode);
       }
       @Override
       public int setUserInfo() {
          return BluetoothLeService.this.setUserInfo2();
       }
       @Override
       public int setUuid(String[] characteristicUuids, String[] bgUuids, boolean ignoreCharacteristics) {
          return BluetoothLeService.this.setUuids(characteristicUuids, bgUuids, ignoreCharacteristics);
       }
       @Override
       public int setWifiHotSpotInfo(String ssid, String password) {
          return BluetoothLeService.this.setWifiHotSpotInfo2(ssid, password);
       }
       @Override
       public int setWifiHotSpotInfoEx(String ssid, String password, int timeout) {
          return BluetoothLeService.this.setWifiHotSpotInfoEx(ssid, password, timeout);
       }
       @Override
       public int setWorshipInfo(int asrExpire, int asrPlayCount) {
          return BluetoothLeService.this.setWorshipInfo2(asrExpire, asrPlayCount);
       }
       @Override
       public int startFactoryTestMode(boolean enable) {
          return BluetoothLeService.this.startFactoryTestMode(enable);
       }
       @Override
       public int startFileOta(int type, String path) {
          return BluetoothLeService.this.startFileOta2(type, path);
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
       public int writeCharacteristic(String serviceUUID, byte[] bytes) {
          return BluetoothLeService.this.writeCharacteristic2(serviceUUID, bytes);
       }
    };
    /**
     * A single shared instance. withArgs stores the firmware string in a field and returns the
     * same object, which getDialServerInfo then runs on a new thread.
     */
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
             public void onResponse(int statusCode, String response) {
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
    // Shut until a validation answers 200 (or one cached from an earlier answer): a validation
    // that fails or is refused leaves it shut.
    private int authCode = -1;
    private int stateCode = 0;
    /**
     * Device profile copied from BleClientOption by setOption2 and sent by setDeviceInfo2. Until
     * setOption2 runs, the defaults here go out, including brightness level 4.
     */
    private boolean enableLight = false;
    private boolean enableNotify = false;
    private boolean enableQuite = false;
    private int quiteStartHour = 0;
    private int quiteEndHour = 0;
    private int quiteStartMin = 0;
    private int quiteEndMin = 0;
    private boolean enableCalling = false;
    private boolean enableShortVideo = false;
    private int wearMode = 0;
    private int lightDegree = 4;
    /**
     * Weather entries that sendWeather2 sends one frame each. setOption2 replaces the list
     * whenever it receives a non-null one.
     */
    private List<Weather> weatherList = new ArrayList<Weather>();
    /**
     * Alarms sent by setAlarms. setOption2 replaces the list only with a non-empty one, so an
     * empty list in the options keeps the old alarms.
     */
    private List<AlarmInfoItem> alarmList = new ArrayList<AlarmInfoItem>();
    /**
     * When true, a scan result from the saved address triggers reconnectDevice(false).
     */
    private boolean autoReconnect3 = false;
    /**
     * Address of the target device. onCreate loads it from DEVICE_ADDRESS, and each connect call
     * rewrites it.
     */
    private String deviceAddress;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Last newState delivered to onConnectionStateChange; -1 means none yet. connectBt, closeGatt
     * and adapter-off reset it, so the next callback is not taken for a repeat.
     */
    private int gattState = -1;
    /**
     * GATT callbacks arrive on a Binder thread. They mostly turn events into broadcasts or client
     * calls and leave parsing and reconnect logic to the receiver and the handlers.
     */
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
             // Status 257 restarts the adapter: it is disabled now and enabled again 2 s later on
             // the reconnect handler. The newState branches below still run for the same callback.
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
             // newState 2 is BluetoothProfile.STATE_CONNECTED. bleReady is cleared so that later
             // drops reconnect with autoConnect, and the connected broadcast makes the receiver
             // stop scanning.
             if (newState == 2) {
                scanCount = 0;
                bleReady = false;
                sendAction(BleConstants.ACTION_GATT_CONNECTED);
                infoSafely(TAG, String.format("STATE_CONNECTED mBleState[%d]", bleState));

                // Stale discovery and reconnect runnables from an earlier attempt are removed
                // before a new RetryManager is built for this connection.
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
                // Uses the bluetoothGatt field rather than the callback's gatt argument.
                startServiceDiscovery(bluetoothGatt);
                // isSessionActive false keeps cmdRunnable from sending until the discovery
                // runnable sets it again.
                isSessionActive = false;
                infoSafely(TAG, "call retryManager.startOperation() immediately.");
                if (bluetoothGatt != null) {
                   try {
                      // Priority 1 is CONNECTION_PRIORITY_HIGH. The retry call sits in the same
                      // try, so an exception from the priority request also skips the retry.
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
                // A user-requested disconnect ends here: closeConnection2 clears the queue and
                // closes the GATT, and no reconnect is scheduled.
                if (userDisconnected) {
                   closeConnection2();
                } else {
                   // Adapter state 10 is BluetoothAdapter.STATE_OFF. While the adapter is off
                   // nothing is scheduled here, and the receiver's ACTION_STATE_CHANGED branch
                   // reconnects when it comes back on.
                   if (bluetoothAdapter != null && bluetoothAdapter.getState() != 10) {
                      notifyBleState(0, false);
                      infoSafely(TAG, String.format("prepare reconnect bInitGattServices = " + isSessionActive
                            + ", bNeedReconnectWhenStart = " + isClosing));

                      // Statuses 19 and 8 mark the session as closed before the reconnect is
                      // scheduled.
                      if (status == 19 || status == 8) {
                         isSessionActive = false;
                         isClosing = true;
                      }

                      // Either branch posts reconnectDevice(true), which reconnects through
                      // connectAuto after 5 s. These runnables are not stored in
                      // reconnectDeviceRunnable, so removePendingCallbacks does not cancel them.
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
    /**
     * Keyed by characteristic UUID string, each entry mapping to the service that holds that
     * characteristic. writeCharacteristicDirect and writeCharacteristic2 look characteristics up
     * through it. displayGattServices fills it, and nothing clears it between connections.
     */
    private HashMap<String, BluetoothGattService> gattServices = new HashMap<String, BluetoothGattService>();
    private final Runnable connectGattTimeoutRunnable = null;
    /**
     * Every GATT opened by connectManual or connectAuto. Both close the whole list before opening
     * a new one, so at most one opened through them stays open.
     */
    private final ArrayList<BluetoothGatt> gattList = new ArrayList<BluetoothGatt>();
    /**
     * Extra characteristics whose notifications are enabled after discovery; set by setUuids.
     */
    private String[] characteristicUuids = new String[0];
    /**
     * Characteristic UUIDs registered in gattServices, so writeCharacteristic2 can reach them.
     */
    private String[] bgUuids = new String[0];
    private boolean ignoreCharacteristics = false;
    /**
     * Despite the name, this is the history-sync flag set by prepareHistorySync and setSyncState.
     * While it is true, writeBleCmd refuses the a1 and f-series types, and cmdRunnable sends only
     * a3 frames and waits up to 10 s for a reply.
     */
    private boolean isDescriptorWriting = false;
    /**
     * False while a sent frame awaits its reply. A parsed reply, a timeout or any clearCommands
     * call sets it back to true.
     */
    private boolean bleCmdSessionCompleted = true;


    /**
     * Pending 20-byte frames. Binder threads and the main thread add to the list while
     * cmdRunnable's thread removes from the head. writeBleCmd removes entries while iterating over
     * it, which a copy-on-write list permits.
     */
    private final CopyOnWriteArrayList<byte[]> commandQueue = new CopyOnWriteArrayList<byte[]>();
    private boolean isQueueBusy = true;

    /**
     * Polls every 2 s while running. When a drop has been marked through isBound and more than 2 s
     * have passed since disconnectTime, it re-sends the current bleState to the client once and
     * clears the mark.
     */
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

    /**
     * True from the 500 ms discovery runnable until a state change or a discovery error clears it.
     * cmdRunnable stops sending while it is false.
     */
    private boolean isSessionActive = false;
    /**
     * Cleared by the discovery runnable, and set by closeConnection2 and by disconnects with
     * status 19 or 8.
     */
    private boolean isClosing = true;

    /**
     * Last FTP percentage seen. A change restarts the stall timer, and an error or a success
     * resets it to 0.
     */
    private int notifyCount = 0;


    /**
     * Runs on the main thread. Its branches cover GATT events broadcast by the service itself,
     * adapter changes, OTA and FTP progress, and Wi-Fi results.
     */
    private final BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          if (BleConstants.ACTION_GATT_CONNECTED.equals(action)) {
             // A connection stops any running scan and clears the reconnect-pending flag.
             resetReconnectDevice();
          } else if (BleConstants.ACTION_GATT_DISCONNECTED.equals(action)) {
             reconnectFromDisconnect();
          } else if (BleConstants.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
             warnSafely(TAG, "services discovered");

             // The queue is emptied first, so frames left from a previous connection are not sent
             // over the new one.
             clearCommands(true);
             lastActivityTime = System.currentTimeMillis();

             connectionManager.reset();
             if (discoveryHandler != null) {
                infoSafely(TAG, "discoveryServicesDelayRunnable removed 4");
                discoveryHandler.removeCallbacks(discoveryRunnable);
             }
             // displayGattServices returns true only when both the RX and TX characteristics are
             // present. If a session is already active, the else branch runs instead, and it drops
             // and reconnects the link.
             if (displayGattServices(getGattServices()) && !isSessionActive) {
                infoSafely(TAG, "services discovered find useful charactistic.");
                if (discoveryHandler != null) {
                   discoveryHandler.removeCallbacks(discoveryRunnable);
                }
                // Delayed 500 ms, and a later discovery removes it before posting its own. When it
                // runs, it opens the session, enables notifications and reports state 2, which
                // lets writeBleCmd accept frames.
                discoveryRunnable = new Runnable() {
                   @Override
                   public void run() {
                      infoSafely(TAG, "discoveryServicesDelayRunnable running");
                      isSessionActive = true;
                      isClosing = false;
                      discoveryAttempts = 0;
                      initCharacteristics();
                      notifyBleState(2, false);
                      // authDevice runs after state 2 is reported, so the client can already send
                      // frames while the device check is pending.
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
             // The failure goes to the RetryManager, which either tries again or gives up and
             // reconnects through startReconnect.
             isSessionActive = false;
             connectionManager.onFailure("ACTION_GATT_SERVICES_DISCOVERED_ERROR");
             if (discoveryHandler != null) {
                infoSafely(TAG, "discoveryServicesDelayRunnable removed 5");
                discoveryHandler.removeCallbacks(discoveryRunnable);
             }
             warnSafely(TAG, "restart bluetooth adapter.");
          } else if (BleConstants.ACTION_DATA_AVAILABLE.equals(action)) {
             // EXTRA_DATA holds the value as space-separated hex pairs built by broadcastUpdate.
             String byteArr = intent.getStringExtra(BleConstants.EXTRA_DATA);
             dispatchCommand(byteArr);
          } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
             // Adapter off: the last GATT state is forgotten, the link is disconnected, and
             // gattList is cleared without closing its entries. Adapter on: the service reconnects
             // directly to the saved address.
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
             // An error extra finishes the OTA and resets the progress counter; an error equal to
             // Ota.PROGRESS_FULL also reconnects to the device. Progress goes to the client only
             // when it changes. With no client, the call throws into the catch and is only logged.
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
             // Each new percentage restarts the stall timer: removeFtpTimeout nulls the handler,
             // so the check below posts a fresh ftpTimeoutSeconds countdown. With 60 s, a download
             // must report a new percentage at least once a minute.
             String filename = intent.getStringExtra("filename");
             long byteSize = intent.getLongExtra("size", 0L);
             int percent = intent.getIntExtra("percent", 0);
             warnSafely(TAG, "ACTION_NOTIFY_FTP_DOWNLOADING: " + percent + "%");
             if (percent != notifyCount) {
                notifyCount = percent;
                removeFtpTimeout();
                if (ftpTimeoutHandler == null) {
                   ftpTimeoutHandler = new Handler();
                   ftpTimeoutHandler.postDelayed(ftpTimeoutRunnable, ftpTimeoutSeconds * 1000L);
                   warnSafely(TAG, "ftp postDelayed timeout checker after " + ftpTimeoutSeconds + " seconds");
                }
             }
             try {
                serviceCallback.onNotifyFtpStateInfo(0, filename, byteSize, percent);
             } catch (Exception e) {
                warnSafely(TAG, "Common.ACTION_NOTIFY_FTP_DOWNLOADING exception: " + e.getMessage());
             }
          } else if (action.equals(BleConstants.ACTION_NOTIFY_FTP_DOWNLOAD_ERROR)) {
             // With retries left, the same download starts again with one retry fewer, after
             // startFtpDownloadTask's 5 s delay; 3 becomes 2. At 0, the device is told the
             // transfer is over, which also releases the Wi-Fi network. The task is then
             // cancelled, and the client gets state -1.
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
                // startFtpDownloadTask takes server, username, password, port, localPath and
                // retryTimes, an order that differs from the extras read above.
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
             // Success tells the device the transfer is over, releases the Wi-Fi network and
             // reports state 1.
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
             // The joined SSID arrives in quotes. Once they are stripped, it is compared with the
             // SSID most recently passed to connectToWifi.
             NetworkInfo netInfo = intent.getParcelableExtra("networkInfo");
             WifiInfo wifiInfo = intent.getParcelableExtra("wifiInfo");
             if (netInfo != null && netInfo.isConnected() && wifiInfo != null) {
                String ssid = wifiInfo.getSSID().replace("\"", "");
                warnSafely(TAG, "ftp NETWORK_STATE_CHANGED_ACTION connect to : " + ssid);
                if (ssid.equals(deviceName)) {
                   logWifiConnected(deviceName);
                }
             }
          } else if ("android.net.wifi.supplicant.STATE_CHANGE".equals(action)) {
             // Supplicant error 1 is WifiManager.ERROR_AUTHENTICATING. It is reported as a
             // connection failure with no SSID and no retries.
             int error = intent.getIntExtra("supplicantError", -1);
             warnSafely(TAG, "ftp SUPPLICANT_STATE_CHANGED_ACTION error: " + error);
             if (error == 1) {
                notifyFtpConnectionFailed("Authentication failed", "", "", 0);
             }
          } else if (action.equals(BleConstants.ACTION_WIFI_CONNECTION_ERROR)) {
             // A failed connection with retries left tries again 3 s later with one retry fewer. A
             // count of 3 received here retries with 2, and a count of 0 ends the chain.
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

    /**
     * Last OTA progress sent to the client, kept so that repeats are not sent again.
     */
    private int notifyCount2 = 0;

    /**
     * Notifications already sent. The last item's uid is the base for nextAncsUid.
     */
    private ArrayList<AncsItem> ancsItems = new ArrayList<AncsItem>();
    /**
     * Despite the name, this is the nl_id of the last notification sent. sendNotification skips a
     * call whose non-empty nl_id equals it.
     */
    private String lastNotifyText = "";
    /**
     * Despite the name, this collects the percent-encoded parts of a Wi-Fi SSID that spans several
     * 0x54/0x0A packets. It becomes null once the final part arrives.
     */
    private StringBuilder logBuilder;
    /**
     * Legacy scan callback that feeds the same handleScanResult path as scanCallback.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
       @Override
       public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
          handleScanResult(device, rssi, scanRecord);
       }
    };
    /**
     * Number of rescan cycles. It is reset on connect and by scanDevice, and stopLeDeviceRunnable
     * checks it before reconnecting.
     */
    private int scanCount = 0;
    /**
     * True between startScan2 and stopScan2.
     */
    private boolean handlerReady = false;
    /**
     * ScanSettings mode; the default 2 is SCAN_MODE_LOW_LATENCY.
     */
    private int scanMode = 2;
    /**
     * Set in onDestroy; while it is true, writeBleCmd refuses c6 frames.
     */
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
             // Without an active session the thread ends at once and leaves the queue for the next
             // start.
             if (!isSessionActive) {
                cmdThread = null;
                warnSafely(TAG, "leave process_cmd_runnable when not ready.");
                return;
             }
             // The ready state is read once per run. If it is false, each pass clears the whole
             // queue, so the loop ends at its next check without sending anything.
             boolean connected = shouldKillProcess();
             isAutoReconnect();
             commandQueue.size();
             while (!commandQueue.isEmpty()) {
                long now = System.currentTimeMillis();
                if (!connected) {
                   warnSafely(TAG, "process_cmd_runnable connectState = " + connected);
                   clearCommands(true);
                   continue;
                }
                boolean canSend;
                // A completed session allows a send only when the previous write has been
                // confirmed. An open session waits in 30 ms steps, and after 10 s in sync mode or
                // 5 s otherwise, resendBleCmd abandons it.
                if (bleCmdSessionCompleted) {
                   canSend = isAutoReconnect();
                } else {
                   SystemClock.sleep(30L);
                   if (isDescriptorWriting) {
                      if (now - lastActivityTime > 10000L) {
                         infoSafely(TAG, "process_cmd_runnable time out check in sync mode.");
                         resendBleCmd();
                      }
                      continue;
                   }
                   if (now - lastActivityTime > 5000L) {
                      infoSafely(TAG, "process_cmd_runnable : session time out.");
                      resendBleCmd();
                   }
                   continue;
                }
                // An unconfirmed write gets 5 s from lastActivityTime before it is treated as lost
                // and resent.
                if (!canSend) {
                   if (now - lastActivityTime > 5000L) {
                      warnSafely(TAG, "process_cmd_runnable writeCharacteristic time out.");
                      resendBleCmd();
                      continue;
                   }
                   SystemClock.sleep(30L);
                   continue;
                }
                byte[] cmd = commandQueue.remove(0);
                // Integer.toHexString drops leading zeros and is lowercase, so 0xA3 gives "a3" and
                // 0x0A gives "a".
                String cmdHex = Integer.toHexString(cmd[0] & 0xff);
                // while syncing only sync commands (0xa3) are sent
                if (isDescriptorWriting && !cmdHex.equalsIgnoreCase("a3")) {
                   warnSafely(TAG, "ignored process_cmd_runnable received cmd: " + cmdHex + " in sync state ");
                   continue;
                }
                // Frames that need no reply complete their session at once. needsSessionResponse
                // decides which frames wait.
                boolean waitResult = needsSessionResponse(cmdHex);
                infoSafely(TAG, "set cmd : " + HexUtils.toHexString(cmd) + ", waiting session result " + waitResult
                      + ", can Sending is: " + isAutoReconnect());
                // lastCommandBytes and lastActivityTime are set before the write, so a timeout
                // resends this frame.
                lastCommandBytes = cmd;
                lastActivityTime = now;
                int retries = 0;
                // A rejected write is tried again every 300 ms, up to 30 retries (about 9 s).
                // After that, sending is re-enabled and the frame is abandoned.
                while (!writeCharacteristicDirect(cmd)) {
                   if (++retries > 30) {
                      warnSafely(TAG, "writeCharacteristic failed after " + retries + " times retry.");
                      setReconnectEnabled(true);
                      break;
                   }
                   SystemClock.sleep(300L);
                }
                // A frame that needs a reply blocks the queue until dispatchCommand's
                // clearCommands or a timeout. Other frames mark the session complete straight
                // away.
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
          // Frames added after the loop found the queue empty would otherwise wait. The new thread
          // is started from the main thread, where writeBleCmd also starts it, so the null check
          // and the start do not race.
          if (!commandQueue.isEmpty()) {
             new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                   if (cmdThread == null) {
                      cmdThread = new Thread(cmdRunnable);
                      cmdThread.start();
                   }
                }
             });
          }
       }
    };
    /**
     * When true, resendBleCmd only broadcasts the lost frame and does not queue it again;
     * resendBleCmd also clears the flag.
     */
    private boolean isBinDataSending = false;

    /**
     * Packet position and target from 0x16 heart-data packets; the AA header fills heartDataIndex
     * and heartDataTarget.
     */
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
             // Elapsed time since lastEventTime in whole hours and whole minutes, both truncated:
             // 90 s gives 0 hours and 1 minute.
             long hours = (nowMillis - lastEventTime) / 3600000L;
             long minutes = (nowMillis - lastEventTime) / 60000L;
             infoSafely(TAG, "time expired hours: " + String.valueOf(hours));
             infoSafely(TAG, "time expired minutes: " + String.valueOf(minutes));
             DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
             // At most one whole minute since the last sync counts as nothing new. After a 3 s
             // pause, sync mode is left without sending anything.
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
             // Frame 0xA3 0x11 carries the local-seconds start time in bytes 2-5 and a checksum in
             // byte 19; the other bytes stay zero.
             cmd[0] = -93;
             cmd[1] = (byte) 17;
             timeOffset = getTimezoneOffset(calendar.getTimeInMillis());
             // timeOffset converts epoch milliseconds to device local time before the division. At
             // UTC+8, the instant at epoch 0 becomes 28,800.
             int seconds = (int) ((calendar.getTimeInMillis() + timeOffset) / 1000L);
             warnSafely(TAG, "last: " + seconds);
             // timestamp in little-endian order
             byte[] secondBytes = ByteConverter.intToBytes(seconds);
             // Byte 3 of intToBytes's result goes first, so the four bytes are written in reverse
             // of the order the converter returned.
             cmd[2] = secondBytes[3];
             cmd[3] = secondBytes[2];
             cmd[4] = secondBytes[1];
             cmd[5] = secondBytes[0];
             // addChecksum writes the low byte of the sum of bytes 0-18 into byte 19.
             byte[] packet = addChecksum(cmd, 20);
             // a3 is not among the types writeBleCmd refuses in sync mode, so this frame is queued
             // while the sync runs.
             writeBleCmd(packet);
          } catch (Exception e) {
             errorSafely(TAG, "sync_history_data_runnable exception: " + e.getMessage());
          }
       }
    };

    /**
     * Set by getOtaInfo2; device-info handling reads it to start fetching OTA data and then clears
     * it.
     */
    private boolean isOtaRunning = false;
    /**
     * startFileOta2 replaces it. handleScanResult reads its mOtaStarted and mIndividual flags.
     */
    private Ota ota = new Ota(this);

    /**
     * Static handlers and runnables, created once by initHandlers on the main looper and shared
     * across service instances. removePendingCallbacks and the discovery path cancel the runnables
     * through these handlers.
     */
    private static Handler reconnectDeviceHandler;
    private static Runnable reconnectDeviceRunnable;
    private static Handler discoveryHandler;
    private static Runnable discoveryRunnable;

    /**
     * Quiet period before an end-of-data callback. Each new packet reposts the callback, so the
     * end is reported 2 s after the last packet.
     */
    private int callbackDelay = 2000;

    /**
     * Runnable that takes string arguments before it runs; bleTask is one.
     */
    public interface ArgsRunnable extends Runnable {
       ArgsRunnable withArgs(String... strArr);
    }

    private int connectType;

    private Runnable connectTimeoutTask;

    private Handler gattTimeoutHandler;
    
    private Runnable stopLeDeviceRunnable;
    private int gender;
    private int age;
    private int height;
    private int weight;
    private boolean reconnectPending;
    private ScanCallback scanCallback;
    private Runnable heartbeatThread2;
    private boolean enableBackgroundReconnect;
    private int connTimeout;

    @Override
    public IBinder onBind(Intent intent) {
        warnSafely(TAG, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        infoSafely(TAG, "onCreate 2.9.32");
        // Constants and preferences are initialised before any code below reads them.
        BleConstants.init(getPackageName());
        PreferenceHelper.init(this);
        infoSafely(TAG, "onCreate " + BleConstants.ACTION_GATT_SERVICES_DISCOVERED);
        notifyBleState(0, false);
        // The handlers must exist before reconnectDevice runs, because its cleanup helpers post to
        // and cancel on them.
        initHandlers();
        // Not exported, so only broadcasts from inside the app reach this receiver.
        registerReceiver(bleStateReceiver, createIntentFilter(), RECEIVER_NOT_EXPORTED);
        // scanLeDevice needs mainHandler, so it is created before the first reconnect attempt.
        mainHandler = new Handler();
        // An empty string when no address was saved.
        this.deviceAddress = (String) PreferenceHelper.get("DEVICE_ADDRESS", "");
        // Reconnects with autoConnect to the saved address; an empty address makes connectAuto
        // return without connecting. scanCallback is built after this call, which works because
        // scanLeDevice(false) returns at its same-state check while no scan is running.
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
        // Sync mode is ended and silence mode set before the GATT is closed. Silence mode makes
        // writeBleCmd refuse c6 frames.
        isDescriptorWriting = false;
        silenceMode = true;
        infoSafely(TAG, "user disconnect device.");
        closeGatt();

        userDisconnected = true;

        infoSafely(TAG, "enter silence mode " + silenceMode + " mUserDisconnected " + userDisconnected);
        // The scan timers are cancelled before resetReconnectDevice stops the scan itself.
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
        // Releases any Wi-Fi request left from a file transfer and unbinds the process from that
        // network.
        releaseWifiNetwork();

        errorSafely(TAG, "Ble Service-onDestroy");
        unregisterReceiver(bleStateReceiver);
        stopForeground(true);
        super.onDestroy();
        // Kills the process only if bleState is still neither 0 nor 1. closeGatt above reports 0
        // unless it failed before that step.
        if (shouldKillProcess()) {
            android.os.Process.killProcess(android.os.Process.myPid());
            errorSafely(TAG, "killProcess");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        infoSafely(TAG, "onStartCommand");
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
        // bluetoothAdapter is assigned before the enabled check, so it stays set even when this
        // returns false. reconnectDevice does not use the return value.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            errorSafely(TAG, " Unable to obtain a BluetoothAdapter.");
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        errorSafely(TAG, "Initialize BluetoothManager.");
        return true;
    }

    /**
     * True when bleState is 2 or any value other than 0 and 1. writeBleCmd, cmdRunnable and
     * isConnectBt use it as the ready check.
     */
    private boolean shouldKillProcess() {
        return bleState != 0 && bleState != 1;
    }

    /**
     * True while connecting or connected. Reconnect and connect calls are refused in that state.
     */
    private boolean isStateActive() {
        return bleState != 0;
    }

    /**
     * Reads the hidden "mDeviceBusy" flag of the current GATT connection.
     */
    private boolean isDeviceBusy() {
        // Any reflection failure leaves the result false.
        boolean mDeviceBusy = false;
        try {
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

    /**
     * Returns the send-ready flag, not a reconnect setting.
     */
    private boolean isAutoReconnect() {
        return autoReconnect2;
    }

    /**
     * Only actions added here reach bleStateReceiver.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BleConstants.ACTION_GATT_CONNECTED);
        filter.addAction(BleConstants.ACTION_GATT_DISCONNECTED);
        filter.addAction(BleConstants.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BleConstants.ACTION_GATT_SERVICES_DISCOVERED_ERROR);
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
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        filter.addAction(BleConstants.ACTION_WIFI_CONNECT_RESULT);
        filter.addAction(BleConstants.ACTION_OTA_START);
        filter.addAction(BleConstants.ACTION_OTA_SUCCESS);
        return filter;
    }

    /**
     * The Wi-Fi network is released before the gate, so it is released even when the frame is
     * refused. The frame is 0x54 0x07.
     */
    private int notifyDownloadFtpFileCompleted2() {
        releaseWifiNetwork();
        if (!checkServiceState("notifyDownloadFtpFileCompleted0")) {
            // Every command method returns the authCode field, both when the gate refuses and
            // after a write, so the caller cannot tell the two apart from this value.
            return authCode;
        }
        byte[] cmd = new byte[20];
        byte b = 84;
        cmd[0] = b;
        byte b2 = 7;
        cmd[1] = b2;
        writeBleCmd(cmd);
        return authCode;
    }

    /**
     * Frame 0x54 0x13 0x01, queued ahead of frames already waiting.
     */
    private int openWifiApMode2() {
        if (!checkServiceState("openWifiApMode0")) {
            return authCode;
        }
        byte[] cmd = new byte[20];
        byte b = 84;
        cmd[0] = b;
        byte b2 = 19;
        cmd[1] = b2;
        byte b3 = 1;
        cmd[2] = b3;
        writeBleCmd(cmd, true);
        return authCode;
    }

    /**
     * Called on a drop, or on a discovery without usable characteristics. The queue is cleared,
     * state 0 is reported, and the drop time is marked for retryTask before the link is
     * disconnected.
     */
    private void reconnectFromDisconnect() {
        infoSafely(TAG, "enter reconnectFromDisconnect status = " + gattStatus);
        clearCommands(true);
        notifyBleState(0, true);
        disconnectTime = System.currentTimeMillis();
        isBound = true;
        infoSafely(TAG, "call disconnected");
        disconnect();
        if (bluetoothGatt == null) {
            warnSafely(TAG, "mBluetoothGatt null");
            return;
        }
        // After status 129, the same GATT object is reconnected following a 5 s sleep on the
        // calling thread. Other statuses schedule a fresh reconnectDevice 5 s later.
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
            // Stored in reconnectDeviceRunnable so that removePendingCallbacks can cancel it. The
            // auto flag is the negation of bleReady.
            reconnectDeviceRunnable = new Runnable() {
                @Override
                public void run() {
                    infoSafely(TAG, "call reconnectDevice");
                    reconnectDevice(!bleReady);
                }
            };
            reconnectDeviceHandler.postDelayed(reconnectDeviceRunnable, 5000);
            infoSafely(TAG, "delay " + 5000 + " ms for reconnectDevice ");
        }
        // Reset so that the next drop does not take the 129 path again.
        gattStatus = 0;
    }


    /**
     * Same steps as initCharacteristics; disconnect calls this one. Only the RX result decides
     * whether the error is logged.
     */
    private void initCharacteristic() {
        infoSafely(TAG, "service initCharacteristic.");
        boolean flag = enableCharacteristicByUuid(SampleGattAttributes.HJT_IBRACELETPLUS_RX);
        for (String characteristicUuid : characteristicUuids) {
            enableCharacteristicByUuid(characteristicUuid);
        }
        if (!flag)
            errorSafely(TAG, "connect charactistic error.");
    }

    /**
     * cancel(true) may interrupt the running task. The reference is dropped either way, so the
     * next start creates a new task.
     */
    private void cancelDownloadTask() {
        if (this.bleHelper != null && !bleHelper.isCancelled())
            bleHelper.cancel(true);
        bleHelper = null;
    }

    private void removeFtpTimeout() {
        if (ftpTimeoutHandler != null) {
            warnSafely(TAG, "Remove ftp download task timeout handler");
            ftpTimeoutHandler.removeCallbacks(ftpTimeoutRunnable);
            ftpTimeoutHandler = null;
        }
    }

    /**
     * Abandons the current session: re-enables sending, broadcasts the lost frame, and queues it
     * again 5 s later unless binary data was being sent or it is a c6 frame. The delayed runnable
     * keeps its own reference, because lastCommandBytes is nulled below.
     */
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
                final byte[] resendBytes = lastCommandBytes;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (resendBytes != null) {
                            writeBleCmd(resendBytes);
                            String logStr = "resending 1 data " + HexUtils.toHexString(resendBytes) + ", bBleCmdSessionCompleted " + bleCmdSessionCompleted;
                            warnSafely(TAG, logStr);
                        }
                    }
                }, 5000);
            }
        }
        isBinDataSending = false;
        lastCommandBytes = null;
    }

    /**
     * Cancels the stored reconnect and discovery runnables and stops the RetryManager. Anonymous
     * runnables posted elsewhere are not affected.
     */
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

    /**
     * Also stops any running scan through scanLeDevice(false).
     */
    private void resetReconnectDevice() {
        if (gattTimeoutHandler != null) {
            gattTimeoutHandler.removeCallbacks(connectGattTimeoutRunnable);
            warnSafely(TAG, "resetReconnectDevice removeCallbacks connectGattTimeoutRunnable.");
        }
        reconnectPending = false;
        scanLeDevice(false);
    }

    /**
     * Frame 0x3A with zeros, not gated by checkServiceState. A new Java array is already zero, so
     * the loop changes nothing before byte 0 is set.
     */
    private int sendZeroedCommand() {
        byte[] cmd = new byte[20];
        for (int i = 0; i < 20; i++) cmd[i] = 0;
        cmd[0] = 58;
        writeBleCmd(cmd);
        return authCode;
    }

    /**
     * Frame 0x54 0x08.
     */
    private int scanWifi2() {
        if (!checkServiceState("scanWifi0")) {
            return authCode;
        }
        byte[] cmd = new byte[20];
        byte b = 84;
        cmd[0] = b;
        byte b2 = 8;
        cmd[1] = b2;
        writeBleCmd(cmd);
        return authCode;
    }

    /**
     * One frame of type 0x22 per stored entry, with the entry's position in byte 1, so three
     * entries give frames numbered 0, 1 and 2. Multi-byte fields take ByteConverter.toBytes output
     * in index order. A null entry still sends an all-zero frame.
     */
    private int sendWeather2() {
        if (!checkServiceState("sendWeather2")) {
            return authCode;
        }
        for (int i = 0; i < weatherList.size(); i++) {
            final Weather weather = weatherList.get(i);
            byte[] cmd = new byte[20];
            try {
                if (weather != null) {
                    byte b = 34;
                    cmd[0] = b;
                    cmd[1] = (byte) i;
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
        return authCode;
    }

    /**
     * One sendAlarmInfo call per stored alarm. With an empty list nothing is sent, and authCode is
     * still returned.
     */
    private int setAlarms() {
        if (!checkServiceState("setAlarms")) {
            return authCode;
        }
        for (int i = 0; i < alarmList.size(); i++) {
            AlarmInfoItem item = alarmList.get(i);
            sendAlarmInfo(item);
        }
        return authCode;
    }

    /**
     * Frame 0x1B built from the stored profile fields.
     */
    private int setDeviceInfo2() {
        if (!checkServiceState("setDeviceInfo2")) {
            return authCode;
        }
        byte[] cmd = new byte[20];
        cmd[0] = (byte) 27;
        byte b;
        cmd[1] = (byte) (enableLight ? 1 : 0);
        cmd[2] = (byte) (enableNotify ? 1 : 0);
        // Each boolean is sent as 1 or 0. Quiet-time hours and minutes are cast to a byte, so values
        // above 255 keep only their low eight bits.
        cmd[5] = (byte) (enableQuite ? 1 : 0);
        cmd[6] = (byte) quiteStartHour;
        cmd[7] = (byte) quiteStartMin;
        cmd[8] = (byte) quiteEndHour;
        cmd[9] = (byte) quiteEndMin;
        // Inverted flag: byte 10 is 1 while calling is not enabled. Bytes 3 and 4 stay
        // zero.
        cmd[10] = (byte) (enableCalling ? 0 : 1);
        cmd[11] = (byte) (enableShortVideo ? 1 : 0);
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
        // Example: lightDegree 3 gives byte 13 = 60, and the default 4 gives 80.
        cmd[13] = b;
        writeBleCmd(cmd);
        return authCode;
    }

    /**
     * Frame 0x01: local seconds from ByteConverter.toBytes in bytes 1-4, the raw offset in whole
     * hours in byte 5, and zeros after that.
     */
    private int setDeviceTime2() {
        if (!checkServiceState("setDeviceTime")) {
            return authCode;
        }
        Calendar lastCalendar = Calendar.getInstance();
        byte[] cmd = new byte[20];
        timeOffset = getTimezoneOffset(lastCalendar.getTimeInMillis());
        // Local seconds are epoch milliseconds plus the current offset, divided by 1000 and cast
        // to int.
        int timeMillis = (int) ((lastCalendar.getTimeInMillis() + timeOffset) / 1000);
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
        // The raw offset leaves out daylight saving and is divided as integers. UTC+5:30 is
        // 19,800,000 ms and gives 5; UTC-3 gives -3.
        cmd[5] = (byte) (TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000));
        for (int j = 6; j < 20; j++) cmd[j] = 0;
        writeBleCmd(cmd);
        return authCode;
    }

    /**
     * Frame 0x02: the gender-marked age in byte 1, then height, weight and stride as single bytes.
     */
    private int setUserInfo2() {
        if (!checkServiceState("setUserInfo")) {
            return authCode;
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
        // Example: gender 1 with age 30 gives 128 | 30 = 158 (0x9E); any other gender sends 30.
        cmd[1] = (byte) genderAge;
        cmd[2] = (byte) height;
        cmd[3] = (byte) weight;
        cmd[4] = (byte) stride;
        writeBleCmd(cmd);
        return authCode;
    }

    /**
     * 启动重连
     */
    private void startReconnect() {
        // Used by RetryManager's give-up callback.
        reconnectDevice(true);
    }

    private void releaseConnectionManager() {
        connectionManager.retry();
    }


    private void syncDeviceTime() {
        setDeviceTime2();
    }


    /**
     * Null when there is no GATT or when getServices throws. displayGattServices treats null as a
     * failure.
     */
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
            enableCharacteristicByUuid(characteristicUuid);
        }
        if (!flag) errorSafely(TAG, "connect charactistic error.");
    }

    /**
     * Each handler is made once per process, because the fields are static. A second service
     * instance reuses the handlers of the first.
     */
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
        // Chinese gets a region suffix by comparing the display country with the Chinese name of
        // China. getDisplayCountry uses the default display locale, so under other display
        // languages the comparison fails and -TW is chosen. Other languages get their own country
        // code, for example "en-US", or "en-" when the locale has none.
        if (language.endsWith("zh")) {
            boolean isCN = "中国".equalsIgnoreCase(locale.getDisplayCountry());
            if (isCN) {
                languageCountry += "-CN";
            } else {
                languageCountry += "-TW";
            }
        } else {
            languageCountry += "-" + country;
        }
        Log.i(TAG, "setLanguage2 " + languageCountry);
        // The tag is built before the gate, so a refused call still logs it.
        if (!checkServiceState("setLanguage2")) {
            return authCode;
        }
        byte[] cmd = new byte[20];
        try {
            byte[] contentByte = languageCountry.getBytes(StandardCharsets.UTF_8);
            byte b = 33;
            cmd[0] = b;
            // At most 19 bytes fit after the type byte. A tag of 19 bytes or fewer is copied
            // whole, and one of 20 bytes or more is cut to 18.
            System.arraycopy(contentByte, 0, cmd, 1, contentByte.length > 19 ? 18
                    : contentByte.length);
        } catch (Exception e) {
            warnSafely(TAG, "exception: " + e.getMessage());
        }
        writeBleCmd(cmd);
        return authCode;
    }


    /**
     * An empty ScanFilter matches every advertiser; handleScanResult does the filtering later.
     */
    private void startScan2() {
        ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode).build();
        ScanFilter scanFilter = new ScanFilter.Builder().build();
        List<ScanFilter> filterList = new ArrayList<>();
        filterList.add(scanFilter);
        // getBluetoothLeScanner returns null while the adapter is off. No scan starts then, but
        // handlerReady is still set.
        if (bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(filterList, settings, scanCallback);
        }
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


    /**
     * Frame 0x54 0x11.
     */
    private int getDeviceSystemStateInfo2() {
        if (!checkServiceState("getDeviceSystemStateInfo0")) {
            return authCode;
        }
        byte[] cmd = new byte[20];
        byte b = 84;
        cmd[0] = b;
        byte b2 = 17;
        cmd[1] = b2;
        for (int i = 2; i < 20; i++) cmd[i] = 0;
        writeBleCmd(cmd);
        return authCode;
    }


    /**
     * Frame 0x53 0x01; the reply arrives as type 53 in dispatchCommand.
     */
    private int getEqInfo2() {
        if (!checkServiceState("getEqInfo0")) {
            return authCode;
        }
        byte[] cmd = new byte[20];
        byte b = 83;
        cmd[0] = b;
        byte b2 = 1;
        cmd[1] = b2;
        writeBleCmd(cmd);
        return authCode;
    }


    /**
     * Frame 0x54 0x05.
     */
    private int getMediaFileState2() {
        if (!checkServiceState("getMediaFileState0")) {
            return authCode;
        }
        byte[] cmd = new byte[20];
        byte b = 84;
        cmd[0] = b;
        byte b2 = 5;
        cmd[1] = b2;
        writeBleCmd(cmd);
        return authCode;
    }


    /**
     * Frame 0x42; the reply arrives as type 42.
     */
    private int getDeviceDialCustom2() {
        if (!checkServiceState("getDeviceDialCustom0")) {
            return authCode;
        }
        byte[] cmd = new byte[20];
        byte b = 66;
        cmd[0] = b;
        writeBleCmd(cmd);
        return authCode;
    }


    /**
     * Frame 0x0C; getOtaInfo2 also sends it.
     */
    private int getDeviceInfo2() {
        if (!checkServiceState("getDeviceInfo2")) {
            return authCode;
        }
        byte[] cmd = new byte[20];
        byte b = 12;
        cmd[0] = b;
        writeBleCmd(cmd);
        return authCode;
    }


    /**
     * Starts an RSSI read; the value arrives later through onReadRemoteRssi.
     */
    private int getDeviceRssi2() {
        if (!checkServiceState("getDeviceRssi0")) {
            return authCode;
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.readRemoteRssi();
        }
        return authCode;
    }


    /**
     * Close path for a user-requested disconnect: clears the queue, reports 0, marks the drop for
     * retryTask and closes the GATT.
     */
    private void closeConnection2() {
        infoSafely(TAG, "closeConnection");
        clearCommands(true);
        notifyBleState(0, true);
        disconnectTime = System.currentTimeMillis();
        isBound = true;
        isClosing = true;
        infoSafely(TAG, "close");
        closeGatt();
        gattStatus = BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * Frame 0x54 0x10, followed by up to 18 bytes of val in the platform default charset.
     */
    private int setAILang2(String val) {
        if (!checkServiceState("setAILang")) {
            return authCode;
        }
        byte[] cmd = new byte[20];
        byte b = 84;
        cmd[0] = b;
        byte b2 = 16;
        cmd[1] = b2;
        for (int i = 2; i < 20; i++) cmd[i] = 0;
        byte[] valBytes = val.getBytes();
        for (int j = 0; j < valBytes.length && j < 18; j++) {
            cmd[j + 2] = valBytes[j];
        }
        writeBleCmd(cmd);
        return authCode;
    }

    /**
     * Frame 0x07 with byte 1 set to 1 for Bluetooth mode and 0 otherwise.
     */
    private int setPhoneMode(boolean isBlueTooth) {
        if (!checkServiceState("setPhontMode")) {
            return authCode;
        }
        byte[] cmd = new byte[20];
        byte b = 7;
        cmd[0] = b;
        byte b2 = 1;
        if (isBlueTooth) {
            cmd[b2] = b2;
        } else {
            cmd[b2] = 0;
        }
        writeBleCmd(cmd);
        return authCode;
    }


    private int setWifiHotSpotInfo2(String s, String s2) {
        if (!checkServiceState("setWifiHotSpotInfo0")) {
            return authCode;
        }
        // ftpTimeoutSeconds is set before sending, even if sendWifiInfo fails.
        ftpTimeoutSeconds = 60;
        return setWifiHotSpotInfoCore(s, s2);
    }
    private static Runnable sharedRunnable;
    private Runnable scanLeDeviceRunnable;
    private Runnable pendingRunnable;
    private Thread syncHistoryThread = null;
    public boolean isScanning = false;
    private Thread workerThread;
    private int connectionStatus;
    private boolean reconnectAfterScan;
    private boolean syncHistoryEnabled;
    private boolean scanStarted;

    // Sends SSID and password in pieces of up to 17 bytes; the high bit of byte 2 marks the last piece
    private int setWifiHotSpotInfoCore(String ssid, String password) {
        if (!checkServiceState("setWifiHotSpotInfoCore")) {
            return authCode;
        }
        byte[] ssidBytes = ssid.getBytes();
        // The piece count is the byte length divided by 17, rounded up. A 20-byte SSID gives 2
        // pieces: the first has byte 2 = 0x00 and 17 bytes, the last has 0x81 and 3 bytes. An
        // empty SSID sends nothing.
        int totalSsidPiece = ssidBytes.length / 17 + (ssidBytes.length % 17 == 0 ? 0 : 1);
        sendQuietly(TAG, "bytes.length: " + ssidBytes.length);
        sendQuietly(TAG, "totalSsidPiece: " + totalSsidPiece);
        for (int piece = 0; piece < totalSsidPiece; piece++) {
            byte[] data = new byte[20];
            data[0] = 84;
            data[1] = 1;
            int lastPiece = totalSsidPiece - 1;
            data[2] = (byte) ((piece == lastPiece ? 1 : 0) << 7 | piece);
            int curMaxCount;
            if (piece == lastPiece) {
                curMaxCount = ssidBytes.length - piece * 17;
            } else {
                curMaxCount = 17;
            }
            sendQuietly(TAG, "curMaxCount: " + curMaxCount);
            for (int index = 0; index < curMaxCount; index++) {
                data[index + 3] = ssidBytes[piece * 17 + index];
            }
            writeBleCmd(data);
        }
        // The password follows the same scheme with subtype 2. The device receives all SSID pieces
        // first.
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
            writeBleCmd(data);
        }
        return authCode;
    }

    /**
     * true enters sync mode and starts a new sync thread; false interrupts the current thread. An
     * interrupt does not cut SystemClock.sleep short, and the false path leaves
     * isDescriptorWriting as it was.
     */
    private void syncHistoryDataNow(boolean enabled) {
        this.syncHistoryEnabled = enabled;
        if (enabled) {
            prepareHistorySync(true);
            syncHistoryThread = new Thread(syncHistoryRunnable);
            syncHistoryThread.start();
            return;
        }
        if (syncHistoryThread != null) {
            warnSafely(TAG, "syncHistoryDataNow " + enabled);
            syncHistoryThread.interrupt();
            syncHistoryThread = null;
        }
    }

    /**
     * Keeps the GATT object so it can be reconnected. The outcome arrives as a state-0 callback,
     * where userDisconnected decides between closing and reconnecting.
     */
    protected void disconnect() {
        try {
            errorSafely(TAG, "bluetooth gatt disconnect");
            resetReconnectDevice();
            removePendingCallbacks();
            notifyBleState(0, false);

            if (bluetoothGatt == null) {
                warnSafely(TAG, "mBluetoothGatt is null");
                return;
            }
            if (connectionManager != null) {
                connectionManager.stop();
            }
            // disconnect() keeps the object, and initCharacteristic then works on the
            // characteristics found by the last discovery.
            bluetoothGatt.disconnect();
            initCharacteristic();
        } catch (Exception e) {
            errorSafely(TAG, "disconnect exception: " + e.getMessage());
        }
    }

    // A call is refused while the service is in an error state
    private boolean checkServiceState(String name) {
        infoSafely(TAG, "called RemoteService " + name);
        // A call is refused only when both hold: connectionStatus is non-zero and authCode is
        // not 200. With connectionStatus 0 every call passes.
        if (connectionStatus != 0 && authCode != 200) {
            errorSafely(TAG, "called " + name + " error:" + authCode);
            return false;
        }
        return true;
    }

    private void logWifiConnected(String info) {
        warnSafely(TAG, "ftp onWifiConnected : " + info);
    }

    private int startFactoryTestMode(boolean enable) {
        if (!checkServiceState("startFactoryTestMode0")) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 80;
        if (enable) {
            data[1] = 1;
        } else {
            data[1] = 0;
        }
        writeBleCmd(data);
        return authCode;
    }

    // Uses the cached dial market content until it expires, otherwise requests the latest one
    private int getDialServerInfo(String param) {
        if (!checkServiceState("getDialServerInfo0")) {
            return authCode;
        }
        long now = System.currentTimeMillis() / 1000L;
        long expireTimestamp = (Long) PreferenceHelper.get("DIALMARKET_EXPIRE_TIMESTAMP", Long.valueOf(0L));
        String json = (String) PreferenceHelper.get("DIALMARKET_JSON", "");
        // A cache hit needs the current time in seconds to be at or before the stored expiry and a
        // stored body. Otherwise each call starts a new request thread.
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
            new Thread(bleTask.withArgs(param)).start();
        }
        return authCode;
    }

    // Next four-digit ANCS uid; the list is cleared once it reaches 9999 items
    private String nextAncsUid() {
        boolean empty = ancsItems.isEmpty();
        int uid = 0;
        if (!empty) {
            int size = ancsItems.size();
            ArrayList<AncsItem> list = ancsItems;
            if (size >= 9999) {
                list.remove(0);
                ancsItems.clear();
            } else {
                // The next uid is the last item's uid plus one, in four digits: "0041" becomes
                // "0042". An empty list gives "0000".
                uid = Integer.parseInt(list.get(list.size() - 1).getAncsUid()) + 1;
            }
        }
        return String.format(Locale.ENGLISH, "%1$04d", Integer.valueOf(uid));
    }

    private void reconnectDevice(boolean auto) {
        // While a connection is in progress or up, only the current state is reported to the
        // client.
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
            // The manager and adapter are fetched anew, and any scan and pending reconnect are
            // cancelled. Then auto picks connectAuto (autoConnect true) or connectManual (a direct
            // connection).
            bluetoothManager = null;
            bluetoothAdapter = null;
            initialize();
            resetReconnectDevice();
            removePendingCallbacks();
            String address = deviceAddress;
            // A null address skips connecting; connectAuto also refuses an empty one.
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

    /**
     * Frame 0x03; the reply arrives as type 03.
     */
    private int getCurSportData() {
        if (!checkServiceState("getCurSportData")) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 3;
        writeBleCmd(data);
        return authCode;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure
     * resources are released properly.
     */
    protected void closeGatt() {
        // gattState -1 lets the next connection's first callback through the duplicate filter.
        // After close, this GATT delivers no further callbacks.
        try {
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
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 52;
        writeBleCmd(data);
        return authCode;
    }

    /**
     * Returns true only when BleConstants.protocolType is 2 and the type is c4, f1-f9 or fb-ff.
     * The other branch can only return false, so under other protocol types no frame waits for a
     * reply.
     */
    private boolean needsSessionResponse(String cmdType) {
        String[] noResponseTypes = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "0A", "0B", "0C", "0D", "0F", "11", "13",
                "14", "15", "16", "17", "18", "19", "1A", "1B", "1C", "1D", "1E", "1F", "21", "23", "24", "25", "26",
                "27", "28", "29", "2A", "2B", "2C", "2D", "2E", "2F"};
        String[] responseTypes = {"c4", "f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "fb", "fc", "fd", "fe", "ff"};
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

    /**
     * A timeout of 0 or less falls back to 60 s; 120 gives a 2-minute stall timer for the later
     * download.
     */
    private int setWifiHotSpotInfoEx(String ssid, String password, int timeout) {
        if (!checkServiceState("setWifiHotSpotInfoEx0")) {
            return authCode;
        }
        if (timeout <= 0) {
            ftpTimeoutSeconds = 60;
        } else {
            ftpTimeoutSeconds = timeout;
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
            // Each earlier GATT is closed before a new one is opened, so at most one connection
            // opened here stays alive.
            for (BluetoothGatt gatt : gattList) {
                if (gatt != null) {
                    gatt.close();
                }
            }
            gattList.clear();
            // autoConnect false asks for a direct connection over the LE transport.
            bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

            gattList.add(bluetoothGatt);
            infoSafely(TAG, "Trying to create a new connection.");
            // State 1 until onConnectionStateChange reports the result.
            notifyBleState(1, false);
        } catch (Exception e) {
            warnSafely(TAG, "connectManual exception: " + e.getMessage());
            notifyBleState(0, false);
            return false;
        }
        return true;
    }

    /**
     * Frame 0x78 with the flag in byte 1, queued ahead of frames already waiting.
     */
    private int setGSensorIndState(boolean enable) {
        if (!checkServiceState("setGSensorIndState0")) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 120;
        data[1] = (byte) (enable ? 1 : 0);
        writeBleCmd(data, true);
        return authCode;
    }

    /**
     * Frame 0x20; the reply arrives as type 20.
     */
    private int getBandFunction2() {
        if (!checkServiceState("getBandFunction20")) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 32;
        writeBleCmd(data);
        return authCode;
    }

    /**
     * Frame 0x1D with the format byte.
     */
    private int setHourFormat(int format) {
        if (!checkServiceState("setHourFormat2")) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 29;
        data[1] = (byte) format;
        writeBleCmd(data);
        return authCode;
    }

    /**
     * Frame 0x1F.
     */
    private int getDeviceCode() {
        if (!checkServiceState("getDeviceCode0")) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 31;
        writeBleCmd(data);
        return authCode;
    }

    /**
     * Frame 0x36; the reply arrives as type 36.
     */
    private int setDeviceWallpaperState(int state) {
        if (!checkServiceState("setDeviceWallpaperState0")) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 54;
        data[1] = (byte) state;
        writeBleCmd(data);
        return authCode;
    }

    // Feeds a fixed set of sample device frames through the hex data handler
    private void replayTestData() {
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
        // Each frame goes through dispatchCommand as a received notification would, including the
        // client callbacks and clearCommands.
        for (; index < 45; index++) {
            dispatchCommand(frames[index]);
        }
    }

    /**
     * Frame 0x52 with the four bytes from intToByteArray for each argument, in bytes 1-4 and 5-8.
     */
    private int setAppState(int first, int second) {
        if (!checkServiceState("setAppState0")) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 82;
        System.arraycopy(ByteConverter.intToByteArray(first), 0, data, 1, 4);
        System.arraycopy(ByteConverter.intToByteArray(second), 0, data, 5, 4);
        writeBleCmd(data);
        return authCode;
    }

    /**
     * Frame 0x1A with the goal's four bytes from intToBytes, in the order they are returned.
     */
    private int setGoal(int goal) {
        if (!checkServiceState("setGoal")) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 26;
        byte[] goalBytes = ByteConverter.intToBytes(goal);
        data[1] = goalBytes[0];
        data[2] = goalBytes[1];
        data[3] = goalBytes[2];
        data[4] = goalBytes[3];
        writeBleCmd(data);
        return authCode;
    }

    /**
     * Debug log that swallows any exception.
     */
    private void sendQuietly(String tag, String message) {
        try {
            logDebug(tag, message);
        } catch (Exception e) {}
    }

    // The name is cut to its first 11 bytes
    private int setDeviceName(String name) {
        if (!checkServiceState("setDeviceName0")) {
            return authCode;
        }
        byte[] data = new byte[20];
        int index = 0;
        data[0] = 48;
        byte[] bytes = name.getBytes();
        int next;
        // Byte i of the name goes to frame byte i + 1, so "Band" fills bytes 1-4. Name bytes use
        // the platform default charset.
        for (; index < bytes.length && index < 11; index = next) {
            next = index + 1;
            data[next] = bytes[index];
        }
        writeBleCmd(data);
        return authCode;
    }

    /**
     * Frame 0x78 0x09 with the mode byte, queued ahead of frames already waiting.
     */
    private int setTouchMode(int mode) {
        if (!checkServiceState("setTouchMode0")) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 120;
        data[1] = 9;
        data[2] = (byte) mode;
        writeBleCmd(data, true);
        return authCode;
    }

    // A scan stops after 10 s and is restarted after 15 s while scanning stays enabled
    protected void scanLeDevice(boolean enable) {
        if (bluetoothAdapter != null) {
            infoSafely(TAG, "scanLeDevice " + enable);
            try {
                // A call matching the current isScanning returns here. isScanning stays true after
                // the 10 s stop, so another scanLeDevice(true) is ignored until
                // scanLeDevice(false) runs.
                if (isScanning == enable) {
                    infoSafely(TAG, "scanLeDevice ignored current state: " + isScanning);
                    return;
                }
                isScanning = enable;
                // scanStarted stays true after the first scan, so later calls cancel the timers
                // and stop the scanner before going on.
                if (scanStarted) {
                    Handler handler = mainHandler;
                    if (handler != null) {
                        handler.removeCallbacks(scanLeDeviceRunnable);
                        infoSafely(TAG, "removeCallbacks pre scan scanLeDeviceRunnable");
                        mainHandler.removeCallbacks(stopLeDeviceRunnable);
                        infoSafely(TAG, "removeCallbacks pre scan stopLeDeviceRunnable");
                    }
                    stopScan2();
                }
                if (enable) {
                    stopLeDeviceRunnable = new Runnable() {
                        @Override
                        public void run() {
                            stopScan2();
                            // After the 10 s stop, a pending reconnect-after-scan reconnects with
                            // autoConnect once at least one rescan cycle has been counted.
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
                            // The rescan increments scanCount and calls scanLeDevice(isScanning).
                            // While isScanning is still true, that call returns at the same-state
                            // check.
                            scanCount++;
                            scanLeDevice(isScanning);
                            if (mainHandler != null) {
                                mainHandler.removeCallbacks(stopLeDeviceRunnable);
                                infoSafely(TAG, "removeCallbacks stopLeDeviceRunnable");
                            }
                        }
                    };
                    mainHandler.postDelayed(scanLeDeviceRunnable, TIMEOUT_MS);
                    startScan2();
                    scanStarted = true;
                }
            } catch (Exception e) {
                warnSafely(TAG, "scanLeDevice exception: " + e.getMessage());
                return;
            }
        }
    }
    private int ancsPacketCount;

    private Runnable serviceDiscoveryRunnable;

    /**
     * Parses a space separated hex packet received from the device and forwards it to the callback.
     */
    private void dispatchCommand(String allCmd) {
        if (null == allCmd) {
            return;
        }
        try {
            // Tokens are the "%02X " pairs from broadcastUpdate, uppercase but compared ignoring
            // case. split drops the trailing empty token, so a 20-byte value gives 20 tokens.
            String[] cmd = allCmd.split(" ");
            String cmdType = "";
            if (cmd.length > 1) {
                cmdType = cmd[0];
            }
            if (!cmdType.equalsIgnoreCase("")) {
                infoSafely(TAG, "get cmd : " + allCmd);
            }
            // Values shorter than 20 bytes are ignored, including the heart-rate profile's single
            // decimal number.
            if (cmd.length < 20) {
                return;
            }

            // A time-set acknowledgement also triggers sending the language setting.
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
                // Multi-byte fields are little-endian: tokens are joined from the highest index
                // down, so bytes 10 27 00 00 become "00002710", which is 10,000. A value of
                // 0x80000000 or more makes parseInt throw, and processing continues in the catch
                // below.
                String timestr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                // Device times are local seconds. Subtracting timeOffset / 1000 gives epoch
                // seconds, 28,800 less at UTC+8.
                long dateTime = Integer.parseInt(timestr, 16) - timeOffset / 1000;
                String stepstr = cmd[8] + cmd[7] + cmd[6] + cmd[5];
                int steps = Integer.parseInt(stepstr, 16);
                String calorystr = cmd[12] + cmd[11] + cmd[10] + cmd[9];
                int calories = Integer.parseInt(calorystr, 16);
                String distancestr = cmd[16] + cmd[15] + cmd[14] + cmd[13];
                int distance = Integer.parseInt(distancestr, 16);
                // Sport time uses three bytes, 17-19.
                String sportTimeStr = cmd[19] + cmd[18] + cmd[17];
                int sportTime = Integer.parseInt(sportTimeStr, 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetCurSportData(0, dateTime, steps, calories, distance, sportTime, 0, 0);
                }

            } else if (cmdType.equalsIgnoreCase("13")) {
                infoSafely(TAG, "ongetcursportdata: success");
                // Same layout as 03 without sport time; calories and distance go in the last two
                // callback arguments.
                String timestr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                int dateTime = Integer.parseInt(timestr, 16) - timeOffset / 1000;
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
                // Byte 1 carries the device action code.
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
                infoSafely(TAG, "getdayabyday success " + timeOffset);
                // Fifteen samples follow the start time, one per minute, in bytes 5-19. Each
                // sample goes to the client as it is read, and the end callback is re-armed for 2
                // s after this packet.
                String timeStr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                long timestamp = Integer.parseInt(timeStr, 16) - timeOffset / 1000;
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
                // scheduleDayDataCallback reports type = first byte − 15, so 0x10 (16) gives 1
                // here and 0x11 (17) gives 2 below.
                scheduleDayDataCallback(cmd, true);

            } else if (cmdType.equalsIgnoreCase("11")) {
                infoSafely(TAG, "getdayabyday success");
                String timeStr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                long timestamp = Integer.parseInt(timeStr, 16) - timeOffset / 1000;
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
                // Live reading: the time in bytes 1-4, then one byte each for the beat and blood
                // values.
                String timestr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                long dateTime = Integer.parseInt(timestr, 16) - timeOffset / 1000;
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
                // FF in byte 1 ends the heart data. AA carries the packet index in byte 2 and a
                // target count in bytes 7-8.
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
                    long timestamp = Integer.parseInt(timeStr, 16) - timeOffset / 1000;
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
                // Byte 2 is the packet counter. Success is reported only for the reply to the last
                // packet, whose number sendNotification stored in ancsPacketCount.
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
                // Twelve feature bytes from positions 1-12 are turned into bit flags and
                // concatenated in that order.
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
                // 22 carries no data and is reported as device action 5.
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
                // Five single-byte values from bytes 1-5.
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

                    // Bytes 17-19 hold the upper nibbles of the six readings' first values, two
                    // per byte, high nibble first.
                    int highArray = Integer.parseInt(cmd[17], 16);
                    int lowArray = Integer.parseInt(cmd[18], 16);
                    int oxyArray = Integer.parseInt(cmd[19], 16);

                    // Six readings one minute apart follow the start time, two bytes each from
                    // byte 5.
                    String timeStr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                    long timestamp = Integer.parseInt(timeStr, 16) - timeOffset / 1000;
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
                        // Worked reading: a first byte of 0x35 and a second of 0x04 with highArray
                        // 0x90 give realHigh 0x05 | 0x90 = 149 and realLow 3 + 64 = 67.
                        int realLow = (high >> 4) + (low << 4);

                        if (serviceCallback != null)
                            serviceCallback.onGetMultipleSportData(1, time, realHigh, realLow);
                    }
                    // Re-arms the 2 s callback that reports type-2 data from this packet's bytes 5
                    // and 6.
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
                // Sensor state changes carry no data; 27 reports 1 and 28 reports 2.
                if (serviceCallback != null)
                    serviceCallback.onSensorStateChange(1, 0);

            } else if (cmdType.equalsIgnoreCase("28")) {
                if (serviceCallback != null)
                    serviceCallback.onSensorStateChange(2, 0);

            } else if (cmdType.equalsIgnoreCase("29")) {
                if (serviceCallback != null) {
                    // Current sport data: the type in byte 1, the time in 2-5, steps in 6-9 and
                    // calories in 10-13. The time is formatted as local text.
                    String typestr1 = cmd[1];
                    int dateType = Integer.parseInt(typestr1, 16);
                    String timestr1 = cmd[5] + cmd[4] + cmd[3] + cmd[2];
                    long dateTime = Integer.parseInt(timestr1, 16) - timeOffset / 1000;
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
                // Types 30 to 33 are plain acknowledgements.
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
                setAppId(appId);
                if (serviceCallback != null) {
                    serviceCallback.onDeviceTestCmd();
                }
            } else if (cmdType.equalsIgnoreCase("37")) {
                int state = Integer.parseInt(cmd[1], 16);
                if (serviceCallback != null) serviceCallback.onSetTemperatureMode(state);
            } else if (cmdType.equalsIgnoreCase("38")) {
                // Two 16-bit little-endian values, from bytes 1-2 and 3-4.
                int hour = Integer.parseInt(cmd[2] + cmd[1], 16);
                int second = Integer.parseInt(cmd[4] + cmd[3], 16);
                if (serviceCallback != null) serviceCallback.onGetTemperatureData(hour, second);
            } else if (cmdType.equalsIgnoreCase("39")) {
                infoSafely(TAG, "getdayabyday success " + timeOffset);
                // Three readings five minutes apart, each two 16-bit little-endian values. The
                // first reading uses bytes 5-6 and 7-8, the next 9-10 and 11-12.
                String timeStr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                long timestamp = Integer.parseInt(timeStr, 16) - timeOffset / 1000;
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
                // Re-arms the 2 s end callback, which reports type 12.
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
                // Dial information. Model and version stay as four-digit hex strings read
                // little-endian, so byte 1 = 34 and byte 2 = 12 give "1234".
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
                // Four single bytes.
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
                    // Subtype 0 carries the connection state and an error, with address tokens 4-9
                    // and name tokens 10-15 each joined as hex text. Subtypes 1 and 2 read bytes
                    // 2-18 as characters; the i < cmd.length - 1 bound stops them at 18.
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
                    // Bytes 1-4 are read as four characters.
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
                // Tokens 0-18, the type byte included, go into testData; byte 19 stays 0.
                byte[] testData = new byte[20];
                for (int i = 0; i < cmd.length - 1 && i < 20; i++) {
                    testData[i] = (byte) Integer.parseInt(cmd[i], 16);
                }
                if (serviceCallback != null) {
                    serviceCallback.onGetFactoryTestData(testData);
                }
            } else if (cmdType.equalsIgnoreCase("53")) {
                if (serviceCallback != null) {
                    // Type 0 acknowledges a set, and any other type answers a get. Each level is
                    // cast to byte first, so 0xF4 becomes -12. Levels beyond token 18 or beyond
                    // the stated length stay 0.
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
                // Step count in bytes 1-4, little-endian.
                String hexStr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                int steps = Integer.parseInt(hexStr, 16);
                if (serviceCallback != null) {
                    serviceCallback.onGetSportSteps(steps);
                }
            } else if (cmdType.equalsIgnoreCase("54")) {
                if (serviceCallback != null) {
                    int subCmd = Integer.parseInt(cmd[1], 16);
                    if (subCmd == 0x04) {
                        // Subtype 4: the Wi-Fi state in byte 2 and the device IP as four hex
                        // tokens in 3-6. The callback gets fixed FTP details (an empty user,
                        // password 123456, port 21), the same ones used for the download below.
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
                        // State 2 starts a download from the device. The hex IP, for example
                        // C0A80001, is split into the pairs C0, A8, 00 and 01; each pair goes
                        // through HexUtils.hexToDecimal, and the results are joined with dots.
                        // fileType 0x03 is passed in the retryTimes position, so the download gets
                        // three retries.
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
                            // Files go to the app's external files directory under DOWNLOAD_DIR.
                            // getExternalFilesDir returns null when storage is unavailable, which
                            // throws into the catch.
                            String savePath = getExternalFilesDir(BleConstants.DOWNLOAD_DIR).getPath() + "/";
                            startFtpDownloadTask(ftpIp, username, password, port, savePath, fileType);
                        }
                    } else if (subCmd == 0x06) {
                        // Subtype 6: the file count in bytes 2-5, little-endian.
                        int fileState = Integer.parseInt(cmd[5] + cmd[4] + cmd[3] + cmd[2], 16);
                        infoSafely(TAG, "call onGetDeviceFileState fileCount : " + fileState);
                        serviceCallback.onGetDeviceFileState(fileState);
                    } else if (subCmd == 0x09) {
                        int wifiSsidCount = Integer.parseInt(cmd[2], 16);
                        infoSafely(TAG, "call onGetWifiSsidCount ssidCount : " + wifiSsidCount);
                        serviceCallback.onGetWifiSsidCount(wifiSsidCount);
                    } else if (subCmd == 0x0A) {
                        // Subtype 0x0A: byte 2 holds the end flag (bit 7), a one-bit amount (bit
                        // 6) and a 6-bit index. Byte 3 is a signed signal level.
                        byte info = (byte) Integer.parseInt(cmd[2], 16);
                        int endFlag = (info & 0x80) >> 7;
                        int apAmount = (info & 0x40) >> 6;
                        int apContent = info & 0x3f;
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
                        // SSID bytes are collected as %XX escapes up to the first 00 token, and
                        // percent-decoded as UTF-8 when the end flag arrives. Tokens 48 69 00 give
                        // "%48%69" and then "Hi", and a multi-byte character split across packets
                        // is reassembled.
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
                                // A decoding failure leaves ssidContent empty, and the callback
                                // still runs.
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
                        // AP mode on: the phone joins the device's hotspot, named DEVICE_NAME plus
                        // a dash and the last four hex digits of the address. Band and
                        // AA:BB:CC:DD:EE:FF give Band-EEFF; the password is 12345678, with three
                        // retries. A null deviceAddress throws into the catch.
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
                    // Subtypes 3, 7, 8 and 9 carry settings and counts; any other subtype is
                    // g-sensor data.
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
                            // Nine 16-bit little-endian values: i = 0 joins tokens 3 and 2, and i
                            // = 8 joins tokens 19 and 18.
                            gsData[i] = HexParser.toInt(cmd[2 + i * 2 + 1] + cmd[2 + i * 2]);
                        }
                        serviceCallback.onGetGSensorData(subCmd, gsData);
                    }
                }
            } else if (cmdType.equalsIgnoreCase("40")) {
                if (serviceCallback != null) {
                    String timeStr = cmd[4] + cmd[3] + cmd[2] + cmd[1];
                    // Fifteen oxygen samples one minute apart, starting at byte 5.
                    long startTime = Integer.parseInt(timeStr, 16) - timeOffset / 1000;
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
                    // The last packet ends at startTime + 840 s, its fifteenth sample. A packet
                    // starting 23:31:00 matches at sample 14 and ends at 23:45:00. Other packets
                    // re-arm the delayed end callback instead.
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
                // An unknown type returns before clearCommands, so a frame waiting for a reply
                // keeps waiting until its timeout.
                Log.i(TAG, "unknown command");
                return;
            }
            // A recognised reply marks the pending session complete without dropping queued
            // frames.
            clearCommands(false);
        } catch (Exception e) {
            // Parsing errors, such as oversized values or malformed tokens, also complete the
            // session. In sync mode the history sync is then restarted from lastEventTime.
            clearCommands(false);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            errorSafely(TAG, "read exception: " + sw.toString());
            pw.close();
            if (isDescriptorWriting) {
                syncHistoryDataNow(false);
                syncHistoryDataNow(true);
            }
        }
    }

	private int discoveryCount;
	private Runnable scheduledRunnable;
	private Runnable followUpRunnable;
	/**
	 * Cleared together with the queue by clearCommands.
	 */
	private byte[] pendingCmd;
	private boolean cmdListReset;
	private boolean stateFlag;

	/**
	 * Frame 0x48 followed by up to 18 bytes of the id in the default charset.
	 */
	private int setAppId(String app) {
		if (!checkServiceState("setAppId0"))
			return authCode;

		byte[] cmd = new byte[20];
		cmd[0] = 0x48;
		byte[] chars = app.getBytes();
		for (int i = 0; i < chars.length && i < 18; i++) {
			cmd[1 + i] = chars[i];
		}
		writeBleCmd(cmd);
		return authCode;
	}

	public int setDeviceDialState2(int data) {
		if (!checkServiceState("setDeviceDialState0"))
			return authCode;
		// sending a dial command need clear queue first
		clearCommands(true);

		// Frame 0x35 with the dial state; the reply arrives as type 35.
		byte[] cmd = new byte[20];
		cmd[0] = 0x35;
		cmd[1] = (byte) data;
		writeBleCmd(cmd);

		return authCode;
	}

	/**
	 * cmdListReset is set and the pending session marked complete on every call. The queue and the
	 * pending command are dropped only when clearQueue is true.
	 */
	private void clearCommands(boolean clearQueue) {
		cmdListReset = true;
		bleCmdSessionCompleted = true;
		if (clearQueue) {
			infoSafely(TAG, "clear cmd list");
			commandQueue.clear();
			pendingCmd = null;
		}
	}

	/**
	 * Frame 0x46 with up to four bytes from hexStringToBytes(crc).
	 */
	private int setContactCrc2(String crc) {
		if (!checkServiceState("setContactCrc0"))
			return authCode;

		byte[] cmd = new byte[20];
		cmd[0] = 0x46;
		byte[] crcBytes = ByteConverter.hexStringToBytes(crc);
		for (int i = 0; i < crcBytes.length && i < 4; i++) {
			cmd[1 + i] = crcBytes[i];
		}
		writeBleCmd(cmd);
		return authCode;
	}

	/**
	 * 
	 * @param enableSamplingTemp
	 *            true 开启，false 关闭
	 */
	private int setTemperatureMode2(boolean enableSamplingTemp) {
		// Frame 0x37 with 1 to start sampling and 0 to stop; the reply arrives as type 37.
		if (!checkServiceState("setTemperatureMode2"))
			return authCode;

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
		return authCode;
	}

	/**
	 * Enables the first characteristic whose UUID matches, ignoring case. Returns false before any
	 * discovery or when nothing matches.
	 */
	private boolean enableCharacteristicByUuid(String uuid) {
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
		if (!checkServiceState("setEqInfo20"))
			return authCode;
		byte[] cmd = new byte[20];
		cmd[0] = 0x53;
		cmd[1] = 0x00;
		cmd[2] = (byte) type;
		cmd[3] = (byte) color;
		cmd[4] = (byte) eqbandCount;
		if (eqbandCount >= 10 && eqbandCount <= 15) {
			for (int i = 0; i < eqbandCount; i++) {
				int eq = levels[i];
				cmd[5 + i] = (byte) eq;
			}
		}
		writeBleCmd(cmd);
		return authCode;
	}

	/*
	 * 设备震动
	 */
	private int sendVibration(int millis) {
		if (!checkServiceState("sendVibrationSignal"))
			return authCode;
		// 第0个字节为 命令的类型 0x04 表示的是震动命令
		// 第1个字节范围为0 ~ 10，超出范围时取 10
		if (millis < 0 || millis > 0x0A) {
			millis = 10;
		}
		byte[] cmd = new byte[20];
		cmd[0] = 0x04;
		cmd[1] = (byte) (millis);
		writeBleCmd(cmd);
		return authCode;
	}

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
		if (!checkServiceState("setOfflineSpeechRecognition0")) {
			return authCode;
		}
		byte[] cmd = new byte[20];
		cmd[0] = 0x78;
		cmd[1] = 0x03;
		cmd[2] = (byte) (enable ? 1 : 0);
		writeBleCmd(cmd, true);
		return authCode;
	}

	private int setAiChatState2(boolean enable) {
		if (!checkServiceState("setAiChatState0")) {
			return authCode;
		}
		byte[] cmd = new byte[20];
		cmd[0] = 0x54;
		cmd[1] = (byte) 0x0f;
		cmd[2] = (byte) (enable ? 1 : 0);
		writeBleCmd(cmd, true);
		return authCode;
	}

    private void setReconnectEnabled(boolean enabled) {
        this.autoReconnect2 = enabled;
    }

    private int getDeviceBattery() {
        if (!checkServiceState("getDeviceBatery"))
            return authCode;

        byte[] cmd = new byte[20];
        cmd[0] = 0x0b;
        writeBleCmd(cmd);
        return authCode;
    }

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
		cmd[2] = (byte) ((crc > 5) ? 5 : crc);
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
		if (!checkServiceState("setPhoneMac0"))
			return authCode;

		byte[] cmd = new byte[20];
		cmd[0] = 0x49;
		byte[] chars = app.getBytes();
		for (int i = 0; i < chars.length && i < 18; i++) {
			cmd[1 + i] = chars[i];
		}
		writeBleCmd(cmd);
		return authCode;
	}

	public void warn(String TAG2, String msg) {
		Log.w(TAG2, msg);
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

		if (!checkServiceState("setDeviceCode0"))
			return authCode;

		writeBleCmd(new byte[] { 0x53, 0x00, (byte) deviceId_bit0_3, (byte) test_2_4, (byte) test_5_7,
				(byte) battery, (byte) stepCounterDetection, (byte) stepCounterLeftTime, (byte) stepCounterClearFlag,
				(byte) stepCounterInitCounterlow, (byte) stepCounterInitCounterHigh,
				(byte) stepCounterCurrentCounterlow, (byte) stepCounterCurrentCounterHigh,
				(byte) stepCounterCurrentStepLow, (byte) stepCounterCurrentStepHigh, (byte) stepCounterCurrentDataLow,
				(byte) stepCounterCurrentDataHigh, (byte) stepCounterCurrentYearLow, (byte) stepCounterCurrentYearHigh,
				(byte) stepCounterCurrentWeek });

		return authCode;
	}

	/*
	 * 设置手表模式，模式 1 ~ 4 各对应一组固定字节
	 */
	protected int setDeviceMode2(int mode) {
		if (!checkServiceState("setDeviceMode2"))
			return authCode;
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
		writeBleCmd(cmd);
		return authCode;

	}

	private int setSmsRspFlag(int crc) {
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
		if (!checkServiceState("setWorshipInfo0"))
			return authCode;
		byte[] cmd = new byte[20];
		cmd[0] = 0x78;
		cmd[1] = (byte) 0x07;
		cmd[2] = (byte) asrExpire;
		cmd[3] = (byte) asrPlayCount;
		writeBleCmd(cmd, true);
		return authCode;
	}

	private int setDeviceCodeShort(int deviceCodeValue, int flag, int offset) {
		if (!checkServiceState("setDeviceCode0"))
			return authCode;

		byte[] cmd = new byte[20];
		cmd[0] = 0x4b;
		cmd[1] = (byte) deviceCodeValue;
		cmd[2] = (byte) flag;
		cmd[3] = (byte) offset;

		writeBleCmd(cmd);
		return authCode;
	}

	private int setAiConnectionMethod2(int mtuSize) {
		if (!checkServiceState("setAiConnectionMethod0")) {
			return authCode;
		}
		byte[] cmd = new byte[20];
		cmd[0] = 0x54;
		cmd[1] = 0x14;
		cmd[2] = (byte) mtuSize;
		writeBleCmd(cmd, true);
		return authCode;
	}

	private void startFtpDownloadTask(String server, String username, String password, int port, String localPath, int retryTimes) {
        if (!checkServiceState("startFtpDownloadTask0")) {
            return;
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (bleHelper == null || bleHelper.getStatus() == AsyncTask.Status.FINISHED) {
                    bleHelper = new FtpDownloadTask();
                    bleHelper.setContext(BluetoothLeService.this);
                    // The task receives its arguments as strings, in this order: server, port,
                    // user name, password, local path, retry count.
                    bleHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            server, String.valueOf(port), username, password, localPath, String.valueOf(retryTimes));
                    infoSafely(TAG, "FtpDownloadTask start executeOnExecutor.");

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
	 * Otherwise the current authCode is returned.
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
		return authCode;
	}

	// 设置进入休眠时间
	private int setIdleTime2(boolean enable) {
		if (!checkServiceState("setIdleTime")) {
			return authCode;
		}
		byte[] cmd = new byte[20];
		cmd[0] = 0x05;
		cmd[1] = (byte) (enable ? 1 : 0);
		writeBleCmd(cmd);
		return authCode;
	}

	private boolean writeCharacteristicDirect(byte[] bytes) {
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
            return writeBleCmd(bytes, false);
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

        wifiManager.removeNetworkSuggestions(Collections.singletonList(suggestion));
        int suggestionStatus = wifiManager.addNetworkSuggestions(Collections.singletonList(suggestion));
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
        releaseWifiNetwork();
        wifiNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Binding the whole process sends all later sockets, including the FTP task's,
                // over this Wi-Fi network until releaseWifiNetwork unbinds it.
                connectivityManager.bindProcessToNetwork(network);
                logWifiConnected(ssid);
            }

            @Override
            public void onUnavailable() {
                // The platform has already released this request; it must not be unregistered again.
                if (wifiNetworkCallback == this) {
                    wifiNetworkCallback = null;
                }
                notifyFtpConnectionFailed("Network unavailable", ssid, password, timeoutSeconds);
            }
        };
        connectivityManager.requestNetwork(request, wifiNetworkCallback);
    }

    // Drops the Wi-Fi request made for the FTP transfer and unbinds the process from its network.
    private void releaseWifiNetwork() {
        if (wifiNetworkCallback == null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(wifiNetworkCallback);
        connectivityManager.bindProcessToNetwork(null);
        wifiNetworkCallback = null;
    }

	private int setOption2(BleClientOption clientOptions) {
        // Options are applied only while authCode is 200; otherwise nothing is stored and the
        // code is returned as is.
        if (authCode != 200) {
            Log.e(TAG, "called setOption error:" + authCode);
            return authCode;
        }

        clientOption = clientOptions;
        infoSafely(TAG, "setOption");

        if (clientOption != null) {

            if (clientOption.getDeviceProfile() != null) {
                enableLight = clientOption.getDeviceProfile().isEnableLight();
                enableNotify = clientOption.getDeviceProfile().isEnableVibrate();
                enableQuite = clientOption.getDeviceProfile().isEnableQuite();
                quiteStartHour = clientOption.getDeviceProfile().getQuiteStartHour();
                quiteEndHour = clientOption.getDeviceProfile().getQuiteEndHour();
                quiteStartMin = clientOption.getDeviceProfile().getQuiteStartMin();
                quiteEndMin = clientOption.getDeviceProfile().getQuiteEndMin();
                enableCalling = clientOption.getDeviceProfile().isEnableCalling();
                enableShortVideo = clientOption.getDeviceProfile().isEnableShortVideo();
                wearMode = clientOption.getDeviceProfile().getWearMode();
                lightDegree = clientOption.getDeviceProfile().getLightDegree();
                infoSafely(TAG, "this.enableCalling:" + enableCalling);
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
            if (clientOption.getItemsTimer() != null && clientOption.getItemsTimer().size() > 0) {
                alarmList = clientOption.getItemsTimer();
            }
            if (clientOption.getWeather() != null) {
                this.weatherList = clientOption.getWeather();
            }

        }

        return authCode;
	}

	private int setIdleTimeQueued(boolean enable) {
		if (!checkServiceState("setIdleTime")) {
			return authCode;
		}
		byte[] cmd = new byte[20];
		cmd[0] = 0x23;
		cmd[1] = (byte) (enable ? 1 : 0);
		writeBleCmd(cmd, true);
		return authCode;
	}

	/*
	 * 按天获取运动记录
	 */
	private int requestSportDataByDay(int historyDay) {
		if (!checkServiceState("getMultipleSportDataByDay"))
			return authCode;
		byte[] cmd = new byte[20];
		cmd[0] = 0x25;
		cmd[1] = (byte) (historyDay);
		writeBleCmd(cmd);
		return authCode;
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
	private Runnable heartbeatTask;
	private Runnable dayDataTask;
	private Runnable oxygenEndTask;



	private int setECardInfoCrc2(ECardInfo card) {
		if (!checkServiceState("setECardInfoCrc0"))
			return authCode;
		int crc = 0;

		List<ECardInfoItem> dataList = new ArrayList<>();

		dataList = card.getItemsECard();
		for (int i = 0; i < dataList.size() && i < 10; i++) {
			crc += CrcUtils.calculate(CrcUtils.calculate(-1, dataList.get(i).getName()), dataList.get(i).getContent());
		}
		// 发送所有电子卡的数量和总CRC
		sendECardsTotalCrc(dataList.size(), crc);
		// 分别发送每个电子卡对应的CRC
		setECardItemCrc(dataList);
		return authCode;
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

	/**
	 * 用于连接状态的通知
	 *
	 * @param state
	 */
	private void notifyBleState(int state, boolean formEvent) {
		warnSafely(TAG, "onNotifyBleState: " + bleState + " -> " + state);
		bleState = state;
		try {
			if (serviceCallback == null)
				return;
			serviceCallback.onConnectStateChanged(state);
		} catch (Exception e) {
			warnSafely(TAG, "exception: " + e.getMessage());
		}
	}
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

	private int sendAlarmInfo(AlarmInfoItem alarmInfo) {
		if (!checkServiceState("setNormalAlarm0")) return authCode;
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

		return authCode;
	}



	private int setBpAdjust(int nSysVal, int nDiaVal) {
		if (!checkServiceState("setBPAdjust0")) return authCode;
		byte[] email = new byte[20];
		email[0] = 0x33;
		byte[] d1 = ByteConverter.intToBytes(nSysVal);
		email[1] = d1[0];
		email[2] = d1[1];
		byte[] d2 = ByteConverter.intToBytes(nDiaVal);
		email[3] = d2[0];
		email[4] = d2[1];
		writeBleCmd(email);

		return authCode;
	}

	private int setHeartRateMode2(boolean enable, int interval, int mode) {
		if (!checkServiceState("setHeartRateMode2")) return authCode;
		byte[] email = new byte[20];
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
		writeBleCmd(email, true);

		return authCode;
	}

	/**
	 * 	调取onGetDataByDayEnd的时候，先判断防止频繁调取
	 */
	private void scheduleDayDataCallback(String[] recordedData, boolean firstPack) {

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
					long timeCurr = Integer.parseInt(timeStr, 16) - timeOffset / 1000;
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
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				boolean result1 = bluetoothGatt.writeDescriptor(descriptor);
				infoSafely(TAG, "descriptor result: " + result1);
			}

			infoSafely(TAG, "descriptor " + descriptor);
		} catch (Exception e) {
			errorSafely(TAG, "setCharacteristicNotification exception: " + e.getMessage());
		}

	}

	private int setECardItemContent(ECardInfoItem itemEcard, boolean content) {
		if (!checkServiceState("setECardItemContent0")) return authCode;

		int emailIndex = itemEcard.getEcardId() % 16;
		String emailString = itemEcard.getName();
		if (emailString != null && !emailString.isEmpty()) {
			try {
				byte[] eBytes = emailString.getBytes(StandardCharsets.UTF_8);// 名称转byte数组
				int ePacketNum = eBytes.length / 15 + 1;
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
			return authCode;
		}
		return authCode;
	}

	private int sendPhoneCallState2(int musicCmd, int callCmd,int numberHex0,int numberHex1) {
		if (!checkServiceState("sendPhoneCallState0")) return authCode;
		byte[] email = new byte[20];
		email[0] = (byte) 0x43; // command
		email[1] = (byte) musicCmd;
		email[2] = (byte) callCmd;
		email[3] = (byte) numberHex0;
		email[4] = (byte) numberHex1;
		writeBleCmd(email);

		return authCode;
	}
	private int sendPhoneVolume2(int ringMin, int ringMax, int ringVol, int ringVolMax) {
		if (!checkServiceState("sendPhoneVolume0")) return authCode;
		byte[] email = new byte[20];
		email[0] = (byte) 0x49; // command
		email[1] = (byte) ringMin;
		email[2] = (byte) ringMax;
		email[3] = (byte) ringVol;
		email[4] = (byte) ringVolMax;
		writeBleCmd(email);
		return authCode;
	}

	// 编辑提醒
	private int setReminderText2(int rem_id, String strSummary) {
		if (!checkServiceState("setReminderText0")) return authCode;
		byte[] email = new byte[20];
		email[0] = (byte) 0x32; // command
		email[1] = (byte) rem_id;
		byte[] contentBytes = strSummary.getBytes();
		for (int i = 0; i < contentBytes.length && i < 18; i++) {
			email[i + 2] = contentBytes[i];
		}
		writeBleCmd(email);
		return authCode;
	}

	private int setIdleTime3(boolean enable){
		if (!checkServiceState("setIdleTime")) return authCode;
		byte[] email = new byte[20];
		email[0] = (byte) 0x3E; // command
		email[1] = (byte) (enable?1:0);
		writeBleCmd(email, true);
		return authCode;
	}

	private void scheduleMultiSportCallback(String[] res, boolean firstPack) {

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
								- timeOffset / 1000;
						mTimCurr = emsTime * 1000;
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						String _mHintTime = sdf.format(new Date(mTimCurr));
						int mOxygenVal = Integer.parseInt(res[5], 16); // O2Val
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
		if (!checkServiceState("getEcgData0")) return authCode;
		createDate += TimeZone.getDefault().getRawOffset() / 1000;
		byte[] email = new byte[20];
		int mask = 0x000000FF;
		email[0] = (byte) 0x2C; // command
		email[1] = (byte) (createDate & mask);
		email[2] = (byte) ((createDate & (mask << 8)) >> 8);
		email[3] = (byte) ((createDate & (mask << 16)) >> 16);
		email[4] = (byte) ((createDate & (mask << 24)) >> 24);
		writeBleCmd(email);
		return authCode;
	}



	/**
	 * 给固件发送短信回复的数量和CRC
	 */
	private int setSmsRspInfoCrc2(SmsRspInfo msgs) {
		if (!checkServiceState("setSmsRspInfoCrc0")) return authCode;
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
		return authCode;
	}


	// OTA 文件升级
	private int startFileOta2(int type, String path) {
		logDebug(TAG, "startFileOta0");
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
		ota = new Ota(this);
		ota.startOta(type, path, device);
		return 0;
	}
	private int setUuids(String[] characteristicUuids, String[] bgUuids, boolean ignoreCharacteristics){
		infoSafely(TAG, "setUuid0 " + ignoreCharacteristics);
		this.characteristicUuids = characteristicUuids;
		this.bgUuids = bgUuids;
		this.ignoreCharacteristics = ignoreCharacteristics;
		return authCode;
	}
    private int authResult;
    private int stride;
    private int unit;

    /**
     * The licence hosts (validate_sdk and gear_auth) can't be had here: the system property
     * keepfit.licenceServer (scheme://host:port) points both checks at a server on this machine.
     */
    static String licenceServer(String url) {
        String server = System.getProperty("keepfit.licenceServer");
        if (server == null || server.isEmpty()) {
            return url;
        }
        return server + java.net.URI.create(url).getRawPath();
    }

    /** Rethrows t as it is, checked or not, for the callers that declare what it may be. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /** History sync mode: while it holds, writeBleCmd admits only the history commands. */
    private void prepareHistorySync(boolean syncing) {
        isDescriptorWriting = syncing;
    }

    private void setSyncState(boolean syncing) {
        isDescriptorWriting = syncing;
    }

    /** The notification descriptor of the RX characteristic is written: the link can carry replies. */
    private void onNotifyDescriptorWritten() {
        sendAction(BleConstants.ACTION_DESCRIPTOR_WRITTEN);
    }

    public Object getFieldValue(Object obj, String name) throws IllegalAccessException, NoSuchFieldException {
        try {
            Field field = obj.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private int getTimezoneOffset(long timeMillis) {
        TimeZone tz = TimeZone.getDefault();
        return tz.getOffset(timeMillis);
    }
    private int stateValue;

    private boolean writeBleCmd(final byte[] cmd, boolean atFront) {

        if (cmd == null) {
            errorSafely(TAG, "writeBleCmd : cmd is null");
            return false;
        }

        String cmdType = Integer.toHexString(cmd[0] & 0xFF);
        if (!shouldKillProcess()) {
            errorSafely(TAG, "writeBleCmd : connect state is false, drop cmd " + HexUtils.formatBytes(cmd));
            return false;
        }

        if (silenceMode && cmdType.equalsIgnoreCase("c6")) {
            infoSafely(TAG, "writeBleCmd : silence mode, not allow cmd " + HexUtils.formatBytes(cmd));
            return false;
        }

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
                    commandQueue.remove(t);
                    infoSafely(TAG, "writeBleCmd remove pre cmd : " + HexUtils.formatBytes(t));
                }
            }
        }

        infoSafely(TAG, "writeBleCmd add " + HexUtils.formatBytes(cmd));
        if (atFront) {
            commandQueue.add(0, cmd);
        } else {
            commandQueue.add(cmd);
        }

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

        return true;
    }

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
                final int heartRate = characteristic.getIntValue(format, 1);
                sendQuietly(TAG, String.format("Received heart rate: %d", heartRate));

                intent.putExtra(BleConstants.EXTRA_DATA, String.valueOf(heartRate));

            } else {
                // For all other profiles, writes the data formatted in HEX.
                final byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);
                    for (byte byteChar : data) {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWithNetworkSuggestion(wifiManager, ssid, password, retryCount);
        } else {
            addAndEnableWifi(wifiManager, ssid, password, retryCount);
        }
    }



    private void addAndEnableWifi(WifiManager wifiManager, String ssid, String password, int retryCount) {
        String formattedSSID = "\"" + ssid + "\"";
        String formattedPassword = "\"" + password + "\"";
        int existingNetworkId = -1;
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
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
        expire_time = expire_time + 1000 * 3600 * 24;

        warnSafely(TAG, mac_id + " auth_flag " + auth_flag + ", compare " + System.currentTimeMillis() + ", expire time : " + expire_time);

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
        String gearAuthUrl = licenceServer("http://api.gearcenter.example:8081/gearcenter");
        warnSafely(TAG, "gear_auth url " + gearAuthUrl);
        warnSafely(TAG, "gear_auth req " + param.toString());
        HttpHelper.postJsonAsync(gearAuthUrl, param, new HttpHelper.StringCallback() {
            @Override
            public void onResponse(int i, String s) {
                warnSafely(TAG, "gear_auth " + i + " " + s);
                try {
                    if (i != 200) {
                        // A refused check closes the connection, as a nonzero flag does; the HTTP
                        // status itself is passed as the result.
                        closeGatt();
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

                if (authFlag != 0) {
                    closeGatt();
                } else {
                    long current_time = System.currentTimeMillis();
                    PreferenceHelper.put("DEVICE_AUTH_EXPIRE" + mac_id, current_time);
                    warnSafely(TAG, mac_id + " set expire time : " + current_time);
                }
            } else {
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
        if (nl_id != null && !nl_id.isEmpty() && nl_id.equals(lastNotifyText)) {
            // 与上一条推送的 nl_id 相同时不再发送，nl_id 不同则正常处理
            errorSafely(TAG, "same nl_id , id:" + lastNotifyText + " , nl_id ："
                    + nl_id + ",type:" + cmd + ",title:" + title + " , content :" + content);
            return false;
        }
        errorSafely(TAG, "not same nl_id , id:" + lastNotifyText + " , nl_id ："
                + nl_id + ",type:" + cmd + ",title:" + title + " , content :" + content);
        lastNotifyText = nl_id;
        String ancsUid;
        int Len = content.getBytes().length;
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
            queue[1] = (byte) (ancsPacketCount);
            queue[2] = (byte) (i);
            //ANCS
            if (i == 1) {
                queue[3] = (byte) (0x00);
                queue[4] = (byte) (cmd);
                byte[] uuid = ancsUid.getBytes();
                System.arraycopy(uuid, 0, queue, 5, uuid.length);
            } else if (i == 2) { //标题内容
                byte[] title_data = title.getBytes();
                System.arraycopy(title_data, 0, queue, 3
                        , title_data.length > 17 ? 17 : title_data.length);
            } else { //消息内容
                if (Len > 0) {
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
            int length = scanRecord[i++] & 0xFF;
            if (length == 0 || i >= scanRecord.length) {
                break;
            }
            length--;
            int type = scanRecord[i++] & 0xFF;
            if (type != 255) {
                i += length;
                continue;
            }
            if (i + 1 >= scanRecord.length) {
                break;
            }
            byte flag1 = scanRecord[i];
            byte flag2 = scanRecord[i + 1];

            if (flag1 == (byte) 0x4a && flag2 == (byte) 0x59) {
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
                    String mcustep = ByteConverter.byteToHex(data[1]) + ByteConverter.byteToHex(data[0]);
                    String mcucal = ByteConverter.byteToHex(data[3]) + ByteConverter.byteToHex(data[2]);
                    String mcudis = ByteConverter.byteToHex(data[5]) + ByteConverter.byteToHex(data[4]);
                    String mcuslp = ByteConverter.byteToHex(data[7]) + ByteConverter.byteToHex(data[6]);
                    String mcubat = ByteConverter.byteToHex(data[8]);
                    String mcubpm = ByteConverter.byteToHex(scanRecord[5]) + ByteConverter.byteToHex(scanRecord[6]);
                    serviceCallback.onScanCallback(
                            name,
                            device.getAddress(),
                            rssi, mcustep, mcucal,
                            mcudis, mcuslp, mcubat, mcubpm
                    );
                }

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
        if (checkServiceState("setIdleTime")) {
            byte[] write = new byte[20];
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
            return authCode;
        }

        return authCode;
    }

    private int setSleepTime2(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        if (checkServiceState("setSleepTime")) {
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
            return authCode;
        }
        return authCode;
    }

    private int getDataByDay2(int i, int i1) {
        if (checkServiceState("getDataByDay2")) {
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
            return authCode;

        }
        return authCode;
    }

    private int setAutoHeartMode2(boolean z, int i, int i1, int i2, int i3, int i4, int i5) {
        if (checkServiceState("setAutoHeartMode2")) {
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
            operation[6] = (byte) (i4 % 255);
            operation[7] = (byte) (1);
            writeBleCmd(operation);
            return authCode;

        }
        return authCode;
    }

    private int setHeartRateArea(boolean z, int i, int i1) {
        if (checkServiceState("setHeartRateArea")) {
            byte[] bArr = new byte[20];
            bArr[0] = (byte) 0x26;
            bArr[1] = (byte) (z ? 1 : 0);
            bArr[2] = (byte) i;
            bArr[3] = (byte) i1;
            writeBleCmd(bArr);
            return authCode;

        }
        return authCode;
    }

    private int getOtaInfo2(boolean z) {
        if (checkServiceState("getOtaInfo")) {
            isOtaRunning = true;
            ota.mOtaStarted   = z;
            getDeviceInfo2();
            return authCode;
        }
        return authCode;
    }

    private int setDeviceCode0(byte[] code){
        if (!checkServiceState("setDeviceCode0")) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = (byte) (0x1E);

        for (int i = 0; i < code.length && i < 19; i++) {
            data[i + 1] = code[i];
        }

        writeBleCmd(data);
        return authCode;
    }

    private int setEcgMode0(boolean isOpen, int delay) {

        if (!checkServiceState("setEcgMode0")) {
            return authCode;
        }
        byte[] data = new byte[20];

        data[0] = (byte) (0x2A);
        if (isOpen) {
            data[1] = 1;
        }
        data[2] = (byte) (delay);

        writeBleCmd(data);
        return authCode;
    }

    private int setReminder0(
            int timestamp,
            int ow, int th, int tu,
            int tf, int fr, int sa) {

        if (!checkServiceState("setReminder0")) {
            return authCode;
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
        return authCode;
    }

    private void scheduleOxygenEnd(String[] param, boolean delay){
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
                                -timeOffset/1000 + 840;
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
        if (delay) {
            handler.postDelayed(oxygenEndTask, callbackDelay);
        }
    }
    private Runnable dayDataTimeoutTask;

    public void logDebug(String tag, String msg) {
        Log.d(tag, msg);
        if (connecting) {
            HexUtils.writeLogFile(this, "[debug]" + tag + ":" + msg, BleConstants.LOG_PATH, BleConstants.LOG_NAME);
        }
    }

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
        if (!checkServiceState(smpl + 0)) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 0x41;
        data[1] = (byte) dianc0;
        data[2] = (byte) dianc1;
        data[3] = (byte) dianc23;
        data[4] = (byte) diancColorOrder;
        boolean result = writeBleCmd(data);
        return authCode;
    }


    /**
     * 设置女性提醒相关信息
     */
    private int sendFemaleReminder(boolean openOrClose, int timeInMinutes, int cycleLen, int preDays, int preType, int periods) {
        final String smpl = "setFemaleReminder";
        if (!checkServiceState(smpl + 0)) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 0x44;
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
        return authCode;
    }

    private int sendContactInfo(ContactInfo contactInfo) {
        final String smpl = "setContactInfo";
        if (!checkServiceState(smpl + 0)) {
            return authCode;
        }
        ArrayList<Integer> subItems = new ArrayList<>();
        List<ContactInfoItem> contactInfoItems = contactInfo.getItemsContact();
        for (int i = 0; i < contactInfoItems.size(); i++) {
            warnSafely(TAG, "setContactItem index: " + i);
            ContactInfoItem item = contactInfoItems.get(i);
            int lastOrNot = 0;
            if (i == contactInfoItems.size() - 1) {
                lastOrNot = 1;
            }
            sendContactItem(item, lastOrNot == 1);
        }
        return authCode;
    }

    //设置联系人(手机号)
    private int sendContactItem(ContactInfoItem item, boolean lastOrNot) {
        final String smpl = "setContactItem";
        if (!checkServiceState(smpl + 0)) {
            return authCode;
        }
        int contactId = item.getContactId();
        int contactIdx = contactId % 16;     //最大十六个互相传输
        String phone = item.getPhoneNum();
        String name = item.getContactName();
        warnSafely(TAG, "phoneNum: " + phone + " ， contactName: " + name);
        byte[] data = new byte[20];
        data[0] = 0x47;
        int a = (byte) contactIdx;
        data[1] = (byte) (a << 4);     //起始
        byte[] phoneArray = phone.getBytes();
        for (int i = 0; i < phoneArray.length; i++) {
            if (i < 18) {
                data[i + 2] = phoneArray[i];
            }
        }
        boolean res = writeBleCmd(data);
        try {
            byte[] phoneArr = name.getBytes(StandardCharsets.UTF_8);
            int per = phoneArr.length / 18;    //每次传输18个,最多3个包
            for (int i = 0; i <= per; i++) {
                //最终包需要将当前联系人写完(可能分多个包)
                if (i >= 3) {
                    break;
                }
                byte[] dataNames = new byte[20];
                dataNames[0] = 0x47;
                int b = (byte) (i + 1);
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
        return authCode;
    }

    //设置名片
    private int sendECardInfo(ECardInfo eCardInfo) {
        final String smpl = "setECardInfoContent";
        if (!checkServiceState(smpl + 0)) {
            return authCode;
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
        return authCode;
    }

    private int sendECardItem(ECardInfoItem item, boolean lastOrNot) {
        final String smpl = "setECardItemContent";
        if (!checkServiceState(smpl + 0)) {
            return authCode;
        }
        int cardId = item.getEcardId();
        cardId = cardId % 16;    //单个名片以16个为Id

        String content = item.getContent();
        if (content == null || content.isEmpty()) {
            return authCode;
        }
        try {
            byte[] arr = content.getBytes(StandardCharsets.UTF_8);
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
        return authCode;
    }

    //设置sms快捷回复
    private int sendSmsRspInfo(SmsRspInfo smsRspInfo) {
        final String smpl = "setSmsRspInfoContent";
        if (!checkServiceState(smpl + 0)) {
            return authCode;
        }
        new ArrayList<>();
        List<SmsRspInfoItem> items = smsRspInfo.getItems();
        for (int i = 0; i < items.size(); i++) {
            SmsRspInfoItem item = items.get(i);
            sendSmsRspItem(item, i == items.size() - 1);
        }
        return authCode;
    }


    private int sendSmsRspItem(SmsRspInfoItem item, boolean lastOrNot) {
        final String smpl = "setSmsRspItem";
        if (!checkServiceState(smpl + 0)) {
            return authCode;
        }
        int smsRspId = item.getSmsRspId();
        smsRspId = smsRspId % 16;

        String content = item.getContent();
        if (content == null || content.isEmpty()) {
            return authCode;
        }
        try {
            byte[] arr = content.getBytes(StandardCharsets.UTF_8);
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
        return authCode;
    }

    private void scheduleDayDataTimeout(String[] partsReq, boolean useLong) {
        if (dayDataTimeoutTask != null) {
            handler.removeCallbacks(dayDataTimeoutTask);
        }
        dayDataTimeoutTask = new Runnable() {
            @Override
            public void run() {
                if (serviceCallback == null) return;
                try {
                    String hexPart = partsReq[4] + partsReq[3] + partsReq[2] + partsReq[1];
                    int timestamp = Integer.parseInt(hexPart, 16);
                    // timeOffset is divided by 1000 with integer division before it is
                    // subtracted.
                    long adjusted = timestamp - (timeOffset / 1000);
                    serviceCallback.onGetDataByDayEnd(12, adjusted);
                } catch (Exception e) {
                    warnSafely(TAG, "exception: " + e.getMessage());
                }
            }
        };
        if (useLong) {
            handler.postDelayed(dayDataTimeoutTask, callbackDelay);
        }
    }

    private String buildOtaCommand(String partNum, String binPath, String binIndex, int areaLength, int areaBegin, int startAddr, int skipCallback, int isStart, int isPackEnd, int isEnd, int mode, int disconChecksum, int enterBl, int confirmBl1, int confirmBl2, int confirmType) {
        String indexHex = ota.translateBmpToBin(partNum, binPath, binIndex, areaLength, areaBegin, startAddr, skipCallback, isPackEnd, isEnd, isStart, mode, disconChecksum, enterBl, confirmBl1, confirmBl2, confirmType);
        return indexHex;
    }


    private int sendChatgptContent(int t, String str) {
        final String smpl = "setChatgptContent";
        if (!checkServiceState(smpl)) {
            return authCode;
        }
        if (str == null || str.isEmpty()) {
            return authCode;
        }
        try {
            int allSize = t == 1 ? 1600 : 384;
            byte[] arr = str.getBytes(StandardCharsets.UTF_8);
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
        return authCode;
    }

    private void sendECardsTotalCrc(int ecardNum, int crcTotal) {
        final String tmp = "setECardsTotalCrc";
        infoSafely(TAG, tmp + " start: " + Integer.toHexString(crcTotal));
        byte[] data = new byte[20];
        data[0] = 0x4C;
        data[1] = 0x01;
        int cardNum = (ecardNum > 10 ? 10 : ecardNum);   //如果超出最大个数,那么传输最大值
        data[2] = (byte) cardNum;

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
        if (!checkServiceState(smpl)) {
            return authCode;
        }
        byte[] data = new byte[20];
        data[0] = 0x40;
        data[1] = (byte) dayOffset;
        writeBleCmd(data);
        return authCode;
    }
    private int retryCount;
    private int mtuSize;
}
