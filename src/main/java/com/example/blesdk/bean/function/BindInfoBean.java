/*
 * Collects what the device reports after binding: bind status and type, user id, device address
 * and class, then 28 single-byte flags. Each flag is kept as the raw byte it was given, and
 * nothing here turns it into a boolean, so callers decide how 0 and other values are read. The
 * Parcel constructor and writeToParcel move all 33 values in the same order: two ints, three
 * strings, then the 28 bytes. CREATOR lets Android rebuild the bean from a Parcel.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 绑定后手环返回的信息
 */
public class BindInfoBean implements Parcelable {


    /**
     * 绑定状态
     */
    private int bindStatus;
    /**
     * 绑定类型
     */
    private int bindType;
    /**
     * 用户id
     */
    private String userId;
    /**
     * 手环的蓝牙地址
     */
    private String btAddress;
    /**
     * 手环的class
     */
    private String deviceClazz = "";

    /**
     * 电量显示禁用
     */
    private byte batteryNumDisable;
    /**
     * 防丢可用
     */
    private byte antiLostEnable;
    /**
     * 新睡眠算法
     */
    private byte newSleepAlgoEnable;
    /**
     * 时间格式
     */
    private byte dateFormatEnable;
    /**
     * 温度单位
     */
    private byte temperatureUnitEnable;
    /**
     * 喝水提醒
     */
    private byte drinkWaterEnable;
    /**
     * 血氧检测设置
     */
    private byte spo2DetectSetEnable;
    /**
     * 洗手闹钟设置
     */
    private byte washHandsEnable;
    /**
     * 天气2开关
     */
    private byte weather2Enable;
    /**
     * 步数开关支持
     */
    private byte isStep;
    /**
     * 心率开关支持
     */
    private byte isHeartRate;
    /**
     * 血氧开关支持
     */
    private byte isBo;
    /**
     * 血压开关支持
     */
    private byte isBp;
    /**
     * 血糖开关支持
     */
    private byte isBloodSugar;
    /**
     * 压力开关支持
     */
    private byte isPressure;
    /**
     * 生理周期开关支持
     */
    private byte isMenstrualCycle;
    /**
     * 穆斯林闹钟开关支持
     */
    private byte isMuslimRing;
    /**
     * 电子雾化器电量状态数据快开关支持
     */
    private byte isVaperPowerData;
    /**
     * 电子雾化器电量状态数据慢开关支持
     */
    private byte isVaperBatteryData;
    /**
     * 活动数据新协议传输支持
     */
    private byte isActivityDataStaticTran2;
    /**
     * 完整功能描述结构 查询
     */
    private byte isBLESupport_Function_V2;
    /**
     * 健康环功能支持
     */
    private byte isHealthRing;
    /**
     * 查找手环开关支持
     */
    private byte isFindDevice;
    /**
     * 摄像头支持
     */
    private byte isVideoHid;
    /**
     * 设置蓝牙名称
     */
    private byte isSetBTName;
    /**
     * 跑步灯设置
     */
    private byte isLEDLight;
    /**
     * HRV开关支持
     */
    private byte isHrv;
    /**
     * 睡眠开关支持
     */
    private byte isSleep;


    /**
     * Leaves ints and flags at 0 and strings null, except deviceClazz, which starts as an empty
     * string.
     */
    public BindInfoBean() {
    }


    /**
     * Reads in writeToParcel order. Parcel values carry no field names, so one read out of place
     * shifts every later flag into its neighbour.
     */
    public BindInfoBean(Parcel in) {
        bindStatus = in.readInt();
        bindType = in.readInt();
        // Strings come back null if null was written, so the empty default of deviceClazz holds
        // only for beans built with the no-arg constructor.
        userId = in.readString();
        btAddress = in.readString();
        deviceClazz = in.readString();
        // From here on 28 bytes follow, one per flag, in the same order as the write calls further
        // down.
        batteryNumDisable = in.readByte();
        antiLostEnable = in.readByte();
        newSleepAlgoEnable = in.readByte();
        dateFormatEnable = in.readByte();
        temperatureUnitEnable = in.readByte();
        drinkWaterEnable = in.readByte();
        spo2DetectSetEnable = in.readByte();
        washHandsEnable = in.readByte();
        weather2Enable = in.readByte();
        // Nine settings bytes precede this one; the 19 is-prefixed support flags start here and
        // run to isSleep.
        isStep = in.readByte();
        isHeartRate = in.readByte();
        isBo = in.readByte();
        isBp = in.readByte();
        isBloodSugar = in.readByte();
        isPressure = in.readByte();
        isMenstrualCycle = in.readByte();
        isMuslimRing = in.readByte();
        isVaperPowerData = in.readByte();
        isVaperBatteryData = in.readByte();
        isActivityDataStaticTran2 = in.readByte();
        isBLESupport_Function_V2 = in.readByte();
        isHealthRing = in.readByte();
        isFindDevice = in.readByte();
        isVideoHid = in.readByte();
        isSetBTName = in.readByte();
        isLEDLight = in.readByte();
        isHrv = in.readByte();
        // Read last, matching the final write. A new flag added after it in both methods leaves
        // every earlier position unchanged.
        isSleep = in.readByte();
    }

