/*
 * Thread that only runs runProcessing on the EcgFilter it was given.
 */
package com.jalvavan.proxy.util;

/**
 * 启动滤波开始线程
 */
final class FilterThread extends Thread {

    private EcgFilter filter;

    FilterThread(EcgFilter filter) {
        this.filter = filter;
    }

    @Override
    public final void run() {
        filter.runProcessing();
    }
}
