/*
 * Holds one sleep segment as three ints: a length, a sleep type code and an isTemporary value kept
 * as an int rather than a boolean.
 */
package com.example.blesdk.bean.sync;

public class SleepItemBean {
    private int len;
    private int isTemporary;
    private int sleepType;

    @Override
    public String toString() {
        return "SleepItemBean{" +
                "len=" + len +
                ", sleepType=" + sleepType +
                ", isTemporary=" + isTemporary +
                '}';
    }

    public int getIsTemporary ( ) {
        return isTemporary;
    }

    public int getLen ( ) {
        return len;
    }

    public int getSleepType ( ) {
        return sleepType;
    }

    /**
     * The parameter name differs from the field, so no this qualifier is needed; any int is stored
     * unchanged.
     */
    public void setIsTemporary ( int temporary ) {
        isTemporary = temporary;
    }

    public void setLen ( int len ) {
        this.len = len;
    }

    public void setSleepType ( int sleepType ) {
        this.sleepType = sleepType;
    }
}