    /**
     * Android calls createFromParcel when unparceling, and it hands the Parcel to the constructor
     * above; newArray returns an array of nulls of the requested size.
     */
    public static final Creator<BindInfoBean> CREATOR = new Creator<BindInfoBean>() {
        @Override
        public BindInfoBean createFromParcel(Parcel in) {
            return new BindInfoBean(in);
        }

        @Override
        public BindInfoBean[] newArray(int size) {
            return new BindInfoBean[size];
        }
    };

    /**
     * Getters return the stored byte unchanged, which is 0 for any flag never set or read.
     */
    public byte getAntiLostEnable() {
        return antiLostEnable;
    }

    /**
     * Unlike the Enable-suffixed bytes, this one is named as a disable flag. Its value is still
     * returned raw, with no inversion here.
     */
    public byte getBatteryNumDisable() {
        return batteryNumDisable;
    }

    /**
     * Status and type are kept as plain ints, and no fixed set of values is checked here.
     */
    public int getBindStatus() {
        return bindStatus;
    }

    public int getBindType() {
        return bindType;
    }

    /**
     * Returns whatever address string was set or unparceled; its format is not checked.
     */
    public String getBtAddress() {
        return btAddress;
    }

    public byte getDateFormatEnable() {
        return dateFormatEnable;
    }

    /**
     * Empty string for a freshly constructed bean, but null after setDeviceClazz(null) or after
     * unparceling a null.
     */
    public String getDeviceClazz() {
        return deviceClazz;
    }

    public byte getDrinkWaterEnable() {
        return drinkWaterEnable;
    }

    public byte getIsActivityDataStaticTran2() {
        return isActivityDataStaticTran2;
    }

    public byte getIsBLESupport_Function_V2() {
        return isBLESupport_Function_V2;
    }

    public byte getIsBloodSugar() {
        return isBloodSugar;
    }

    public byte getIsBo() {
        return isBo;
    }

    public byte getIsBp() {
        return isBp;
    }

    public byte getIsFindDevice() {
        return isFindDevice;
    }

    public byte getIsHealthRing() {
        return isHealthRing;
    }

    public byte getIsHeartRate() {
        return isHeartRate;
    }

    public byte getIsHrv() {
        return isHrv;
    }

    public byte getIsLEDLight() {
        return isLEDLight;
    }

    public byte getIsMenstrualCycle() {
        return isMenstrualCycle;
    }

    public byte getIsMuslimRing() {
        return isMuslimRing;
    }

    public byte getIsPressure() {
        return isPressure;
    }

    public byte getIsSetBTName() {
        return isSetBTName;
    }

    public byte getIsSleep() {
        return isSleep;
    }

    public byte getIsStep() {
        return isStep;
    }

    public byte getIsVaperBatteryData() {
        return isVaperBatteryData;
    }

    public byte getIsVaperPowerData() {
        return isVaperPowerData;
    }

    public byte getIsVideoHid() {
        return isVideoHid;
    }

    public byte getNewSleepAlgoEnable() {
        return newSleepAlgoEnable;
    }

    public byte getSpo2DetectSetEnable() {
        return spo2DetectSetEnable;
    }

    public byte getTemperatureUnitEnable() {
        return temperatureUnitEnable;
    }

    /**
     * Returned as stored; may be null.
     */
    public String getUserId() {
        return userId;
    }

    public byte getWashHandsEnable() {
        return washHandsEnable;
    }

    public byte getWeather2Enable() {
        return weather2Enable;
    }

    /**
     * Setters store any byte, including values other than 0 and 1, without validation.
     */
    public void setAntiLostEnable(byte antiLostEnable) {
        this.antiLostEnable = antiLostEnable;
    }

    public void setBatteryNumDisable(byte batteryNumDisable) {
        this.batteryNumDisable = batteryNumDisable;
    }

    /**
     * Accepts any int. 0 is also the value a new bean starts with, so reading 0 does not show
     * whether it was set.
     */
    public void setBindStatus(int bindStatus) {
        this.bindStatus = bindStatus;
    }

    public void setBindType(int bindType) {
        this.bindType = bindType;
    }

    public void setBtAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    public void setDateFormatEnable(byte dateFormatEnable) {
        this.dateFormatEnable = dateFormatEnable;
    }

    /**
     * Accepts null, which replaces the empty default and is then written to the Parcel as a null
     * string.
     */
    public void setDeviceClazz(String deviceClazz) {
        this.deviceClazz = deviceClazz;
    }

