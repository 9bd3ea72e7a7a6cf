/*
 * Passes HRV sync results to every HealthDataSyncCallback on the shared SyncDataManager through
 * onSyncHrv, and logs the list size. A failure is only logged, and this callback then disposes
 * itself through DHBleSdk.
 */
package com.example.blesdk.internal.obfuscated;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncHrvCallback;

import java.util.List;

/**
 * HRV同步回调
 */
public final class HrvSyncCallback implements SyncHrvCallback {
    public final SyncDataManager manager;

    public HrvSyncCallback(SyncDataManager syncDataManager) {
        this.manager = syncDataManager;
    }

    @Override
    public final void onResult(List data) {
        // The size check only shapes the log text; a null list is still passed to the listeners.
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "HRV同步成功 " + (data != null ? Integer.valueOf(data.size()) : null)});
        for (HealthDataSyncCallback iHealthDataSyncCallback : manager.getCallbacks()) {
            iHealthDataSyncCallback.onSyncHrv(data);
        }
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFail(int error) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "HRV同步失败[" + error + ']'});
        // Listeners get no onSyncError from this path.
        DHBleSdk.INSTANCE.dispose(this);
    }
}
