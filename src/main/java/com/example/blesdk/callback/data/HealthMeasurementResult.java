/*
 * Immutable outcome record holding a data type code, a success flag and an error code, all final
 * and fixed once by the constructor.
 */
package com.example.blesdk.callback.data;

public class HealthMeasurementResult {
    private final int dataType;
    private final boolean success;
    /**
     * Stored independently of success; the constructor accepts any pairing of flag and code.
     */
    private final int errorCode;

    public HealthMeasurementResult(int dataType, boolean success, int errorCode) {
        this.dataType = dataType;
        this.success = success;
        this.errorCode = errorCode;
    }

    public int getDataType() {
        return dataType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return success;
    }
}
