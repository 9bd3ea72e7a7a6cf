/*
 * Collects HRV items from one SDK health-data sync into maps tagged with the session and device
 * ids, then reports them once through Completion on the main Handler. start arms an 8-second
 * timeout and requests sync type 13 with this object as the callback. Each onSyncHrv batch appends
 * to the shared samples list under the object lock. The first of sync finish, sync error, timeout,
 * start failure or cancel runs finish, which sets the finished flag, copies the samples,
 * unregisters the callback and posts the result. Any later terminal call returns early.
 */
package com.seltavik.seltavik_ble;

import android.os.Handler;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.bean.sync.BloodOxySyncBean;
import com.example.blesdk.bean.sync.BloodPressSyncBean;
import com.example.blesdk.bean.sync.BloodSugarSyncBean;
import com.example.blesdk.bean.sync.BodyTempSyncBean;
import com.example.blesdk.bean.sync.BreatheSyncBean;
import com.example.blesdk.bean.sync.HeartRateSyncBean;
import com.example.blesdk.bean.sync.HrvItemBean;
import com.example.blesdk.bean.sync.HrvSyncBean;
import com.example.blesdk.bean.sync.MuslimCountSyncBean;
import com.example.blesdk.bean.sync.PressureSyncBean;
import com.example.blesdk.bean.sync.SleepSyncBean;
import com.example.blesdk.bean.sync.StepSyncBean;
import com.example.blesdk.callback.HealthDataSyncCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HrvHistoryReader implements HealthDataSyncCallback {
    interface Completion {
        void finish(
                HrvHistoryReader reader,
                List<Map<String, Object>> samples,
                int errorCode);
    }


    private final Handler main;
    private final String sessionId;
    private final String deviceId;
    private final Completion completion;
    private final List<Map<String, Object>> samples = new ArrayList<>();
    /**
     * Runs on the main handler's thread and reports error code 6 with whatever samples have
     * arrived so far.
     */
    private final Runnable timeout = () -> finish(6, true);
    /**
     * Guarded by this object's lock and set only by finish; onSyncHrv checks it so batches
     * arriving after completion are dropped.
     */
    private boolean finished;


    HrvHistoryReader(
            Handler main,
            String sessionId,
            String deviceId,
            Completion completion) {
        this.main = main;
        this.sessionId = sessionId;
        this.deviceId = deviceId;
        this.completion = completion;
    }


    void start() {
        // The timeout is armed before the request, so a sync that never calls back still completes
        // after 8000 ms.
        main.postDelayed(timeout, 8000);
        MeasurementDiagnostics.record(
                "hrv_read_requested",
                sessionId,
                deviceId,
                "type=13");
        try {
            DHBleSdk.INSTANCE.syncHealthDataByType(13, this);
        } catch (RuntimeException ignored) {
            finish(-1, true);
        }
    }


    /**
     * Reports -2. With notifyDartFailure false the completion is never called, but the timeout is
     * still removed and the callback unregistered.
     */
    void cancel(boolean notifyDartFailure) {
        finish(-2, notifyDartFailure);
    }


    @Override
    public synchronized void onSyncHrv(List<HrvSyncBean> data) {
        if (finished || data == null) {
            return;
        }
        for (HrvSyncBean bean : data) {
            if (bean == null || bean.getItems() == null) continue;
            for (HrvItemBean item : bean.getItems()) {
                if (item == null) {
                    continue;
                }
                Map<String, Object> sample = new HashMap<>();
                sample.put("dataType", 13);
                sample.put("dataValue", item.getHrv());
                sample.put("time", item.getTimeMills());
                sample.put("measurementSessionId", sessionId);
                sample.put("deviceId", deviceId);
                samples.add(sample);
            }
        }
        // The logged count is the running total across all batches, not this batch's size.
        MeasurementDiagnostics.record(
                "hrv_read_batch",
                sessionId,
                deviceId,
                "samples=" + samples.size());
    }


    /**
     * Reports 0 with every sample collected so far.
     */
    @Override public void onSyncFinish() {
        finish(0, true);
    }


    @Override public void onSyncError(int errorCode) {
        finish(errorCode, true);
    }


    /**
     * The remaining interface callbacks ignore their data.
     */
    @Override public void onSyncBloodSugar(List<BloodSugarSyncBean> data) {}

    @Override public void onSyncBo(List<BloodOxySyncBean> data) {}

    @Override public void onSyncBp(List<BloodPressSyncBean> data) {}

    @Override public void onSyncBreath(List<BreatheSyncBean> data) {}

    @Override public void onSyncHr(List<HeartRateSyncBean> data) {}

    @Override public void onSyncMuslimCount(
            List<MuslimCountSyncBean> data) {}

    @Override public void onSyncPressure(List<PressureSyncBean> data) {}

    @Override public void onSyncProgress(int percent) {}

    @Override public void onSyncSleep(List<SleepSyncBean> data) {}

    @Override public void onSyncStep(List<StepSyncBean> data) {}

    @Override public void onSyncTemp(List<BodyTempSyncBean> data) {}


    private void finish(int errorCode, boolean notifyCompletion) {
        final List<Map<String, Object>> completed;
        synchronized (this) {
            if (finished) return;
            finished = true;
            // The copy is taken under the lock, so the posted list cannot change afterwards. Any
            // later onSyncHrv returns early because finished is true.
            completed = new ArrayList<>(samples);
        }
        main.removeCallbacks(timeout);
        // Unregistering is posted, so it runs on the main handler's thread even when finish is
        // called from an SDK thread.
        main.post(() -> DHBleSdk.INSTANCE.removeHealthDataCallBack(this));
        MeasurementDiagnostics.record(
                "hrv_read_finished",
                sessionId,
                deviceId,
                "errorCode=" + errorCode
                        + " samples=" + completed.size());
        if (notifyCompletion) {
            // The reader itself is passed along with the copied samples and the code.
            main.post(() -> completion.finish(
                    this,
                    completed,
                    errorCode));
        }
    }
}
