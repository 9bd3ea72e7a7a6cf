/*
 * Holds one schedule entry: a time, a title, a message, two reminder fields named advance and
 * advanceIndex, and an id. It has only getters and setters; no toString, equals or hashCode is
 * defined.
 */
package com.example.blesdk.bean.function;

/**
 * 日程对象
 */
public class ScheduleBean {
    private long time;
    private String title;
    private String message;
    private int advance;
    private int advanceIndex;
    /**
     * The id starts at -1 rather than 0, so a bean that was never given an id can be told apart
     * from one whose id is 0.
     */
    private int scheduleId = -1;

    public int getAdvance() {
        return advance;
    }

    public int getAdvanceIndex() {
        return advanceIndex;
    }

    public String getMessage() {
        return message;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public void setAdvance(int advance) {
        this.advance = advance;
    }

    public void setAdvanceIndex(int advanceIndex) {
        this.advanceIndex = advanceIndex;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
