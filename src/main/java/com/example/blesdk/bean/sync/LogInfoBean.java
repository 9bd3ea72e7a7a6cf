package com.example.blesdk.bean.sync;

/**
 * Only the type argument of LogRealCallback; the SDK fills no field of it.
 */
public class LogInfoBean {
}
