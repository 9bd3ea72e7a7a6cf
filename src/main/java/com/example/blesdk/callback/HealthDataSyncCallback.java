/*
 * Receives the outcome of a health-data sync: integer progress and error statuses, a finish
 * signal, and eleven list methods, one per measurement type, each carrying beans of that type.
 * Nothing here fixes the order of the calls or says whether a list may be empty.
 */
package com.example.blesdk.callback;

import com.example.blesdk.bean.sync.BloodOxySyncBean;
import com.example.blesdk.bean.sync.BloodPressSyncBean;
import com.example.blesdk.bean.sync.BloodSugarSyncBean;
import com.example.blesdk.bean.sync.BodyTempSyncBean;
import com.example.blesdk.bean.sync.BreatheSyncBean;
import com.example.blesdk.bean.sync.HeartRateSyncBean;
import com.example.blesdk.bean.sync.HrvSyncBean;
import com.example.blesdk.bean.sync.MuslimCountSyncBean;
import com.example.blesdk.bean.sync.PressureSyncBean;
import com.example.blesdk.bean.sync.SleepSyncBean;
import com.example.blesdk.bean.sync.StepSyncBean;

import java.util.List;

/**
 * Implementers must supply every method, since none has a default body.
 */
public interface HealthDataSyncCallback {

    /**
     * 分段同步 进度
     *
     * @param status 状态
     */
    void onSyncProgress(int status);

    /**
     * 同步异常
     *
     * @param status 状态
     */
    void onSyncError(int status);

    // === 同步结果

    void onSyncFinish();

    /**
     * 体温数据同步
     */
    void onSyncTemp(List<BodyTempSyncBean> list);


    /**
     * 血压数据同步
     */
    void onSyncBp(List<BloodPressSyncBean> list);

    /**
     * 心率数据同步
     */
    void onSyncHr(List<HeartRateSyncBean> list);

    /**
     * 血糖数据同步
     */
    void onSyncBloodSugar(List<BloodSugarSyncBean> list);

    /**
     * 压力数据同步
     */
    void onSyncPressure(List<PressureSyncBean> list);

    /**
     * 血氧同步
     */
    void onSyncBo(List<BloodOxySyncBean> list);

    /**
     * 呼吸数据同步
     */
    void onSyncBreath(List<BreatheSyncBean> list);

    /**
     * 计步同步
     */
    void onSyncStep(List<StepSyncBean> list);

    /**
     * 睡眠数据同步
     */
    void onSyncSleep(List<SleepSyncBean> list);

    /**
     * hrv数据同步
     */
    void onSyncHrv(List<HrvSyncBean> list);

    /**
     * Delivers synced MuslimCountSyncBean records, like the other per-type list methods.
     */
    void onSyncMuslimCount(List<MuslimCountSyncBean> list);
}
