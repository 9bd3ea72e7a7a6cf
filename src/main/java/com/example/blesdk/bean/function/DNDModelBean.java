package com.example.blesdk.bean.function;

/**
 * Only the type argument of DNDCallback; the SDK fills no field of it.
 */
public class DNDModelBean {
}
