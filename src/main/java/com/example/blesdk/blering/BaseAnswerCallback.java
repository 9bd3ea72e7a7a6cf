package com.example.blesdk.blering;

/**
 * 自定义返回处理
 */
public interface BaseAnswerCallback extends BaseDataCallback<Integer> {
}
