/*
 * Passes Muslim-count sync results to every listener on the shared SyncDataManager through
 * onSyncMuslimCount. A success is logged without the list size. A failure logs its code, and this
 * callback disposes itself through DHBleSdk.
 */
package com.example.blesdk.internal.obfuscated;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncMuslimCountCallback;

import java.util.List;

/**
 * 回教计数同步回调
 */
public final class MuslimCountSyncCallback implements SyncMuslimCountCallback {
    public final SyncDataManager manager;

    public MuslimCountSyncCallback(SyncDataManager syncDataManager) {
        this.manager = syncDataManager;
    }

    @Override
    public final void onResult(List data) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "MUSLIM计数同步成功"});
        for (HealthDataSyncCallback iHealthDataSyncCallback : manager.getCallbacks()) {
            // The list is passed on as received, even when it is null or empty.
            iHealthDataSyncCallback.onSyncMuslimCount(data);
        }
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFail(int error) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "Muslim计数同步失败[" + error + ']'});
        // Listeners get no onSyncError from this path. Only onFail calls dispose.
        DHBleSdk.INSTANCE.dispose(this);
    }
}
