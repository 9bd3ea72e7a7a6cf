/*
 * Passes step data that needs no conversion to every listener through onSyncStep, after disposing
 * this callback through DHBleSdk. A failure logs its code and disposes this callback without
 * notifying listeners. onSuccess only writes a log line.
 */
package com.example.blesdk.internal.obfuscated;

import android.util.Log;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncStepJL2Callback;

import java.util.List;

/**
 * 第二代同步数据
 */
public final class StepJl2SyncCallback implements SyncStepJL2Callback {
    public final SyncDataManager manager;

    public StepJl2SyncCallback(SyncDataManager syncDataManager) {
        this.manager = syncDataManager;
    }

    @Override
    public final void onResult(List data) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "步数杰里2同步成功 size " + (data != null ? Integer.valueOf(data.size()) : null)});
        // Disposal comes before the fan-out, so a listener that throws cannot leave this callback
        // registered.
        DHBleSdk.INSTANCE.dispose(this);
        for (HealthDataSyncCallback iHealthDataSyncCallback : manager.getCallbacks()) {
            // The list is passed on as received, including null.
            iHealthDataSyncCallback.onSyncStep(data);
        }
    }

    @Override
    public final void onSuccess() {
        // Nothing else happens on success; the data arrives through onResult.
        Log.e(manager.TAG, "stepJL2Callback onSuccess");
    }

    @Override
    public final void onFail(int error) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "步数杰里2同步失败[" + error + ']'});
        DHBleSdk.INSTANCE.dispose(this);
    }
}
