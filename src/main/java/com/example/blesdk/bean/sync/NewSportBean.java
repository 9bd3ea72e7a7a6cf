/*
 * Pairs a BleActivityMode sport type with a WorkoutControlType status. Both fields start as null,
 * and the setters store whatever they get, null included.
 */
package com.example.blesdk.bean.sync;

import com.example.blesdk.utils.BleActivityMode;
import com.example.blesdk.utils.WorkoutControlType;

public class NewSportBean {
    private BleActivityMode sportType;
    private WorkoutControlType status;

    public BleActivityMode getSportType() {
        return sportType;
    }

    public WorkoutControlType getStatus() {
        return status;
    }

    public void setSportType(BleActivityMode sportType) {
        this.sportType = sportType;
    }

    public void setStatus(WorkoutControlType status) {
        this.status = status;
    }
}
