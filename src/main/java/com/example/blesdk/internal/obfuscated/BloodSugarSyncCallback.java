/*
 * Handles the outcome of a blood sugar sync for a SyncDataManager. A result is logged and passed
 * to every HealthDataSyncCallback the manager holds. A failure is logged with its code, and this
 * callback is handed to DHBleSdk.INSTANCE.dispose.
 */
package com.example.blesdk.internal.obfuscated;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncBloodSugarCallback;

import java.util.Iterator;
import java.util.List;

public final class BloodSugarSyncCallback implements SyncBloodSugarCallback {
    public final SyncDataManager owner;

    @Override
    public final void onResult(List list) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{owner.TAG, "血糖同步成功"});
        // Reads the owner's callback list at delivery time, so listeners added after construction
        // still receive the list.
        Iterator<HealthDataSyncCallback> callbacks = owner.getCallbacks().iterator();
        while (callbacks.hasNext()) {
            HealthDataSyncCallback callback = callbacks.next();
            callback.onSyncBloodSugar(list);
        }
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFail(int code) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{owner.TAG, "血糖同步失败[" + code + "]"});
        DHBleSdk.INSTANCE.dispose(this);
    }

    public BloodSugarSyncCallback(SyncDataManager syncDataManager) {
        this.owner = syncDataManager;
    }
}
