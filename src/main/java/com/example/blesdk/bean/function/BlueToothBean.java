/*
 * Describes a found Bluetooth device by MAC, name, a BLE-versus-classic flag and a needs-binding
 * flag, and can travel through an Android Parcel. Booleans are written as one byte each, 1 or 0,
 * and rebuilt by comparing with 0. The write order and the read order must therefore stay matched.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

public class BlueToothBean implements Parcelable {
    /**
     * 当前设备是否为ble设备
     * true :ble设备  false :经典蓝牙设备
     */
    private boolean isBle;
    /**
     * 设备的mac地址
     */
    private String mac;
    /**
     * 设备名称
     */
    private String name;
    /**
     * 是否需要绑定
     */
    private boolean isNeedBound;

    public BlueToothBean() {
    }

    public BlueToothBean(Parcel in) {
        // Any nonzero byte counts as true, so a byte of 2 still yields isBle true.
        this.isBle = in.readByte() != 0;
        this.mac = in.readString();
        this.name = in.readString();
        this.isNeedBound = in.readByte() != 0;
    }

    /**
     * Delegates to the Parcel constructor; newArray allocates an array of nulls.
     */
    public static final Creator<BlueToothBean> CREATOR = new Creator<BlueToothBean>() {
        @Override
        public BlueToothBean createFromParcel(Parcel in) {
            return new BlueToothBean(in);
        }

        @Override
        public BlueToothBean[] newArray(int size) {
            return new BlueToothBean[size];
        }
    };

    public boolean isBle() {
        return isBle;
    }

    public boolean isNeedBound() {
        return isNeedBound;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public void setBle(boolean ble) {
        isBle = ble;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeedBound(boolean needBound) {
        isNeedBound = needBound;
    }

    /**
     * Only isNeedBound is wrapped in quotes, so the output reads like isNeedBound='true' while
     * isBle prints bare.
     */
    @Override
    public String toString() {
        return "BlueToothBean{" + "isBle=" + isBle + ", mac='" + mac + '\'' + ", name='" + name + '\'' +
                ", isNeedBound='" + isNeedBound + '\'' + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is byte, string, string, byte, the same order the constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isBle ? 1 : 0));
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeByte((byte) (isNeedBound ? 1 : 0));
    }
}
