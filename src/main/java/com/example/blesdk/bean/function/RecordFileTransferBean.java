/*
 * Tracks the transfer of one recording file. It holds the file's id, type and total size, the
 * bytes received so far and a progress value. Once the transfer is done, it also holds a
 * completion flag, the completion time, the saved path and the raw bytes. Extra recording metadata
 * (timestamp, duration in seconds and a format code) is carried on the same object. Each field has
 * its own unchecked setter, so this class does not keep received, progress and complete consistent
 * with each other or with fileSize.
 */
package com.example.blesdk.bean.function;

/**
 * 文件传输进度信息类
 */
public class RecordFileTransferBean{
    /**
     * 文件ID
     */
    private long fileId;

    /**
     * 文件类型
     */
    private int fileType;

    /**
     * 文件总大小（字节）
     */
    private long fileSize;

    /**
     * 当前已接收大小（字节）
     */
    private long received;

    /**
     * 下载进度
     */
    private float progress;

    /**
     * 下载是否完成
     */
    private boolean complete;

    /**
     * 下载完成后的文件路径
     */
    private String filePath;

    /**
     * 下载完成时间戳
     */
    private long completedAt;

    /**
     * 文件数据字节数组
     */
    private byte[] fileData;

    /**
     * No unit is stated for this field. It is separate from completedAt, which holds the time the
     * transfer finished.
     */
    private long timestamp;
    /**
     *录音时长（秒）
     */
    private long duration;

    /**
     * 录音格式
     */
    private int format;

    public long getCompletedAt() {
        return completedAt;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Returns the stored array reference itself, so edits made through it are seen by everyone
     * holding this bean. It is null until setFileData is called.
     */
    public byte[] getFileData() {
        return fileData;
    }

    public long getFileId() {
        return fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getFileType() {
        return fileType;
    }

    public int getFormat() {
        return format;
    }

    /**
     * The caller sets this float directly; nothing here computes it from received and fileSize.
     * Its scale is whatever value the setter was given.
     */
    public float getProgress() {
        return progress;
    }

    public long getReceived() {
        return received;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setCompletedAt(long completedAt) {
        this.completedAt = completedAt;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Keeps the caller's array reference without copying it. A later edit to that array changes
     * what getFileData returns.
     */
    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setReceived(long received) {
        this.received = received;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // The byte array does not appear in this string, so the length of the log line does not
        // grow with the file size.
        return "RecordFileTransferBean{" +
                "fileId=" + fileId +
                ", fileSize=" + fileSize +
                ", received=" + received +
                ", progress=" + progress +
                ", complete=" + complete +
                ", completedAt=" + completedAt +
                ", filePath='" + filePath + '\'' +
                '}';
    }
}
