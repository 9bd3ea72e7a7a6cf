/*
 * Holds a device's reply about recording. The reply has a status code, a flag showing whether
 * recording is active, the recording's start time and its length in seconds, and the total and
 * remaining storage in bytes. It is a plain holder whose setters store values unchecked. Nothing
 * here links the recording flag to startTime or duration, and remainingCapacity is not checked
 * against totalCapacity.
 */
package com.example.blesdk.bean.function;

/**
 * 录音状态响应
 * RecordStatusBean status = new RecordStatusBean();                                    // 创建状态对象
 * status.setStatus(0);                                                                 // 设置状态
 * status.setRecording(true);                                                           // 设置录音中
 * status.setStartTime(System.currentTimeMillis() / 1000);                              // 设置开始时间
 * status.setDuration(120);                                                             // 设置时长(秒)
 * status.setTotalCapacity(8388608);                                                    // 总容量(字节)
 * status.setRemainingCapacity(7340032);                                                // 剩余容量(字节)
 */
public class RecordStatusBean {

    /**
     * 响应状态
     */
    private int status;

    /**
     * 是否录音中
     */
    private boolean recording;

    /**
     * 录音开始时间戳
     */
    private long startTime;

    /**
     * 录音时长（秒）
     */
    private long duration;

    /**
     * 总容量（字节）
     */
    private long totalCapacity;

    /**
     * 剩余容量（字节）
     */
    private long remainingCapacity;

    public long getDuration() {
        return duration;
    }

    public long getRemainingCapacity() {
        return remainingCapacity;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The status is a raw response code. The class example sets it to 0, and this class does not
     * interpret any value.
     */
    public int getStatus() {
        return status;
    }

    public long getTotalCapacity() {
        return totalCapacity;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setRemainingCapacity(long remainingCapacity) {
        this.remainingCapacity = remainingCapacity;
    }

    /**
     * The class example stores seconds here, dividing currentTimeMillis by 1000, which matches the
     * seconds used for duration.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * This class does not compute used space; callers have to derive it. With the example values,
     * 8388608 total minus 7340032 remaining gives 1048576 bytes used.
     */
    public void setTotalCapacity(long totalCapacity) {
        this.totalCapacity = totalCapacity;
    }

    @Override
    public String toString() {
        return "RecordStatusBean{" +
                "status=" + status +
                ", recording=" + recording +
                ", startTime=" + startTime +
                ", duration=" + duration +
                ", totalCapacity=" + totalCapacity +
                ", remainingCapacity=" + remainingCapacity +
                '}';
    }
}
