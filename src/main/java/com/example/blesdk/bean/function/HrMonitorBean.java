package com.example.blesdk.bean.function;

/**
 * Only the type argument of HrMonitorCallback; the SDK fills no field of it.
 */
public class HrMonitorBean {
}
