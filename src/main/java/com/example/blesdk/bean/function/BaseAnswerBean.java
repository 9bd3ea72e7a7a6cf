/*
 * Holds a single status byte, which is set and read without any interpretation here.
 */
package com.example.blesdk.bean.function;

public class BaseAnswerBean {

    private byte statusCode;

    public byte getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(byte statusCode) {
        this.statusCode = statusCode;
    }

}
