package com.example.blesdk.internal.obfuscated;

/**
 * 标识接口
 */
public interface SyncCallbackMarker {
    // 空接口，仅用于标识
}
