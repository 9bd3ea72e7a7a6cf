/*
 * Carries one batch of synced health data: an int dataType plus separate lists of StepPartData,
 * HrPartData, TempPartData, BpPartData, BoPartData, PressurePartData, BreathPartData and
 * JLStepSyncBean, and one MuslimCountItemBean. Each container is a plain field with its own getter
 * and setter. Nothing in the class ties dataType to which containers are filled, so a reader must
 * check each one for null. Unset lists stay null rather than empty, and each setter keeps the
 * caller's list reference, not a copy.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

/**
 * <p>
 * 健康数据同步
 */

public class HealthDataSyncBean {

    /**
     * This is the only field that toString includes; none of the list contents are ever printed.
     */
    private int dataType;
    private List<StepPartData> stepPartData;
    private List<HrPartData> hrPartData;
    private List<TempPartData> tempPartData;
    private List<BpPartData> bpPartData;
    private List<BoPartData> boPartData;
    private List<PressurePartData> pressurePartData;

    /**
     * Read and written through getBreathPartData and setBreathPartData, whose names match this
     * field.
     */
    private List<BreathPartData> breathPartData;

    /**
     * Holds JLStepSyncBean records apart from stepPartData. Both can be set at once, since no
     * setter clears the other.
     */
    private List<JLStepSyncBean> stepJLPartData;
    /**
     * A single bean, unlike every other data field here, which are lists; it is null until set.
     */
    private MuslimCountItemBean muslimCountPartData;

    public List<BoPartData> getBoPartData() {
        return boPartData;
    }


    public List<BpPartData> getBpPartData() {
        return bpPartData;
    }


    public List<BreathPartData> getBreathPartData() {
        return breathPartData;
    }


    public int getDataType() {
        return dataType;
    }


    public List<HrPartData> getHrPartData() {
        return hrPartData;
    }


    public MuslimCountItemBean getMuslimCountPartData() {
        return muslimCountPartData;
    }


    public List<PressurePartData> getPressurePartData() {
        return pressurePartData;
    }



    public List<JLStepSyncBean> getStepJLPartData() {
        return stepJLPartData;
    }


    public List<StepPartData> getStepPartData() {
        return stepPartData;
    }


    public List<TempPartData> getTempPartData() {
        return tempPartData;
    }






    public void setBoPartData(List<BoPartData> boPartData) {
        this.boPartData = boPartData;
    }

    public void setBpPartData(List<BpPartData> bpPartData) {
        this.bpPartData = bpPartData;
    }

    public void setBreathPartData(List<BreathPartData> breathPartData) {
        this.breathPartData = breathPartData;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setHrPartData(List<HrPartData> hrPartData) {
        this.hrPartData = hrPartData;
    }

    public void setMuslimCountPartData(MuslimCountItemBean muslimCountPartData) {
        this.muslimCountPartData = muslimCountPartData;
    }

    public void setPressurePartData(List<PressurePartData> pressurePartData) {
        this.pressurePartData = pressurePartData;
    }

    public void setStepJLPartData(List<JLStepSyncBean> stepJLPartData) {
        this.stepJLPartData = stepJLPartData;
    }

    public void setStepPartData(List<StepPartData> stepPartData) {
        this.stepPartData = stepPartData;
    }

    public void setTempPartData(List<TempPartData> tempPartData) {
        this.tempPartData = tempPartData;
    }

    @Override
    public String toString() {
        // Prints only dataType; none of the lists and not the MuslimCountItemBean appear in the
        // output.
        return "HealthDataSyncBean{" +
                "dataType=" + dataType +
                '}';
    }
}
