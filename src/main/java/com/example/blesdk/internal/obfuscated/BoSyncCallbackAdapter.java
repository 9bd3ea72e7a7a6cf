/*
 * Handles a blood-oxygen sync outcome for a SyncDataManager session: failure logs the error type
 * under the session TAG and disposes this adapter through DHBleSdk, while a result is logged and
 * handed to each callback from session.getCallbacks().
 */
package com.example.blesdk.internal.obfuscated;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncBoCallback;

import java.util.List;

public final class BoSyncCallbackAdapter implements SyncBoCallback {
    public final SyncDataManager session;

    public BoSyncCallbackAdapter(SyncDataManager session) {
        this.session = session;
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFail(int errorType) {
        Object[] parts = {session.TAG, "血氧同步失败[" + errorType + "]"};
        XjLogger.write(XjLogger.defaultTag, parts);
        DHBleSdk.INSTANCE.dispose(this);
    }

    @Override
    public final void onResult(List data) {
        // A null list logs null in place of a size and is still forwarded to the callbacks.
        Object[] parts = {session.TAG, "血氧同步成功 " + (data != null ? data.size() : null)};
        XjLogger.write(XjLogger.defaultTag, parts);
        for (HealthDataSyncCallback cb : session.getCallbacks()) {
            cb.onSyncBo(data);
        }
    }
}
