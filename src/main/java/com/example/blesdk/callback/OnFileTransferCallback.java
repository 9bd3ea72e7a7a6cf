package com.example.blesdk.callback;

/**
 * 文件传输回调
 */

public interface OnFileTransferCallback {

    /**
     * 文件传输成功
     */
    void onFinish();

    /**
     * 文件传输进度回调
     *
     * @param progress 进度
     */
    void onProgress(float progress);

    /**
     * 文件传输失败
     *
     * @param errorType 失败类型
     */
    void onFail(int errorType);
}
