/*
 * Passes pressure sync results to every HealthDataSyncCallback on the shared SyncDataManager
 * through onSyncPressure. A failure logs its code and disposes this callback through DHBleSdk.
 */
package com.example.blesdk.internal.obfuscated;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncPressureCallback;

import java.util.List;

/**
 * 压力同步回调
 */
public final class PressureSyncCallback implements SyncPressureCallback {
    public final SyncDataManager manager;

    public PressureSyncCallback(SyncDataManager syncDataManager) {
        this.manager = syncDataManager;
    }

    @Override
    public final void onResult(List data) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "压力同步成功"});
        for (HealthDataSyncCallback iHealthDataSyncCallback : manager.getCallbacks()) {
            // The data is passed on unchanged; a null list reaches listeners as null.
            iHealthDataSyncCallback.onSyncPressure(data);
        }
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFail(int error) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "压力同步失败[" + error + ']'});
        // Listeners get no onSyncError here. onResult never disposes this callback.
        DHBleSdk.INSTANCE.dispose(this);
    }
}
