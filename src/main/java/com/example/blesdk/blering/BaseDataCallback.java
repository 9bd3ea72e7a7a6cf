package com.example.blesdk.blering;

/**
 * 参数返回基类
 */
public interface BaseDataCallback<T> {
}
