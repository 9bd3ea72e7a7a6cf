/*
 * Three transfer states, declared in the order WAIT, SENDING, FINISH.
 */
package com.example.blesdk.internal.obfuscated;

public enum TransferState {
    /**
     * 等待传输
     */
    WAIT,

    /**
     * 正在传输中
     */
    SENDING,

    /**
     * 传输完成
     */
    FINISH
}
