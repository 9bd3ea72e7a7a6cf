/*
 * Passes heart-rate sync results to every HealthDataSyncCallback on the shared SyncDataManager,
 * after writing the list size to the Android log. A failure is written to XjLogger, and this
 * callback disposes itself through DHBleSdk without notifying listeners. onResult never calls
 * dispose; only onFail does.
 */
package com.example.blesdk.internal.obfuscated;

import android.util.Log;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncHeartRateCallback;

import java.util.List;

import kotlin.Lazy;

/**
 * 心率同步回调
 */
public final class HeartRateSyncCallback implements SyncHeartRateCallback {
    public final SyncDataManager manager;

    public HeartRateSyncCallback(SyncDataManager syncDataManager) {
        this.manager = syncDataManager;
    }

    @Override
    public final void onResult(List hrList) {
        // This log line goes through android.util.Log at error level under a fixed tag, not
        // through XjLogger and manager.TAG.
        Log.e("RWSDK", "onResult hr " + (hrList != null ? Integer.valueOf(hrList.size()) : null));
        Lazy<SyncDataManager> lazyInstance = SyncDataManager.INSTANCE;
        for (HealthDataSyncCallback hRDataCallback : manager.getCallbacks()) {
            // The list is passed on exactly as received, including a null list.
            hRDataCallback.onSyncHr(hrList);
        }
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFail(int error) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "心率同步失败[" + error + ']'});
        DHBleSdk.INSTANCE.dispose(this);
    }
}
