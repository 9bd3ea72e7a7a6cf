/*
 * Declares three listener hooks that receive HealthRealtimeValue readings and a closing
 * HealthMeasurementResult.
 */
package com.example.blesdk.callback.data;

public interface HealthMeasurementCallback {

    void onStarted();

    void onData(HealthRealtimeValue value);

    void onFinished(HealthMeasurementResult result);
}