    public void setDrinkWaterEnable(byte drinkWaterEnable) {
        this.drinkWaterEnable = drinkWaterEnable;
    }

    public void setIsActivityDataStaticTran2(byte isActivityDataStaticTran2) {
        this.isActivityDataStaticTran2 = isActivityDataStaticTran2;
    }

    public void setIsBLESupport_Function_V2(byte isBLESupport_Function_V2) {
        this.isBLESupport_Function_V2 = isBLESupport_Function_V2;
    }

    public void setIsBloodSugar(byte isBloodSugar) {
        this.isBloodSugar = isBloodSugar;
    }

    public void setIsBo(byte isBo) {
        this.isBo = isBo;
    }

    public void setIsBp(byte isBp) {
        this.isBp = isBp;
    }

    public void setIsFindDevice(byte isFindDevice) {
        this.isFindDevice = isFindDevice;
    }

    public void setIsHealthRing(byte isHealthRing) {
        this.isHealthRing = isHealthRing;
    }

    public void setIsHeartRate(byte isHeartRate) {
        this.isHeartRate = isHeartRate;
    }

    public void setIsHrv(byte isHrv) {
        this.isHrv = isHrv;
    }

    public void setIsLEDLight(byte isLEDLight) {
        this.isLEDLight = isLEDLight;
    }

    public void setIsMenstrualCycle(byte isMenstrualCycle) {
        this.isMenstrualCycle = isMenstrualCycle;
    }

    public void setIsMuslimRing(byte isMuslimRing) {
        this.isMuslimRing = isMuslimRing;
    }

    public void setIsPressure(byte isPressure) {
        this.isPressure = isPressure;
    }

    public void setIsSetBTName(byte isSetBTName) {
        this.isSetBTName = isSetBTName;
    }

    public void setIsSleep(byte isSleep) {
        this.isSleep = isSleep;
    }

    public void setIsStep(byte isStep) {
        this.isStep = isStep;
    }

    public void setIsVaperBatteryData(byte isVaperBatteryData) {
        this.isVaperBatteryData = isVaperBatteryData;
    }

    public void setIsVaperPowerData(byte isVaperPowerData) {
        this.isVaperPowerData = isVaperPowerData;
    }

    public void setIsVideoHid(byte isVideoHid) {
        this.isVideoHid = isVideoHid;
    }

    public void setNewSleepAlgoEnable(byte newSleepAlgoEnable) {
        this.newSleepAlgoEnable = newSleepAlgoEnable;
    }

    public void setSpo2DetectSetEnable(byte spo2DetectSetEnable) {
        this.spo2DetectSetEnable = spo2DetectSetEnable;
    }

    public void setTemperatureUnitEnable(byte temperatureUnitEnable) {
        this.temperatureUnitEnable = temperatureUnitEnable;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWashHandsEnable(byte washHandsEnable) {
        this.washHandsEnable = washHandsEnable;
    }

    public void setWeather2Enable(byte weather2Enable) {
        this.weather2Enable = weather2Enable;
    }

    /**
     * Returns 0 because the Parcel holds only ints, strings and bytes, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the contract with the Parcel constructor: ints, then strings, then the 28
     * flag bytes, each at the same index as its read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bindStatus);
        dest.writeInt(bindType);
        // Null strings are written as null and read back as null.
        dest.writeString(userId);
        dest.writeString(btAddress);
        dest.writeString(deviceClazz);
        // These nine bytes are the settings flags; the 19 support flags follow, starting at
        // isStep.
        dest.writeByte(batteryNumDisable);
        dest.writeByte(antiLostEnable);
        dest.writeByte(newSleepAlgoEnable);
        dest.writeByte(dateFormatEnable);
        dest.writeByte(temperatureUnitEnable);
        dest.writeByte(drinkWaterEnable);
        dest.writeByte(spo2DetectSetEnable);
        dest.writeByte(washHandsEnable);
        dest.writeByte(weather2Enable);
        dest.writeByte(isStep);
        dest.writeByte(isHeartRate);
        dest.writeByte(isBo);
        dest.writeByte(isBp);
        dest.writeByte(isBloodSugar);
        dest.writeByte(isPressure);
        dest.writeByte(isMenstrualCycle);
        dest.writeByte(isMuslimRing);
        dest.writeByte(isVaperPowerData);
        dest.writeByte(isVaperBatteryData);
        dest.writeByte(isActivityDataStaticTran2);
        dest.writeByte(isBLESupport_Function_V2);
        dest.writeByte(isHealthRing);
        dest.writeByte(isFindDevice);
        dest.writeByte(isVideoHid);
        dest.writeByte(isSetBTName);
        dest.writeByte(isLEDLight);
        dest.writeByte(isHrv);
        // Last value written; anything appended must go after this line and after the matching
        // read.
        dest.writeByte(isSleep);
    }
}
