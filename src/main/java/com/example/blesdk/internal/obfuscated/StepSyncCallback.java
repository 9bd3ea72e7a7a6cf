/*
 * Groups JLStepSyncBean records by date into one StepSyncBean per day, with per-record items and
 * day totals, and sends the result to each listener. It then ends the sync. It clears every
 * pending message on the manager's lazily created WeakCallbackHandler, then sends
 * onSyncProgress(100) and onSyncFinish to each listener. A failure disposes this callback and
 * sends onSyncError. The success path never calls dispose.
 */
package com.example.blesdk.internal.obfuscated;

import android.util.Log;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.bean.sync.JLStepSyncBean;
import com.example.blesdk.bean.sync.StepItemBean;
import com.example.blesdk.bean.sync.StepSyncBean;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncStepJLCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

/**
 * 运动数据同步的监听
 */
public final class StepSyncCallback implements SyncStepJLCallback {
    public final SyncDataManager manager;

    public StepSyncCallback(SyncDataManager syncDataManager) {
        this.manager = syncDataManager;
    }

    @Override
    public final void onResult(List calorieList) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "步数同步成功 size " + (calorieList != null ? Integer.valueOf(calorieList.size()) : null)});
        Log.e("RWSDK", "handleJLStepToJL2Step " + (calorieList != null ? Integer.valueOf(calorieList.size()) : null));
        ArrayList<StepSyncBean> listHandleJLStepToJL2Step = new ArrayList<>();
        // For null or empty input, listeners still receive an empty list and then the finish
        // calls.
        if (calorieList != null && !calorieList.isEmpty()) {
            // 按日期分组
            LinkedHashMap<String, List<JLStepSyncBean>> byDate = new LinkedHashMap<>();
            for (JLStepSyncBean stepBean : (List<JLStepSyncBean>) calorieList) {
                String date = stepBean.getDate();
                if (date == null) {
                    // Records with a null date are grouped together under the empty-string key.
                    date = "";
                }
                List<JLStepSyncBean> group = byDate.get(date);
                if (group == null) {
                    group = new ArrayList<>();
                    byDate.put(date, group);
                }
                group.add(stepBean);
            }
            for (Map.Entry<String, List<JLStepSyncBean>> entry : byDate.entrySet()) {
                String date = entry.getKey();
                List<JLStepSyncBean> group = entry.getValue();
                // Each group is sorted by time, oldest first, so first() below is the earliest
                // record. A group is never empty, because it is created just before its first add.
                if (group.size() > 1) {
                    CollectionsKt.sortWith(group, new StepSyncTimeComparator<>());
                }
                ArrayList<StepItemBean> items = new ArrayList<>();
                int totalDistance = 0;
                int totalCalorie = 0;
                int totalSteps = 0;
                for (JLStepSyncBean stepBean : group) {
                    StepItemBean item = new StepItemBean();
                    item.setTimestamp(stepBean.getTime());
                    long time = stepBean.getTime();
                    Calendar calendar = Calendar.getInstance();
                    // The time is multiplied by 1000 into milliseconds, and Calendar reads it in
                    // the default time zone.
                    calendar.setTimeInMillis(time * 1000);
                    int hourMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60;
                    // The index is minutes since midnight divided by 60, which is the hour. For
                    // example, 14:35 gives (840+35)/60 = 14. coerceAtLeast(60, 1) always yields
                    // 60.
                    item.setIndex((calendar.get(Calendar.MINUTE) + hourMinutes) / RangesKt.coerceAtLeast(60, 1));
                    item.setSteps(stepBean.getSteps());
                    item.setCalorie(stepBean.getCalorie());
                    item.setDistance(stepBean.getDistance());
                    items.add(item);
                    totalSteps += stepBean.getSteps();
                    totalCalorie += stepBean.getCalorie();
                    totalDistance += stepBean.getDistance();
                }
                StepSyncBean stepSyncBean = new StepSyncBean();
                // This interval of 60 matches the divisor used for each item's index.
                stepSyncBean.setActivityDataInterval(60);
                stepSyncBean.setTime(CollectionsKt.first(group).getTime());
                stepSyncBean.setDate(date);
                stepSyncBean.setTotalSteps(totalSteps);
                stepSyncBean.setTotalCalorie(totalCalorie);
                stepSyncBean.setTotalDistance(totalDistance);
                stepSyncBean.setItems(items);
                stepSyncBean.setItemCount(items.size());
                listHandleJLStepToJL2Step.add(stepSyncBean);
            }
        }
        for (HealthDataSyncCallback iHealthDataSyncCallback : manager.getCallbacks()) {
            iHealthDataSyncCallback.onSyncStep(listHandleJLStepToJL2Step);
        }
        // 步数是最后一项，结束整个同步流程
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "onFinish"});
        ((WeakCallbackHandler) manager.dataServiceLazy.getValue()).removeCallbacksAndMessages(null);
        // For each listener, progress 100 is sent before onSyncFinish, and both come after the
        // step data.
        for (HealthDataSyncCallback callback : manager.getCallbacks()) {
            callback.onSyncProgress(100);
            callback.onSyncFinish();
        }
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFail(int error) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "历史步数同步失败[" + error + ']'});
        DHBleSdk.INSTANCE.dispose(this);
        Iterator<HealthDataSyncCallback> it = manager.getCallbacks().iterator();
        // Listeners are told about the error here, but onSyncFinish is not sent.
        while (it.hasNext()) {
            it.next().onSyncError(error);
        }
    }
}
