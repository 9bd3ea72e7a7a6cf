/*
 * Receives blood-pressure sync results and hands them to every HealthDataSyncCallback registered
 * on the shared SyncDataManager. A result is logged with its size and passed on unchanged. A
 * failure is only logged, and this callback then disposes itself through DHBleSdk, so listeners
 * get no error notice from this class.
 */
package com.example.blesdk.internal.obfuscated;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncBpCallback;

import java.util.List;

/**
 * 血压同步回调
 */
public final class BloodPressureSyncCallback implements SyncBpCallback {
    public final SyncDataManager manager;

    public BloodPressureSyncCallback(SyncDataManager syncDataManager) {
        this.manager = syncDataManager;
    }

    @Override
    public final void onResult(List data) {
        // The null check only shapes the log text; a null list still reaches each listener as
        // null.
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "血压同步成功 " + (data != null ? Integer.valueOf(data.size()) : null)});
        for (HealthDataSyncCallback iHealthDataSyncCallback : manager.getCallbacks()) {
            iHealthDataSyncCallback.onSyncBp(data);
        }
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFail(int error) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "血压同步失败[" + error + ']'});
        DHBleSdk.INSTANCE.dispose(this);
    }
}
