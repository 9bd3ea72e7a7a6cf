/*
 * Immutable single reading that pairs a data type code and a timestamp with a primary value and a
 * secondary extraValue, all final and set once in the constructor.
 */
package com.example.blesdk.callback.data;

public class HealthRealtimeValue {
    private final int dataType;
    /**
     * Stored exactly as passed in; the class applies no range or unit check.
     */
    private final long timestamp;
    private final double value;
    private final double extraValue;

    public HealthRealtimeValue(int dataType, long timestamp, double value, double extraValue) {
        this.dataType = dataType;
        this.timestamp = timestamp;
        this.value = value;
        this.extraValue = extraValue;
    }

    public int getDataType() {
        return dataType;
    }

    public double getExtraValue() {
        return extraValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getValue() {
        return value;
    }
}
