/*
 * Records a total data count and nine boolean flags, one per data kind: step, sleep, heart rate,
 * blood pressure, blood oxygen, body temperature, breathing, ECG and sport. Each value is written
 * by its own setter and read by its own getter. The flags start false and the count starts at 0.
 * Nothing in the class derives the count from the flags or the flags from the count.
 */
package com.example.blesdk.bean.sync;

/**
 * <p>
 * 用户数据同步
 */

public class HealthSyncBean {

    /**
     * Independent of the flags, so a count above zero with every flag false, or the reverse, is
     * not rejected.
     */
    private int totalDataCount;
    /**
     * Accessors follow the boolean bean pattern: isHasStepData reads this field and setHasStepData
     * writes it. Bean-property tools therefore see the name hasStepData rather than the field
     * name, and the same holds for every flag below.
     */
    private boolean isHasStepData;
    private boolean isHasSleepData;
    private boolean isHasHrData;
    private boolean isHasBloodPressData;
    private boolean isHasBloodOxyData;
    private boolean isHasBodyTempData;
    private boolean isHasBreatheData;
    private boolean isHasEcgData;
    private boolean isHasSportData;

    public int getTotalDataCount() {
        return totalDataCount;
    }


    public boolean isHasBloodOxyData() {
        return isHasBloodOxyData;
    }

    public boolean isHasBloodPressData() {
        return isHasBloodPressData;
    }

    public boolean isHasBodyTempData() {
        return isHasBodyTempData;
    }


    public boolean isHasBreatheData() {
        return isHasBreatheData;
    }

    public boolean isHasEcgData() {
        return isHasEcgData;
    }

    public boolean isHasHrData() {
        return isHasHrData;
    }


    public boolean isHasSleepData() {
        return isHasSleepData;
    }

    public boolean isHasSportData() {
        return isHasSportData;
    }

    public boolean isHasStepData() {
        return isHasStepData;
    }


    public void setHasBloodOxyData(boolean hasBloodOxyData) {
        isHasBloodOxyData = hasBloodOxyData;
    }

    public void setHasBloodPressData(boolean hasBloodPressData) {
        isHasBloodPressData = hasBloodPressData;
    }

    public void setHasBodyTempData(boolean hasBodyTempData) {
        isHasBodyTempData = hasBodyTempData;
    }


    public void setHasBreatheData(boolean hasBreatheData) {
        isHasBreatheData = hasBreatheData;
    }

    public void setHasEcgData(boolean hasEcgData) {
        isHasEcgData = hasEcgData;
    }


    public void setHasHrData(boolean hasHrData) {
        isHasHrData = hasHrData;
    }


    public void setHasSleepData(boolean hasSleepData) {
        isHasSleepData = hasSleepData;
    }

    public void setHasSportData(boolean hasSportData) {
        isHasSportData = hasSportData;
    }

    public void setHasStepData(boolean hasStepData) {
        isHasStepData = hasStepData;
    }

    public void setTotalDataCount(int totalDataCount) {
        this.totalDataCount = totalDataCount;
    }

    @Override
    public String toString() {
        // Prints every field, including all nine flags, so one log line shows the count and each
        // flag together.
        return "HealthSyncBean{" +
                "totalDataCount=" + totalDataCount +
                ", isHasStepData=" + isHasStepData +
                ", isHasSleepData=" + isHasSleepData +
                ", isHasHrData=" + isHasHrData +
                ", isHasBloodPressData=" + isHasBloodPressData +
                ", isHasBloodOxyData=" + isHasBloodOxyData +
                ", isHasBodyTempData=" + isHasBodyTempData +
                ", isHasBreatheData=" + isHasBreatheData +
                ", isHasEcgData=" + isHasEcgData +
                ", isHasSportData=" + isHasSportData +
                '}';
    }
}
