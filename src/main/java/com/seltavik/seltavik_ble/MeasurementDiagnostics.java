/*
 * Keeps the most recent 256 diagnostic lines in memory and also writes each one to logcat. Both
 * record and snapshot synchronize on the class, so they share the deque under one lock.
 */
package com.seltavik.seltavik_ble;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class MeasurementDiagnostics {
    private static final int CAPACITY = 256;

    private static final ArrayDeque<String> LINES = new ArrayDeque<>();


    private MeasurementDiagnostics() {}


    static synchronized void record(
            String stage,
            String sessionId,
            String deviceId,
            String detail) {
        String line = "atMs=" + System.currentTimeMillis()
                + " stage=" + stage
                + " measurementSessionId=" + sessionId
                + " deviceId=" + deviceId
                + " " + detail;
        // When the deque is full the oldest line is dropped first, so it never holds more than
        // CAPACITY lines.
        if (LINES.size() == CAPACITY) {
            LINES.removeFirst();
        }
        LINES.addLast(line);
        Log.i("SeltavikBlePlugin", line);
    }


    static synchronized List<String> snapshot(int maxLines) {
        ArrayList<String> lines = new ArrayList<>(LINES);
        // maxLines is clamped to 1..256. For example, 0 returns the last line, 1000 returns up to
        // 256, and fewer stored lines returns them all.
        int safeLimit = Math.max(1, Math.min(CAPACITY, maxLines));
        return new ArrayList<>(
                lines.subList(Math.max(0, lines.size() - safeLimit), lines.size()));
    }
}
