/*
 * Wraps health data that was synced while the phone was disconnected; dataType says what data
 * holds, 0 for steps and 1 for heart rate.
 */
package com.example.blesdk.bean.function;

/**
 * 手机未连接设备健康信息
 */

public class HealthDataBean<T> {
    /**
     * 0为步数，1为心率信息
     */
    private int dataType;

    /**
     * 同步方式内部已处理，为ArrayList<T>类型，T可为StepBean类或ArrayList<HeartRateBean>类
     */
    private T data;

    /**
     * The caller picks T, and nothing here checks it against dataType.
     */
    public T getData() {
        return data;
    }

    public int getDataType() {
        return dataType;
    }


    public void setData(T data) {
        this.data = data;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
}
