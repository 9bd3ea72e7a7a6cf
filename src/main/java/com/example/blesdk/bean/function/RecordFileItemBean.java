/*
 * Describes one recording file as four long values: an id, a size in bytes, a length in seconds
 * and a timestamp. It is a plain holder with getters, setters and a toString that lists all four
 * fields. Every field is 0 until it is set, and no setter checks its input.
 */
package com.example.blesdk.bean.function;

/**
 * 单个文件项信息
 * RecordFileItemBean item = new RecordFileItemBean();                                  // 创建文件项
 * item.setFileId(3001);                                                                // 设置文件ID
 * item.setFileSize(45000);                                                             // 设置文件大小(字节)
 * item.setDuration(60);                                                                // 设置时长(秒)
 * item.setTimestamp(System.currentTimeMillis() / 1000);                                // 设置时间戳
 */
public class RecordFileItemBean {
    /**
     * 文件ID
     */
    private long fileId;

    /**
     * 文件大小（字节）
     */
    private long fileSize;

    /**
     * 录音时长（秒）
     */
    private long duration;

    /**
     * 时间戳
     */
    private long timestamp;

    public long getDuration() {
        return duration;
    }

    public long getFileId() {
        return fileId;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * The class example fills this with seconds, by dividing currentTimeMillis by 1000. A
     * millisecond value of 5000 therefore becomes 5, so callers must agree on that unit when they
     * compare timestamps.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public void setFileSize(long fileSize) {
        // This value is stored as given with no range check. A negative or zero size is kept just
        // like any other value.
        this.fileSize = fileSize;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "RecordFileItemBean{" +
                "fileId=" + fileId +
                ", fileSize=" + fileSize +
                ", duration=" + duration +
                ", timestamp=" + timestamp +
                '}';
    }
}
