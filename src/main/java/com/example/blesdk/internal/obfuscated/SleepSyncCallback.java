/*
 * Turns a flat list of JLSleepSyncBean mode records into SleepSyncBean sessions and hands them to
 * every listener on SyncDataManager. Records are read in list order. Mode 17 opens a session and
 * mode 34 closes it. Every other record ends the current segment and starts a new one. A segment
 * takes its length and type from the record that began it. Both onResult and onFail dispose this
 * callback through DHBleSdk first. A failure also sends onSyncError to each listener.
 */
package com.example.blesdk.internal.obfuscated;

import com.example.blesdk.DHBleSdk;
import com.example.blesdk.bean.sync.JLSleepSyncBean;
import com.example.blesdk.bean.sync.SleepItemBean;
import com.example.blesdk.bean.sync.SleepSyncBean;
import com.example.blesdk.callback.HealthDataSyncCallback;
import com.example.blesdk.callback.data.SyncSleepJLCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 睡眠数据同步的监听，无论成功失败都要移除回调
 */
public final class SleepSyncCallback implements SyncSleepJLCallback {
    public final SyncDataManager manager;

    public SleepSyncCallback(SyncDataManager syncDataManager) {
        this.manager = syncDataManager;
    }

    @Override
    public final void onResult(List sleepList) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "睡眠同步成功"});
        // Disposal happens before any processing, so this callback is released even if conversion
        // throws later.
        DHBleSdk.INSTANCE.dispose(this);
        // For a null list no listener is called at all. An empty list makes every listener receive
        // an empty list.
        if (sleepList != null) {
            ArrayList<SleepSyncBean> sleepBeans = new ArrayList<>();
            if (!sleepList.isEmpty()) {
                // This list is only a placeholder, because each mode-17 record replaces it before
                // any item can be added.
                ArrayList<SleepItemBean> items = new ArrayList<>();
                int size = sleepList.size();
                long asleepTime = 0L;
                // Session state carried across the loop: inSession marks an open 17, sleepSyncBean
                // is the session being built, lastPeriod is the record that started the current
                // segment, and asleepTime is the opening time.
                boolean inSession = false;
                SleepSyncBean sleepSyncBean = null;
                JLSleepSyncBean lastPeriod = null;
                for (int index = 0; index < size; index++) {
                    JLSleepSyncBean sleepPeriodDTO = (JLSleepSyncBean) sleepList.get(index);
                    int sleepModel = sleepPeriodDTO.getSleepModel();
                    // 17 开始一段睡眠，34 结束一段睡眠
                    if (sleepModel != 17) {
                        if (sleepModel != 34) {
                            // A record outside an open session adds no item, but still becomes
                            // lastPeriod at the end of this branch.
                            if (inSession && sleepSyncBean != null && lastPeriod != null) {
                                SleepItemBean sleepItemBean = new SleepItemBean();
                                // The length is the time gap divided by 60, with integer
                                // truncation. For example, times 1000 and 1600 give (1600-1000)/60
                                // = 10, and a gap under 60 gives 0.
                                sleepItemBean.setLen((int) ((sleepPeriodDTO.getTime() - lastPeriod.getTime()) / 60));
                                // The type comes from the earlier record's mode: 1 maps to 2, 2
                                // maps to 1, 4 maps to 3, 17 maps to 1, and any other mode maps to
                                // 0.
                                int lastModel = lastPeriod.getSleepModel();
                                int sleepType = 2;
                                if (lastModel != 1) {
                                    if (lastModel != 2) {
                                        if (lastModel != 4) {
                                            if (lastModel == 17) {
                                                sleepType = 1;
                                            } else {
                                                sleepType = 0;
                                            }
                                        } else {
                                            sleepType = 3;
                                        }
                                    } else {
                                        sleepType = 1;
                                    }
                                }
                                sleepItemBean.setSleepType(sleepType);
                                sleepItemBean.setIsTemporary(lastPeriod.getIsTemporary());
                                // Zero-length or negative segments, such as from out-of-order
                                // times, are dropped.
                                if (sleepItemBean.getLen() > 0) {
                                    items.add(sleepItemBean);
                                }
                            }
                            lastPeriod = sleepPeriodDTO;
                        } else {
                            // A mode-34 record also closes the last open segment. For example,
                            // records 17@1000, 1@1600 and 34@2800 give items of (10, type 1) and
                            // (20, type 2).
                            if (inSession && sleepSyncBean != null && lastPeriod != null) {
                                SleepItemBean sleepItemBean2 = new SleepItemBean();
                                long duration = sleepPeriodDTO.getTime() - lastPeriod.getTime();
                                long secondsPerMinute = 60;
                                sleepItemBean2.setLen((int) (duration / secondsPerMinute));
                                int lastModel = lastPeriod.getSleepModel();
                                int sleepType = 2;
                                if (lastModel != 1) {
                                    if (lastModel != 2) {
                                        if (lastModel != 4) {
                                            if (lastModel == 17) {
                                                sleepType = 1;
                                            } else {
                                                sleepType = 0;
                                            }
                                        } else {
                                            sleepType = 3;
                                        }
                                    } else {
                                        sleepType = 1;
                                    }
                                }
                                sleepItemBean2.setSleepType(sleepType);
                                sleepItemBean2.setIsTemporary(lastPeriod.getIsTemporary());
                                if (sleepItemBean2.getLen() > 0) {
                                    items.add(sleepItemBean2);
                                }
                                sleepSyncBean.setTime(sleepPeriodDTO.getTime());
                                sleepSyncBean.setAsleepTime(asleepTime);
                                sleepSyncBean.setAwakeTime(sleepPeriodDTO.getTime());
                                // In that example the total sleep is (2800-1000)/60 = 30. Both
                                // times come from the opening and closing records, so it can
                                // exceed the sum of items once short segments are dropped.
                                sleepSyncBean.setTotalSleepTime((sleepSyncBean.getAwakeTime() - sleepSyncBean.getAsleepTime()) / secondsPerMinute);
                                sleepSyncBean.setItemCount(items.size());
                                sleepSyncBean.setItems(items);
                                // A session with no positive-length segment is left out of the
                                // result.
                                if (!items.isEmpty()) {
                                    sleepBeans.add(sleepSyncBean);
                                }
                            }
                            // Clearing both fields means any records before the next 17 produce
                            // nothing.
                            inSession = false;
                            lastPeriod = null;
                        }
                    } else {
                        // A second 17 with no 34 before it throws away the open session and its
                        // items. A session still open when the list ends is never emitted.
                        sleepSyncBean = new SleepSyncBean();
                        items = new ArrayList<>();
                        asleepTime = sleepPeriodDTO.getTime();
                        lastPeriod = sleepPeriodDTO;
                        inSession = true;
                    }
                }
            }
            Iterator<HealthDataSyncCallback> callbacks = manager.getCallbacks().iterator();
            while (callbacks.hasNext()) {
                callbacks.next().onSyncSleep(sleepBeans);
            }
        }
    }

    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onFail(int error) {
        XjLogger.write(XjLogger.defaultTag, new Object[]{manager.TAG, "睡眠同步失败[" + error + ']'});
        DHBleSdk.INSTANCE.dispose(this);
        // Unlike most sibling sync callbacks, a sleep failure is reported to each listener through
        // onSyncError.
        Iterator<HealthDataSyncCallback> it = manager.getCallbacks().iterator();
        while (it.hasNext()) {
            it.next().onSyncError(error);
        }
    }
}
