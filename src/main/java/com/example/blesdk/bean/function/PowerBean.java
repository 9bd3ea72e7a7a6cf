/*
 * Holds one battery reading and moves it between Android components as a Parcelable. The reading
 * is a low-power flag, a charging status code, a charge level and a voltage. The no-arg
 * constructor plus setters build an instance by hand, and every field stays at its Java default
 * (false or 0) until it is set. CREATOR rebuilds an instance from a parcel through the Parcel
 * constructor, which must keep the same field order as writeToParcel.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 电池信息
 * PowerBean power = new PowerBean();                                                   // 创建电池对象
 * power.setLowPower(true);                                                             // 设置是否低电量
 * power.setPowerStatus(1);                                                             // 设置充电状态
 * power.setPower(85);                                                                  // 设置当前电量
 */
public class PowerBean  implements Parcelable {
    private boolean isLowPower;
    private int powerStatus; // 充电状态
    private int power;

    public PowerBean() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: one byte for the low-power
     * flag, then powerStatus, then power, then voltage. Changing the order on one side only shifts every later
     * value.
     */
    public PowerBean(Parcel in) {
        isLowPower = in.readByte() != 0;
        powerStatus = in.readInt();
        power = in.readInt();
        voltage = in.readInt();
    }

    /**
     * Android finds this static field by its name when unparceling the class. newArray only
     * allocates an array of the given size, and every slot in it is null.
     */
    public static final Creator<PowerBean> CREATOR = new Creator<PowerBean>() {
        @Override
        public PowerBean createFromParcel(Parcel in) {
            return new PowerBean(in);
        }

        @Override
        public PowerBean[] newArray(int size) {
            return new PowerBean[size];
        }
    };

    public int getPower() {
        return power;
    }

    public int getPowerStatus() {
        return powerStatus;
    }

    public boolean isLowPower() {
        return isLowPower;
    }

    public void setLowPower(boolean lowPower) {
        isLowPower = lowPower;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void setPowerStatus(int powerStatus) {
        this.powerStatus = powerStatus;
    }

    @Override
    public String toString() {
        return "PowerBean{" +
                "isLowPower=" + isLowPower +
                ", powerStatus=" + powerStatus +
                ", power=" + power +
                '}';
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is sent as a single byte: 1 for true and 0 for false. The reading side treats
        // any nonzero byte as true, so a stray value of 2 would also read back as low power.
        dest.writeByte((byte) (isLowPower ? 1 : 0));
        dest.writeInt(powerStatus);
        dest.writeInt(power);
        dest.writeInt(voltage);
    }

    /**
     * Although it is declared after the methods, voltage is the fourth value both written and
     * read. Moving it in only one of the two methods would shift the parcel layout.
     */
    private int voltage;

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }
}
