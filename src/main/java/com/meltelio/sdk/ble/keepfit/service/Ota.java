/*
 * Drives a firmware over-the-air update through BluetoothLeService. checkOtaInfo gets an update
 * descriptor JSON from a preference cache or over HTTP, parseUpdateInfo checks whether this
 * device's address is eligible and whether the version is newer, and downloadFirmware fetches the
 * image and checks its MD5. startOta then builds an OtaBleController and, after three seconds,
 * connects and runs an OtaTransferTask. mFilePath, mOtaStarted, mDownloading, mOtaMode, mDevice
 * and mOtaController are shared across these steps and the async callbacks, and progress goes out
 * through serviceCallback.onGetOtaUpdate as a step and a percentage. translateBmpToBin also turns
 * an image file into a watch-dial binary through a native routine.
 */
package com.meltelio.sdk.ble.keepfit.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.meltelio.sdk.ble.keepfit.service.ota.OtaActions;
import com.meltelio.sdk.ble.keepfit.service.ota.OtaBleController;
import com.meltelio.sdk.ble.keepfit.service.ota.OtaController;
import com.meltelio.sdk.ble.keepfit.service.ota.OtaDataCodec;
import com.meltelio.sdk.ble.keepfit.service.ota.OtaGattCallbacks;
import com.meltelio.sdk.ble.keepfit.service.ota.OtaTransferTask;
import com.meltelio.sdk.ble.keepfit.service.utils.HexUtils;
import com.meltelio.sdk.ble.keepfit.service.utils.HttpHelper;
import com.meltelio.sdk.ble.keepfit.service.utils.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ota {
    private String mTag = getClass().getSimpleName();
    private BluetoothLeService mService;
    /**
     * Null until startOta creates it; startUpdate, startOtaService and onOtaSuccess all
     * dereference it, so startOta must come first.
     */
    private OtaController mOtaController = null;
    /**
     * Firmware image path, set by checkOtaInfo under the app's external files dir or passed
     * directly to startOta.
     */
    private String mFilePath = "";
    /**
     * First argument to onGetOtaUpdate; the second argument is one of the progress values below.
     */
    public static int STEP_DOWNLOAD = 1;
    public static int STEP_VERIFY = 2;
    public static int STEP_PREPARE = 3;
    public static int STEP_TRANSFER = 4;
    public static int STEP_FINISH = 5;
    public static int PROGRESS_NONE = 0;
    public static int PROGRESS_HALF = 50;
    public static int PROGRESS_FULL = 100;
    /**
     * A progress value above 100 that marks a failed step rather than a percentage.
     */
    public static int ERROR_CODE = 101;
    /**
     * MODE_SPECIAL selects dial state 2 in startOta, and only MODE_NORMAL calls finishOta on
     * success.
     */
    private int mOtaMode;
    public static int MODE_NORMAL = 1;
    public static int MODE_ALTERNATE = 2;
    public static int MODE_SPECIAL = 3;
    /**
     * Gates the download progress callbacks and the automatic startOta after a verified download;
     * while false, downloadFirmware only fetches and caches.
     */
    protected boolean mOtaStarted;
    /**
     * When true, parseUpdateInfo skips the address filter for "individual" updates.
     */
    protected boolean mIndividual;
    protected BluetoothDevice mDevice;
    private String mFileName;
    /**
     * Set once an HTTP download is scheduled and cleared in its callback, so a second request
     * while one is in flight only reports half progress.
     */
    private boolean mDownloading;
    private Handler mHandler;

    public native int wallpaperGetTimePositionFromJNI(int[] watchTimePosX, int[] watchTimePosY, int[] watchSportPosX, int[] watchSportPosY, int[] watchHeartRatePosX, int[] watchHeartRatePosY, int[] watchCalorPosX, int[] watchCalorPosY, int[] watchAmpmPosX, int[] watchAmpmPosY, int[] watchTimeInterval, int[] watchTimeNumSampleSize, int colorType, int shapeType, int width, int height, int reviewWidth, int reviewHeight);

    /**
     * Returns the number of bytes written into output, which translateBmpToBin uses as the length
     * to copy out.
     */
    public native int wallpapergendataFromJNI(byte[] rgb565, byte[] output, int colorType, int shapeType, int width, int height, int reviewWidth, int reviewHeight, int unitWidth, int sportPosX, int sportPosY, int heartPosX, int heartPosY, int calorPosX, int calorPosY);

    public native String stringFromJNI();

    public Ota(BluetoothLeService service) {
        this.mOtaMode = MODE_NORMAL;
        this.mOtaStarted = false;
        this.mIndividual = false;
        this.mDevice = null;
        this.mFileName = "";
        this.mDownloading = false;
        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a thread that has one.
        this.mHandler = new Handler();
        this.mService = service;
    }

    /**
     * Runs a transfer on the calling thread with a freshly configured controller. Looper.prepare
     * requires a thread without a Looper, and Looper.loop blocks until that looper quits, so
     * mOtaStarted is only reset afterwards.
     */
    protected void startOtaDirect(BluetoothDevice device) {
        try {
            this.logError(this.mTag, "startOta2 ...");
            this.mService.serviceCallback.onGetOtaUpdate(STEP_PREPARE, PROGRESS_FULL);
            OtaController controller = new OtaBleController(this.mService);
            controller.setDevice(device);
            controller.setFirmwareData(OtaDataCodec.readFile(this.mFilePath));
            controller.setMode(3);
            // 240-byte packets, three retries, and write and read delays of 5 and 6; startUpdate
            // uses the same settings.
            controller.setPacketSize(Integer.parseInt("240"));
            controller.setRetryCount(3);
            controller.setWriteDelay(5);
            controller.setReadDelay(6);
            controller.setStartOffset(0);
            Looper.prepare();
            OtaTransferTask upgradeTask = new OtaTransferTask(this.mService, device, controller);
            upgradeTask.execute(new Void[0]);
            this.mService.serviceCallback.onGetOtaUpdate(STEP_TRANSFER, PROGRESS_NONE);
            this.logError(this.mTag, "startOta2 onGetOtaUpdate : " + STEP_TRANSFER + ": " + PROGRESS_NONE);
            Looper.loop();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        this.mOtaStarted = false;
    }

    public void startOtaService() {
        try {
            this.logWarn(this.mTag, "startOtaService");
            // onProgressUpdate runs on the thread the task is bound to, and the first published
            // BluetoothGatt is passed on to OtaGattCallbacks.handleGatt.
            OtaTransferTask upgradeTask = new OtaTransferTask(this.mService, this.mDevice, this.mOtaController) {
                @Override
                protected void onProgressUpdate(BluetoothGatt... gatts) {
                    OtaGattCallbacks.handleGatt(gatts[0]);
                }
            };
            upgradeTask.execute(new Void[0]);
            // STEP_TRANSFER at 0 % is reported right after the task is queued, before any data has
            // moved.
            this.mService.serviceCallback.onGetOtaUpdate(STEP_TRANSFER, PROGRESS_NONE);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reconfigures the existing controller from the file at mFilePath, then starts it by handing
     * it an ACTION_OTA intent with step 1.
     */
    public void startUpdate() {
        try {
            this.logDebug(this.mTag, "startUpdate");
            this.mService.serviceCallback.onGetOtaUpdate(STEP_PREPARE, PROGRESS_FULL);
            this.mOtaController.setFirmwareData(OtaDataCodec.readFile(this.mFilePath));
            this.mOtaController.setMode(3);
            this.mOtaController.setPacketSize(Integer.parseInt("240"));
            this.mOtaController.setRetryCount(3);
            this.mOtaController.setWriteDelay(5);
            this.mOtaController.setReadDelay(6);
            this.mOtaController.setStartOffset(0);
            Intent broadCast = new Intent();
            broadCast.setAction(OtaActions.ACTION_OTA);
            broadCast.putExtra("step", 1);
            this.mOtaController.handleIntent(broadCast);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void setDevice(BluetoothDevice device) {
        this.mDevice = device;
    }

    /**
     * Reuses the cached descriptor when it is still fresh; otherwise fetches it and also starts a
     * download. Results reach the caller only through onGetOtaInfo.
     */
    protected void checkOtaInfo(String addr, final String fileName, final int currentVersion) {
        this.mFileName = fileName;
        this.mFilePath = this.mService.getApplicationContext().getExternalFilesDir(ServiceConstants.OTA_DIR).getPath() + "/" + fileName + ServiceConstants.OTA_FILE_SUFFIX;
        final String key = "OTA_JSON" + fileName;
        // "{}" is the default value and means nothing is cached for this file name.
        String jsonString = (String)PreferenceHelper.get(key, "{}");
        this.logInfo(this.mTag, key + " " + jsonString);

        try {
            if (!jsonString.equalsIgnoreCase("{}")) {
                JSONObject cached = new JSONObject(jsonString);
                // OTA_TIME is stored only after a verified download, so when it is missing the
                // time is 0 and the cache is always treated as stale; with expire 24, the cache
                // lasts 24 × 3,600,000 = 86,400,000 ms.
                long time = ((Long)PreferenceHelper.get("OTA_TIME" + fileName, Long.valueOf(0L))).longValue();
                long expire = cached.getJSONObject("updateInfo").getLong("expire");
                this.logInfo(this.mTag, "time " + time + " expire " + expire);
                // cached info is valid for "expire" hours
                if (System.currentTimeMillis() - time < expire * 3600000L) {
                    this.parseUpdateInfo(cached, addr, currentVersion);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String lang = Locale.getDefault().getLanguage();
        // Any language code containing "zh" uses the "zh" path, and every other language falls
        // back to "en".
        String language = lang.contains("zh") ? "zh" : "en";
        String url = String.format("https://download.firmware.example/apps/smartband/keepfit/fwupdater/%s/%s/update.json", new Object[]{language, fileName});
        this.logWarn(this.mTag, "compareOta url " + url);
        HttpHelper.getStringAsync(url, new HttpHelper.StringCallback() {
            @Override
            public void onResponse(int code, String response) {
                try {
                    Ota.this.logWarn(Ota.this.mTag, "compareOta " + code + " " + response);
                    if (code == 200) {
                        JSONObject otaJson = new JSONObject(response);
                        PreferenceHelper.put(key, otaJson.toString());
                        // sync = true makes downloadFirmware fetch over the network even if a
                        // matching file is already on disk.
                        Ota.this.downloadFirmware(otaJson, true);
                        Ota.this.parseUpdateInfo(otaJson, addr, currentVersion);
                    } else if (Ota.this.mService != null && Ota.this.mService.serviceCallback != null) {
                        // A non-200 response is reported as "no update" with an empty JSON object.
                        Ota.this.mService.serviceCallback.onGetOtaInfo(false, (new JSONObject()).toString(), Ota.this.mFilePath);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Returns at once: it records the mode, path and device, rebuilds the controller, sets the
     * dial state, and only three seconds later connects and starts the transfer on the main
     * thread.
     */
    protected void startOta(int mode, String path, BluetoothDevice device) {
        this.logWarn(this.mTag, "startOta");
        this.mOtaMode = mode;
        this.mFilePath = path;
        this.mDevice = device;
        this.mOtaController = new OtaBleController(this.mService);
        this.mOtaController.reset();
        this.mOtaController.init();
        this.mOtaController.setDevice(device);
        if (mode == MODE_SPECIAL) {
            this.mService.setDeviceDialState2(2);
        } else {
            this.mService.setDeviceDialState2(1);
        }

        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            public void run() {
                Ota.this.mOtaController.connect();
                Ota.this.startOtaService();
            }
        }, 3000L);
    }

    private Bitmap loadBitmap(String imgFilename) {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(imgFilename);
        } catch (FileNotFoundException e) {
            // a missing file yields a null bitmap
        }

        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        if (fis != null) {
            try {
                // Close failures are only logged, and the decoded bitmap is still returned.
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Copies the raw pixels in the bitmap's own config, so the size depends on it: 240×240 is
     * 115,200 bytes in RGB_565 and 230,400 in ARGB_8888.
     */
    public static byte[] bitmapToBytes(Bitmap bm) {
        int bytes = bm.getByteCount();
        ByteBuffer buf = ByteBuffer.allocate(bytes);
        bm.copyPixelsToBuffer(buf);
        byte[] byteArray = buf.array();
        return byteArray;
    }

    public void writeBytesToFile(String fileName, byte[] data) throws IOException {
        File file = new File(fileName);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(data);
        fos.close();
    }

    /**
     * Returns the written path, or null when the image cannot be loaded or writing fails.
     */
    public String translateBmpToBin(String imgFilename, String watch_dialPackage, String dailName, int watchColorType, int watchShapeType, int watchWidth, int watchHeight, int watchUnitWidth, int watchReviewWidth, int watchReviewHeight, int watch_sportPosX, int watch_sportPosY, int watch_heartPosX, int watch_heartPosY, int watch_calorPosX, int watch_calorPosY) {
        try {
            Log.i("translateBmpToBin:", "imgFilename: " + imgFilename);
            Bitmap bitmap = this.loadBitmap(imgFilename);
            if (bitmap == null) {
                return null;
            }
            byte[] rgb565 = bitmapToBytes(bitmap);
            // The scratch buffer holds width × height × 8 bytes (240×240 gives 460,800), and only
            // the first binLen bytes returned by the native call are kept.
            byte[] watch_bin = new byte[watchWidth * watchHeight * 8];
            Log.i("translateBmpToBin:", "watchColorType: " + watchColorType);
            Log.i("translateBmpToBin:", "watchShapeType: " + watchShapeType);
            Log.i("translateBmpToBin:", "watchWidth: " + watchWidth);
            Log.i("translateBmpToBin:", "watchHeight: " + watchHeight);
            Log.i("translateBmpToBin:", "watchUnitWidth: " + watchUnitWidth);
            Log.i("translateBmpToBin:", "watchReviewWidth: " + watchReviewWidth);
            Log.i("translateBmpToBin:", "watchReviewHeight: " + watchReviewHeight);
            int binLen = this.wallpapergendataFromJNI(rgb565, watch_bin, watchColorType, watchShapeType, watchWidth, watchHeight, watchReviewWidth, watchReviewHeight, watchUnitWidth, watch_sportPosX, watch_sportPosY, watch_heartPosX, watch_heartPosY, watch_calorPosX, watch_calorPosY);
            byte[] realbin = new byte[binLen];
            System.arraycopy(watch_bin, 0, realbin, 0, binLen);
            String fileName = HexUtils.getDirPath(this.mService.getApplicationContext(), watch_dialPackage) + "/" + dailName;
            Log.i("translateBmpToBin:", "fileName: " + fileName);
            File file = new File("", fileName);
            // An existing file is deleted first, so the output is always written fresh.
            if (file.exists()) {
                file.delete();
            }

            this.writeBytesToFile(fileName, realbin);
            return fileName;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Only normal mode sends finishOta; every mode then drops the device and closes and resets the
     * controller, so another update needs startOta again.
     */
    public void onOtaSuccess() {
        this.logDebug(this.mTag, "onOtaSuccess");
        if (this.mOtaMode == MODE_NORMAL) {
            this.mOtaController.finishOta();
        }

        this.mDevice = null;
        this.mOtaController.close();
        this.mOtaController.reset();
    }

    private void parseUpdateInfo(JSONObject updateJson, String addr, int currentVersion) {
        try {
            JSONObject info = updateJson.getJSONObject("updateInfo");
            String updateMode = info.getString("updateMode");
            // The address filter applies only to "individual" updates; addr is parsed as hex, so
            // it must be a plain hex string without separators.
            if (!this.mIndividual && updateMode.equals("individual")) {
                long lAddr = Long.parseLong(addr, 16);
                this.logInfo(this.mTag, "lAddr " + lAddr);
                JSONArray macList = info.getJSONArray("macList");
                int matched = 0;

                // entries are single addresses or hex ranges "start-end"
                for (int i = 0; i < macList.length(); ++i) {
                    String mac = macList.getString(i);
                    // A range such as "A00000000000-A0000000FFFF" matches every parsed address
                    // between the bounds inclusive, while a single entry is compared to addr as
                    // text, ignoring case.
                    if (mac.contains("-")) {
                        String start = mac.split("-")[0];
                        String end = mac.split("-")[1];
                        long lStart = Long.parseLong(start, 16);
                        long lEnd = Long.parseLong(end, 16);
                        this.logInfo(this.mTag, "lStart " + lStart + " lEnd " + lEnd);
                        if (lStart > lAddr || lAddr > lEnd) {
                            continue;
                        }
                    } else if (!mac.equalsIgnoreCase(addr)) {
                        continue;
                    }

                    matched = 1;
                }

                // When no entry matches and the callback is available, the result is "no update"
                // and the version check is skipped.
                if (matched == 0) {
                    if (this.mService != null && this.mService.serviceCallback != null) {
                        this.mService.serviceCallback.onGetOtaInfo(false, info.toString(), this.mFilePath);
                        return;
                    }
                }
            }

            String version = info.getString("versionCode");
            int versionFw = 0;
            // The last three of 12 characters are the firmware version, e.g. "000000000123" gives
            // 123; any other length gives 0.
            if (version.length() == 12) {
                versionFw = Integer.parseInt(version.substring(9, 12));
            }

            this.logInfo(this.mTag, "versionFw " + versionFw);
            if (this.mService != null && this.mService.serviceCallback != null) {
                // Only a strictly newer version counts as an update, and the download starts only
                // once an OTA is marked as started.
                if (versionFw > currentVersion) {
                    this.mService.serviceCallback.onGetOtaInfo(true, info.toString(), this.mFilePath);
                    if (this.mOtaStarted) {
                        this.downloadFirmware(updateJson, false);
                    }
                } else {
                    this.mService.serviceCallback.onGetOtaInfo(false, info.toString(), this.mFilePath);
                }
                return;
            }

            this.logInfo(this.mTag, "service or callback is null.");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * With sync false, an existing file whose MD5 matches is reused without a download; with sync
     * true, it is always fetched again. Either path ends in startOta only while mOtaStarted is
     * true.
     */
    private void downloadFirmware(JSONObject otaJson, boolean sync) {
        try {
            JSONObject info = otaJson.getJSONObject("updateInfo");
            String fwUrl = info.getString("fwUrl");
            final String md5 = info.getString("md5");
            if (this.mOtaStarted) {
                this.mService.serviceCallback.onGetOtaUpdate(STEP_DOWNLOAD, PROGRESS_NONE);
            }

            File otaFile;
            if (this.mDownloading) {
                if (this.mOtaStarted) {
                    this.mService.serviceCallback.onGetOtaUpdate(STEP_DOWNLOAD, PROGRESS_HALF);
                }

                return;
            }

            otaFile = new File(this.mFilePath);
            if (!sync && otaFile.exists() && otaFile.isFile() && HexUtils.md5(otaFile).equalsIgnoreCase(md5)) {
                if (this.mOtaStarted) {
                    this.logDebug(this.mTag, "getOtaFile call startOta");
                    this.startOta(this.mOtaMode, this.mFilePath, this.mDevice);
                    this.mService.serviceCallback.onGetOtaUpdate(STEP_DOWNLOAD, PROGRESS_FULL);
                }
            } else {
                HttpHelper.getBytesAsync(fwUrl, new HttpHelper.ByteCallback() {
                    @Override
                    public void onResponse(int code, byte[] response) {
                        try {
                            // A failed request clears the busy flag and reports ERROR_CODE whether
                            // or not an OTA was started.
                            if (code != 200) {
                                Ota.this.mDownloading = false;
                                Ota.this.mService.serviceCallback.onGetOtaUpdate(Ota.STEP_DOWNLOAD, Ota.ERROR_CODE);
                                return;
                            }

                            Ota.this.logInfo(Ota.this.mTag, "fwUrl onResponse " + response.length);
                            HexUtils.writeFile(Ota.this.mFilePath, response);
                            Ota.this.logInfo(Ota.this.mTag, "fwUrl write " + Ota.this.mFilePath);
                            Ota.this.mDownloading = false;
                            // The MD5 is checked on the file just written; only a match stores
                            // OTA_TIME, which is what keeps the cached descriptor in checkOtaInfo
                            // fresh.
                            String fileMd5 = HexUtils.md5(new File(Ota.this.mFilePath));
                            if (fileMd5.equalsIgnoreCase(md5)) {
                                if (Ota.this.mOtaStarted) {
                                    Ota.this.mService.serviceCallback.onGetOtaUpdate(Ota.STEP_DOWNLOAD, Ota.PROGRESS_FULL);
                                }

                                PreferenceHelper.put("OTA_TIME" + Ota.this.mFileName, Long.valueOf(System.currentTimeMillis()));
                                if (Ota.this.mOtaStarted) {
                                    Ota.this.logInfo(Ota.this.mTag, "download fwUrl startOta ");
                                    Ota.this.startOta(Ota.this.mOtaMode, Ota.this.mFilePath, Ota.this.mDevice);
                                }
                            } else if (Ota.this.mOtaStarted) {
                                Ota.this.mService.serviceCallback.onGetOtaUpdate(Ota.STEP_DOWNLOAD, Ota.ERROR_CODE);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Set after the request is scheduled; the response callback is what clears it.
                this.mDownloading = true;
                this.logInfo(this.mTag, "fwUrl " + fwUrl);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses whichever device setDevice or startOta last stored, and blocks like startOtaDirect.
     */
    private void startOtaFromDevice() {
        this.startOtaDirect(this.mDevice);
    }

    /**
     * Thin wrappers over android.util.Log at debug, info, warn and error priority.
     */
    public void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
