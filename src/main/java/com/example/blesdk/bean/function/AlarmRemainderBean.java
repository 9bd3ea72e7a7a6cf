/*
 * Extends the inherited reminder time window with alarm state: a tag, an id, add, edit and delete
 * flags, a delayed-reminder flag and a repeat array. Fields are stored as given. toString joins
 * them with the inherited ones, reading those through the base getters because the base fields are
 * private.
 */
package com.example.blesdk.bean.function;

import java.util.Arrays;

/**
 * 闹钟提醒实体
 */
public class AlarmRemainderBean extends BaseReminderBean{
    /**
     * 闹钟标记
     */
    private String alarmTag;

    /**
     * Starts as true, unlike the add, edit and delete flags, which start false.
     */
    private boolean isDelayRemain = true;

    /**
     * 闹钟id
     */
    private int alarmId = -1;

    /**
     * 闹钟是否删除
     */
    private boolean isDelete = false;

    /**
     * 闹钟是否内添加
     */
    private boolean isAdd = false;

    /**
     * 闹钟是否编辑
     */
    private boolean isEdit = false;

    /**
     * 闹钟重复
     */
    private int[] repeatModel;


    public int getAlarmId() {
        return alarmId;
    }

    public String getAlarmTag() {
        return alarmTag;
    }

    /**
     * Returns the same array that was passed to setRepeatModel, not a copy, so edits made by the
     * caller change this bean's state.
     */
    public int[] getRepeatModel() {
        return repeatModel;
    }

    public boolean isAdd() {
        return isAdd;
    }

    public boolean isDelayRemain() {
        return isDelayRemain;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setAdd(boolean add) {
        isAdd = add;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public void setAlarmTag(String alarmTag) {
        this.alarmTag = alarmTag;
    }

    public void setDelayRemain(boolean delayRemain) {
        isDelayRemain = delayRemain;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    /**
     * Keeps the reference as given. Null is allowed, and toString prints it as "null" through
     * Arrays.toString.
     */
    public void setRepeatModel(int[] repeatModel) {
        this.repeatModel = repeatModel;
    }


    /**
     * Leaves out advanceIndex from the base class.
     */
    @Override
    public String toString() {
        return "DrinkReminderBean{" +
                "isOpen=" + isOpen() +
                "startHour=" + getStartHour() +
                "startMin=" + getStartMin() +
                "endHour=" + getEndHour() +
                "endMin=" + getEndMin() +
                "alarmTag=" + alarmTag +
                "alarmId=" + alarmId +
                "isDelete=" + isDelete +
                "isEdit=" + isEdit +
                "isAdd=" + isAdd +
                "repeatModel=" + Arrays.toString(repeatModel) +
                "isDelayRemain=" + isDelayRemain +

                '}';
    }
}
