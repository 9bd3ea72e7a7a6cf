/*
 * Passes body-temperature sync results to every HealthDataSyncCallback on the shared
 * SyncDataManager through onSyncTemp. A failure logs its code and disposes this callback through
 * DHBleSdk.
 */
package com.example.blesdk.internal.obfuscated;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncTempCallback;

import java.util.List;

/**
 * 体温同步回调
 */
public final class TempSyncCallback implements SyncTempCallback {
    public final SyncDataManager manager;

    public TempSyncCallback(SyncDataManager syncDataManager) {
        this.manager = syncDataManager;
    }

    @Override
    public final void onResult(List data) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "体温同步成功"});
        for (HealthDataSyncCallback iHealthDataSyncCallback : manager.getCallbacks()) {
            // The list is passed on unchanged, including null.
            iHealthDataSyncCallback.onSyncTemp(data);
        }
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFail(int error) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "体温同步失败[" + error + ']'});
        // No listener receives onSyncError here, and onResult never disposes this callback.
        DHBleSdk.INSTANCE.dispose(this);
    }
}
