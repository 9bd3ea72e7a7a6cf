/*
 * Holds a device's feature capability flags, two 64-bit push switch values and an activity data
 * interval, and carries them between Android components as a Parcelable. Callers fill an instance
 * through the setters. writeToParcel writes every field in a fixed sequence, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same sequence. Booleans travel as
 * a 1 or 0 byte, the push switch values as longs and activityDataInterval as an int. A fresh
 * instance has every flag false except isActivityDataStaticTran2, an interval of 60 and both
 * switch values at 0.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields are plain, mutable and unsynchronized. No code here checks that flags agree with one
 * another, so related pairs such as isSedentary and isSupportSedentary can hold different values.
 */
public class SupportMenuBean implements Parcelable {
    /**
     * The read and write sequences in the Parcel constructor and writeToParcel follow the order
     * these fields are declared. Keeping that mirror makes the parcel layout easy to audit, though
     * only the read and write lines actually define it.
     */
    private boolean isStep;
    private boolean isSleep;
    /**
     * Independent of isHrMonitor and isSupportHrReminder further down. Each of the three has its
     * own getter, setter and parcel slot.
     */
    private boolean isHr;
    private boolean isBloodPress;
    private boolean isBloodOxy;
    private boolean isEcg;
    private boolean isBreathe;
    private boolean isMsgNotification;
    /**
     * Separate from isSupportSedentary at the end of the list. This one is the 9th flag in the
     * parcel, while isSupportSedentary is the last, and no code links the two.
     */
    private boolean isSedentary;
    private boolean isDrink;
    private boolean isAlarm;
    private boolean isRaiseBrightScreen;
    /**
     * Independent of isBrightScreenSleepTime declared further down. Both are stored and parceled
     * as separate bytes.
     */
    private boolean isBrightScreenTime;
    private boolean isHrMonitor;
    private boolean isDND;
    private boolean isWeather;
    private boolean isAddressBook;
    private boolean isRecovery;
    private boolean isFirmwareUpdate;
    private boolean isNFC;
    private boolean isQrCode;
    private boolean isRestart;
    private boolean isPowerOff;
    private boolean isBlueTooth;
    private boolean isWomenHealth;
    private boolean isPressure;
    /**
     * 血糖
     */
    private boolean isBloodSugar;
    /**
     * 古兰经
     */
    private boolean isMuslimRing;
    private boolean isVaperPowerData;
    /**
     * 电池电量
     */
    private boolean isVaperBatteryData;
    /**
     * 默认 true
     */
    private boolean isActivityDataStaticTran2 = true;
    /**
     * 健康戒指
     */
    private boolean isHealthRing;
    /**
     * 找手机
     */
    private boolean isFindDevice;
    /**
     * 视频HID
     */
    private boolean isVideoHid;
    /**
     * 设置蓝牙名
     */
    private boolean isSetBTName;

    /**
     * 手环开关灯
     */
    private boolean isLEDLight;
    /**
     * 手环是否有HRV功能
     */
    private boolean isHrv;

    /**
     * 相机远程拍摄,遥控器拍照功能
     */
    private boolean isTakePhoto;

    /**
     * 有无佩戴方位的处理
     */
    private boolean isWearDir;

    /**
     * 有无添加健康大盘的处理
     */
    private boolean isHealthMontior;

    /**
     * 有无添加视频hid.读电子书
     */
    private boolean isVideoHidBook;
    /**
     * 是音乐:
     */
    private boolean isVideoHidMusic;
    /**
     * 健康总开关：
     */
    private boolean isFunc2HealthAllSwitch;
    /**
     * 视频hid.安卓读电子书
     */
    private boolean isVideoHidAndroidBook;

    /**
     * 儿童模式功能开关
     */
    private boolean isChildAppSwitch;

    /**
     * 古兰经功能设备需要计算段区的数据
     */
    private boolean isMuslimCountData;
    /**
     * 当前连接的是否是温度数据
     */
    private boolean isDataTypeTemperature;

    /**
     * 推送消息开关
     */
    private boolean isPushMsgEnableSwitch;


    /**
     * 设备的推送消息开关
     */
    private long pushMsgSwitchValue;
    /**
     * 设备的推送消息开关（第二组）
     */
    private long pushMsgSwitchValue2;

    /**
     * 是否新运动
     */
    private boolean isNewSport;
    /**
     * 是否分前后台app消息
     */
    private boolean isAppFrontAndBack;
    /**
     * 电话挂断同步
     */
    private boolean isRememberSwitch;
    /**
     * 是否支持心率提醒
     */
    private boolean isSupportHrReminder;
    /**
     * 是否支持血氧提醒
     */
    private boolean isSupportBoReminder;

    /**
     * These three flags, like isSupportMotoVibrationLevelBR later on, are independent booleans.
     * None of the shown code derives one from another.
     */
    private boolean isSupportMotoVibrationLevel;
    private boolean isSupportAlarmVibrationDuration;
    private boolean isSupportVibrationInterval;

    /**
     * In the parcel this sits between isSupportVibrationInterval and isBrightScreenSleepTime, in
     * the 20-flag run that follows the two longs.
     */
    private boolean isSupportCountReminder;
    private boolean isBrightScreenSleepTime;
    private boolean isSupportMuslimTimeDisplayMode;

    /**
     * 是否支持ppg
     */
    private boolean isSupportPPGMonitoring;
    /**
     * 是否支持温度
     */
    private boolean isSupportTemperatureMonitoring;
    /**
     * 是否支持原始数据ppg
     */
    private boolean isSupportSensorRawPPG;
    /**
     * 是否支持原始数据acc
     */
    private boolean isSupportSensorRawACC;

    /**
     * 表示是否支持 app 获取外部 red 数据
     */
    private boolean isSupportSensorRawPPGRed;

    /**
     * 表示是否支持 app 获取外部 ir 数据
     */
    private boolean isSupportSensorRawIR;

    /**
     * 表示是否支持睡眠 api 算法校准
     */
    private boolean isSupportSensorRawSleep;

    /**
     * 表示是否支持跌倒检测
     */
    private boolean isSupportFallDetect;

    /**
     * 表示是否支持录音
     */
    private boolean isSupportRecording;
    /**
     * 运动数据存储时间片 默认 60*/
    private int activityDataInterval = 60;

    /**
     * 表示是否支持设备密码激活
     */
    private boolean isSupportDevicePasswordAuth;

    /**
     * 表示是否支持设备息屏
     */
    private boolean isSupportScreenControl;

    /**
     * 用于表示是否支持单位设置.
     */
    private boolean isSupportUnitSetting;

    /**
     * 表示是否支持 AI
     */
    private boolean isSupportAI;


    /**
     * 表示是否支持 BR 项目的马达振动等级
     */
    private boolean isSupportMotoVibrationLevelBR;
    /**
     * 设备挑战数据
     */
    private boolean isSupportDeviceChallenge;
    /**
     * 久坐提醒开关
     */
    private boolean isSupportSedentary;



    /**
     * Relies entirely on the field initializers: all flags false, isActivityDataStaticTran2 true,
     * activityDataInterval 60 and both push switch values 0.
     */
    public SupportMenuBean() {
    }

    /**
     * Field initializers run before this body, so the true and 60 defaults are overwritten by
     * whatever the parcel holds. Parcel stores no field names, so these reads must stay in
     * lockstep with writeToParcel; one extra or missing read shifts every later value. For
     * example, dropping the isHr read would load isHr's byte into isBloodPress, and so on down the
     * list.
     */
    public SupportMenuBean(Parcel in) {
        // Any nonzero byte is taken as true. writeToParcel itself only emits 1 or 0.
        isStep = in.readByte() != 0;
        isSleep = in.readByte() != 0;
        isHr = in.readByte() != 0;
        isBloodPress = in.readByte() != 0;
        isBloodOxy = in.readByte() != 0;
        isEcg = in.readByte() != 0;
        isBreathe = in.readByte() != 0;
        isMsgNotification = in.readByte() != 0;
        isSedentary = in.readByte() != 0;
        isDrink = in.readByte() != 0;
        isAlarm = in.readByte() != 0;
        isRaiseBrightScreen = in.readByte() != 0;
        isBrightScreenTime = in.readByte() != 0;
        isHrMonitor = in.readByte() != 0;
        isDND = in.readByte() != 0;
        isWeather = in.readByte() != 0;
        isAddressBook = in.readByte() != 0;
        isRecovery = in.readByte() != 0;
        isFirmwareUpdate = in.readByte() != 0;
        isNFC = in.readByte() != 0;
        isQrCode = in.readByte() != 0;
        isRestart = in.readByte() != 0;
        isPowerOff = in.readByte() != 0;
        isBlueTooth = in.readByte() != 0;
        isWomenHealth = in.readByte() != 0;
        isPressure = in.readByte() != 0;
        isBloodSugar = in.readByte() != 0;
        isMuslimRing = in.readByte() != 0;
        isVaperPowerData = in.readByte() != 0;
        isVaperBatteryData = in.readByte() != 0;
        // Loads the stored field even though the getter ignores it, so toString and any later
        // writeToParcel see the value that was originally written.
        isActivityDataStaticTran2 = in.readByte() != 0;
        isHealthRing = in.readByte() != 0;
        isFindDevice = in.readByte() != 0;
        isVideoHid = in.readByte() != 0;
        isSetBTName = in.readByte() != 0;
        isLEDLight = in.readByte() != 0;
        isHrv = in.readByte() != 0;
        isTakePhoto = in.readByte() != 0;
        isWearDir = in.readByte() != 0;
        isHealthMontior = in.readByte() != 0;
        isVideoHidBook = in.readByte() != 0;
        isVideoHidMusic = in.readByte() != 0;
        isFunc2HealthAllSwitch = in.readByte() != 0;
        isVideoHidAndroidBook = in.readByte() != 0;
        isChildAppSwitch = in.readByte() != 0;
        isMuslimCountData = in.readByte() != 0;
        isDataTypeTemperature = in.readByte() != 0;
        isPushMsgEnableSwitch = in.readByte() != 0;
        // The two 64-bit values come after the 48th flag byte, the same point where writeToParcel
        // calls writeLong. Their bits are copied unchanged and not interpreted here.
        pushMsgSwitchValue = in.readLong();
        // Follows the first long directly. Swapping these two reads would silently exchange the
        // groups, because both have the same type.
        pushMsgSwitchValue2 = in.readLong();
        // Flag reads resume after the longs and must match the 20-flag run that writeToParcel
        // emits before the interval int.
        isNewSport = in.readByte() != 0;
        isAppFrontAndBack = in.readByte() != 0;
        isRememberSwitch = in.readByte() != 0;
        isSupportHrReminder = in.readByte() != 0;
        isSupportBoReminder = in.readByte() != 0;
        isSupportMotoVibrationLevel = in.readByte() != 0;
        isSupportAlarmVibrationDuration = in.readByte() != 0;
        isSupportVibrationInterval = in.readByte() != 0;
        isSupportCountReminder = in.readByte() != 0;
        isBrightScreenSleepTime = in.readByte() != 0;
        isSupportMuslimTimeDisplayMode = in.readByte() != 0;
        isSupportPPGMonitoring = in.readByte() != 0;
        isSupportTemperatureMonitoring = in.readByte() != 0;
        isSupportSensorRawPPG = in.readByte() != 0;
        isSupportSensorRawACC = in.readByte() != 0;
        isSupportSensorRawPPGRed = in.readByte() != 0;
        isSupportSensorRawIR = in.readByte() != 0;
        isSupportSensorRawSleep = in.readByte() != 0;
        isSupportFallDetect = in.readByte() != 0;
        isSupportRecording = in.readByte() != 0;
        // Assigned straight from the parcel, bypassing the setter's fallback. A zero or negative
        // int in the parcel is therefore kept as is, unlike setActivityDataInterval(0), which
        // stores 60.
        activityDataInterval = in.readInt();
        // Last seven flags. A field appended to the class needs its read added after the final one
        // here and its write added at the end of writeToParcel.
        isSupportDevicePasswordAuth = in.readByte() != 0;
        isSupportScreenControl = in.readByte() != 0;
        isSupportUnitSetting = in.readByte() != 0;
        isSupportAI = in.readByte() != 0;
        isSupportMotoVibrationLevelBR = in.readByte() != 0;
        isSupportDeviceChallenge = in.readByte() != 0;
        // Final read. Together with the writer this makes 75 flag bytes, two longs and one int per
        // instance.
        isSupportSedentary = in.readByte() != 0;
    }

    /**
     * Android finds this field by its exact name when unparceling, so it has to stay public,
     * static, final and named CREATOR. It holds no state of its own.
     */
    public static final Creator<SupportMenuBean> CREATOR = new Creator<SupportMenuBean>() {
        // Delegates to the Parcel constructor, which consumes exactly the values writeToParcel
        // produced, in the same order.
        @Override
        public SupportMenuBean createFromParcel(Parcel in) {
            return new SupportMenuBean(in);
        }

        @Override
        public SupportMenuBean[] newArray(int size) {
            // Returns an array of the requested length whose slots are all null. The caller fills
            // them.
            return new SupportMenuBean[size];
        }
    };

    public boolean isStep() {
        return isStep;
    }

    /**
     * Setters store their argument as given with no checks. The one exception is
     * setActivityDataInterval further down, which replaces non-positive values.
     */
    public void setStep(boolean step) {
        isStep = step;
    }

    public boolean isSleep() {
        return isSleep;
    }

    public void setSleep(boolean sleep) {
        isSleep = sleep;
    }

    public boolean isHr() {
        return isHr;
    }

    public void setHr(boolean hr) {
        isHr = hr;
    }

    public boolean isBloodPress() {
        return isBloodPress;
    }

    public void setBloodPress(boolean bloodPress) {
        isBloodPress = bloodPress;
    }

    public boolean isBloodOxy() {
        return isBloodOxy;
    }

    public void setBloodOxy(boolean bloodOxy) {
        isBloodOxy = bloodOxy;
    }

    public boolean isEcg() {
        return isEcg;
    }

    public void setEcg(boolean ecg) {
        isEcg = ecg;
    }

    public boolean isBreathe() {
        return isBreathe;
    }

    public void setBreathe(boolean breathe) {
        isBreathe = breathe;
    }

    /**
     * 始终返回 true，与字段值无关
     */
    public boolean isActivityDataStaticTran2() {
        return true;
    }

    /**
     * Changes only the value that is parceled and printed by toString; isActivityDataStaticTran2()
     * still returns true either way.
     */
    public void setActivityDataStaticTran2(boolean activityDataStaticTran2) {
        isActivityDataStaticTran2 = activityDataStaticTran2;
    }

    public boolean isMsgNotification() {
        return isMsgNotification;
    }

    public void setMsgNotification(boolean msgNotification) {
        isMsgNotification = msgNotification;
    }

    public boolean isAlarm() {
        return isAlarm;
    }

    public void setAlarm(boolean alarm) {
        isAlarm = alarm;
    }

    public boolean isRaiseBrightScreen() {
        return isRaiseBrightScreen;
    }

    public void setRaiseBrightScreen(boolean raiseBrightScreen) {
        isRaiseBrightScreen = raiseBrightScreen;
    }

    public boolean isBrightScreenTime() {
        return isBrightScreenTime;
    }

    public void setBrightScreenTime(boolean brightScreenTime) {
        isBrightScreenTime = brightScreenTime;
    }

    public boolean isHrMonitor() {
        return isHrMonitor;
    }

    public void setHrMonitor(boolean hrMonitor) {
        isHrMonitor = hrMonitor;
    }

    public boolean isDND() {
        return isDND;
    }

    public void setDND(boolean DND) {
        isDND = DND;
    }

    public boolean isAddressBook() {
        return isAddressBook;
    }

    public void setAddressBook(boolean addressBook) {
        isAddressBook = addressBook;
    }

    public boolean isRecovery() {
        return isRecovery;
    }

    public void setRecovery(boolean recovery) {
        isRecovery = recovery;
    }

    public boolean isFirmwareUpdate() {
        return isFirmwareUpdate;
    }

    public void setFirmwareUpdate(boolean firmwareUpdate) {
        isFirmwareUpdate = firmwareUpdate;
    }

    public boolean isQrCode() {
        return isQrCode;
    }

    public void setQrCode(boolean qrCode) {
        isQrCode = qrCode;
    }

    public boolean isPowerOff() {
        return isPowerOff;
    }

    public void setPowerOff(boolean powerOff) {
        isPowerOff = powerOff;
    }

    public boolean isRestart() {
        return isRestart;
    }

    public void setRestart(boolean restart) {
        isRestart = restart;
    }

    public boolean isWeather() {
        return isWeather;
    }

    public void setWeather(boolean weather) {
        isWeather = weather;
    }

    public boolean isFindDevice() {
        return isFindDevice;
    }

    public void setFindDevice(boolean findDevice) {
        isFindDevice = findDevice;
    }

    public boolean isTakePhoto() {
        return isTakePhoto;
    }

    public void setTakePhoto(boolean takePhoto) {
        isTakePhoto = takePhoto;
    }

    public boolean isWomenHealth() {
        return isWomenHealth;
    }

    public void setWomenHealth(boolean womenHealth) {
        isWomenHealth = womenHealth;
    }

    public boolean isBlueTooth() {
        return isBlueTooth;
    }

    public void setBlueTooth(boolean blueTooth) {
        isBlueTooth = blueTooth;
    }

    /**
     * Returns isSedentary, which is unrelated to what isSupportSedentary() returns.
     */
    public boolean isSedentary() {
        return isSedentary;
    }

    public void setSedentary(boolean sedentary) {
        isSedentary = sedentary;
    }

    public boolean isDrink() {
        return isDrink;
    }

    public void setDrink(boolean drink) {
        isDrink = drink;
    }

    public boolean isNFC() {
        return isNFC;
    }

    public void setNFC(boolean NFC) {
        isNFC = NFC;
    }

    public boolean isPressure() {
        return isPressure;
    }

    public void setPressure(boolean pressure) {
        isPressure = pressure;
    }

    public boolean isBloodSugar() {
        return isBloodSugar;
    }

    public void setBloodSugar(boolean bloodSugar) {
        isBloodSugar = bloodSugar;
    }

    public boolean isMuslimRing() {
        return isMuslimRing;
    }

    public void setMuslimRing(boolean muslimRing) {
        isMuslimRing = muslimRing;
    }

    public boolean isVaperPowerData() {
        return isVaperPowerData;
    }

    public void setVaperPowerData(boolean vaperPowerData) {
        isVaperPowerData = vaperPowerData;
    }

    public boolean isVaperBatteryData() {
        return isVaperBatteryData;
    }

    public void setVaperBatteryData(boolean vaperBatteryData) {
        isVaperBatteryData = vaperBatteryData;
    }

    public boolean isHealthRing() {
        return isHealthRing;
    }

    public void setHealthRing(boolean healthRing) {
        isHealthRing = healthRing;
    }

    public boolean isVideoHid() {
        return isVideoHid;
    }

    public void setVideoHid(boolean videoHid) {
        isVideoHid = videoHid;
    }

    public boolean isSetBTName() {
        return isSetBTName;
    }

    /**
     * Named setSetBTName because the field itself, isSetBTName, already begins with Set after the
     * is prefix.
     */
    public void setSetBTName(boolean setBTName) {
        isSetBTName = setBTName;
    }

    public boolean isLEDLight() {
        return isLEDLight;
    }

    public void setLEDLight(boolean LEDLight) {
        isLEDLight = LEDLight;
    }

    public boolean isHrv() {
        return isHrv;
    }

    public void setHrv(boolean hrv) {
        isHrv = hrv;
    }

    public boolean isWearDir() {
        return isWearDir;
    }

    public void setWearDir(boolean wearDir) {
        isWearDir = wearDir;
    }

    public boolean isHealthMontior() {
        return isHealthMontior;
    }

    public void setHealthMontior(boolean healthMontior) {
        isHealthMontior = healthMontior;
    }

    public boolean isVideoHidBook() {
        return isVideoHidBook;
    }

    public void setVideoHidBook(boolean videoHidBook) {
        isVideoHidBook = videoHidBook;
    }

    public boolean isVideoHidMusic() {
        return isVideoHidMusic;
    }

    public void setVideoHidMusic(boolean videoHidMusic) {
        isVideoHidMusic = videoHidMusic;
    }

    public boolean isFunc2HealthAllSwitch() {
        return isFunc2HealthAllSwitch;
    }

    public void setFunc2HealthAllSwitch(boolean func2HealthAllSwitch) {
        isFunc2HealthAllSwitch = func2HealthAllSwitch;
    }

    public boolean isVideoHidAndroidBook() {
        return isVideoHidAndroidBook;
    }

    public void setVideoHidAndroidBook(boolean videoHidAndroidBook) {
        isVideoHidAndroidBook = videoHidAndroidBook;
    }

    public boolean isChildAppSwitch() {
        return isChildAppSwitch;
    }

    public void setChildAppSwitch(boolean childAppSwitch) {
        isChildAppSwitch = childAppSwitch;
    }

    public boolean isMuslimCountData() {
        return isMuslimCountData;
    }

    public void setMuslimCountData(boolean muslimCountData) {
        isMuslimCountData = muslimCountData;
    }

    /**
     * Independent of isSupportTemperatureMonitoring. Each is set and parceled on its own.
     */
    public boolean isDataTypeTemperature() {
        return isDataTypeTemperature;
    }

    public void setDataTypeTemperature(boolean dataTypeTemperature) {
        isDataTypeTemperature = dataTypeTemperature;
    }

    /**
     * A boolean stored apart from the two long switch values. No code here ties this flag to their
     * contents.
     */
    public boolean isPushMsgEnableSwitch() {
        return isPushMsgEnableSwitch;
    }

    public void setPushMsgEnableSwitch(boolean pushMsgEnableSwitch) {
        isPushMsgEnableSwitch = pushMsgEnableSwitch;
    }

    /**
     * Returns the raw 64-bit value exactly as set or as read from the parcel. Nothing in this
     * class reads individual bits from it.
     */
    public long getPushMsgSwitchValue() {
        return pushMsgSwitchValue;
    }

    public void setPushMsgSwitchValue(long pushMsgSwitchValue) {
        this.pushMsgSwitchValue = pushMsgSwitchValue;
    }

    /**
     * The second group is stored and parceled separately from the first. No code here combines the
     * two values.
     */
    public long getPushMsgSwitchValue2() {
        return pushMsgSwitchValue2;
    }

    public void setPushMsgSwitchValue2(long pushMsgSwitchValue2) {
        this.pushMsgSwitchValue2 = pushMsgSwitchValue2;
    }

    public boolean isNewSport() {
        return isNewSport;
    }

    public void setNewSport(boolean newSport) {
        isNewSport = newSport;
    }

    public boolean isAppFrontAndBack() {
        return isAppFrontAndBack;
    }

    public void setAppFrontAndBack(boolean appFrontAndBack) {
        isAppFrontAndBack = appFrontAndBack;
    }

    public boolean isRememberSwitch() {
        return isRememberSwitch;
    }

    public void setRememberSwitch(boolean rememberSwitch) {
        isRememberSwitch = rememberSwitch;
    }

    public boolean isSupportHrReminder() {
        return isSupportHrReminder;
    }

    public void setSupportHrReminder(boolean supportHrReminder) {
        isSupportHrReminder = supportHrReminder;
    }

    public boolean isSupportBoReminder() {
        return isSupportBoReminder;
    }

    public void setSupportBoReminder(boolean supportBoReminder) {
        isSupportBoReminder = supportBoReminder;
    }

    public boolean isSupportMotoVibrationLevel() {
        return isSupportMotoVibrationLevel;
    }

    public void setSupportMotoVibrationLevel(boolean supportMotoVibrationLevel) {
        isSupportMotoVibrationLevel = supportMotoVibrationLevel;
    }

    public boolean isSupportAlarmVibrationDuration() {
        return isSupportAlarmVibrationDuration;
    }

    public void setSupportAlarmVibrationDuration(boolean supportAlarmVibrationDuration) {
        isSupportAlarmVibrationDuration = supportAlarmVibrationDuration;
    }

    public boolean isSupportVibrationInterval() {
        return isSupportVibrationInterval;
    }

    public void setSupportVibrationInterval(boolean supportVibrationInterval) {
        isSupportVibrationInterval = supportVibrationInterval;
    }

    public boolean isSupportCountReminder() {
        return isSupportCountReminder;
    }

    public void setSupportCountReminder(boolean supportCountReminder) {
        isSupportCountReminder = supportCountReminder;
    }

    public boolean isBrightScreenSleepTime() {
        return isBrightScreenSleepTime;
    }

    public void setBrightScreenSleepTime(boolean brightScreenSleepTime) {
        isBrightScreenSleepTime = brightScreenSleepTime;
    }

    public boolean isSupportMuslimTimeDisplayMode() {
        return isSupportMuslimTimeDisplayMode;
    }

    public void setSupportMuslimTimeDisplayMode(boolean supportMuslimTimeDisplayMode) {
        isSupportMuslimTimeDisplayMode = supportMuslimTimeDisplayMode;
    }

    public boolean isSupportPPGMonitoring() {
        return isSupportPPGMonitoring;
    }

    public void setSupportPPGMonitoring(boolean supportPPGMonitoring) {
        isSupportPPGMonitoring = supportPPGMonitoring;
    }

    public boolean isSupportTemperatureMonitoring() {
        return isSupportTemperatureMonitoring;
    }

    public void setSupportTemperatureMonitoring(boolean supportTemperatureMonitoring) {
        isSupportTemperatureMonitoring = supportTemperatureMonitoring;
    }

    public boolean isSupportSensorRawPPG() {
        return isSupportSensorRawPPG;
    }

    public void setSupportSensorRawPPG(boolean supportSensorRawPPG) {
        isSupportSensorRawPPG = supportSensorRawPPG;
    }

    public boolean isSupportSensorRawACC() {
        return isSupportSensorRawACC;
    }

    public void setSupportSensorRawACC(boolean supportSensorRawACC) {
        isSupportSensorRawACC = supportSensorRawACC;
    }

    public boolean isSupportSensorRawPPGRed() {
        return isSupportSensorRawPPGRed;
    }

    public void setSupportSensorRawPPGRed(boolean supportSensorRawPPGRed) {
        isSupportSensorRawPPGRed = supportSensorRawPPGRed;
    }

    public boolean isSupportSensorRawIR() {
        return isSupportSensorRawIR;
    }

    public void setSupportSensorRawIR(boolean supportSensorRawIR) {
        isSupportSensorRawIR = supportSensorRawIR;
    }

    public boolean isSupportSensorRawSleep() {
        return isSupportSensorRawSleep;
    }

    public void setSupportSensorRawSleep(boolean supportSensorRawSleep) {
        isSupportSensorRawSleep = supportSensorRawSleep;
    }

    public boolean isSupportFallDetect() {
        return isSupportFallDetect;
    }

    public void setSupportFallDetect(boolean supportFallDetect) {
        isSupportFallDetect = supportFallDetect;
    }

    public boolean isSupportRecording() {
        return isSupportRecording;
    }

    public void setSupportRecording(boolean supportRecording) {
        isSupportRecording = supportRecording;
    }

    /**
     * Returns 60 for a fresh instance, a positive value after any setter call, and whatever int
     * the parcel held after unparceling.
     */
    public int getActivityDataInterval() {
        return activityDataInterval;
    }

    public void setActivityDataInterval(int activityDataInterval) {
        // Non-positive input falls back to 60: setActivityDataInterval(30) stores 30, while 0 or
        // -5 store 60. There is no upper bound, so a value such as 100000 is kept.
        this.activityDataInterval = activityDataInterval>0 ?activityDataInterval:60;
    }

    public boolean isSupportDevicePasswordAuth() {
        return isSupportDevicePasswordAuth;
    }

    public void setSupportDevicePasswordAuth(boolean supportDevicePasswordAuth) {
        isSupportDevicePasswordAuth = supportDevicePasswordAuth;
    }

    public boolean isSupportScreenControl() {
        return isSupportScreenControl;
    }

    public void setSupportScreenControl(boolean supportScreenControl) {
        isSupportScreenControl = supportScreenControl;
    }

    public boolean isSupportUnitSetting() {
        return isSupportUnitSetting;
    }

    public void setSupportUnitSetting(boolean supportUnitSetting) {
        isSupportUnitSetting = supportUnitSetting;
    }

    public boolean isSupportAI() {
        return isSupportAI;
    }

    public void setSupportAI(boolean supportAI) {
        isSupportAI = supportAI;
    }

    public boolean isSupportMotoVibrationLevelBR() {
        return isSupportMotoVibrationLevelBR;
    }

    public void setSupportMotoVibrationLevelBR(boolean supportMotoVibrationLevelBR) {
        isSupportMotoVibrationLevelBR = supportMotoVibrationLevelBR;
    }

    public boolean isSupportDeviceChallenge() {
        return isSupportDeviceChallenge;
    }

    public void setSupportDeviceChallenge(boolean supportDeviceChallenge) {
        isSupportDeviceChallenge = supportDeviceChallenge;
    }

    /**
     * Reads isSupportSedentary, which is separate from the value isSedentary() returns.
     */
    public boolean isSupportSedentary() {
        return isSupportSedentary;
    }

    public void setSupportSedentary(boolean supportSedentary) {
        isSupportSedentary = supportSedentary;
    }

    /**
     * Prints only a subset of the fields. isPressure, isHrv and isSupportSedentary, among others,
     * never appear, so output from here does not show the full capability set.
     * isActivityDataStaticTran2 is printed from the field, so it can read false while its getter
     * returns true. activityDataInterval appears right after isBreathe, not in declaration order.
     */
    @Override
    public String toString() {
        return "SupportMenuBean{" +
                "isStep=" + isStep +
                ", isSleep=" + isSleep +
                ", isHr=" + isHr +
                ", isBloodPress=" + isBloodPress +
                ", isBloodOxy=" + isBloodOxy +
                ", isEcg=" + isEcg +
                ", isBreathe=" + isBreathe +
                ", activityDataInterval="+activityDataInterval+
                ", isMsgNotification=" + isMsgNotification +
                ", isSedentary=" + isSedentary +
                ", isDrink=" + isDrink +
                ", isAlarm=" + isAlarm +
                ", isRaiseBrightScreen=" + isRaiseBrightScreen +
                ", isBrightScreenTime=" + isBrightScreenTime +
                ", isHrMonitor=" + isHrMonitor +
                ", isDND=" + isDND +
                ", isWeather=" + isWeather +
                ", isAddressBook=" + isAddressBook +
                ", isRecovery=" + isRecovery +
                ", isFirmwareUpdate=" + isFirmwareUpdate +
                ", isNFC=" + isNFC +
                ", isQrCode=" + isQrCode +
                ", isRestart=" + isRestart +
                ", isPowerOff=" + isPowerOff +
                ", isBlueTooth=" + isBlueTooth +
                ", isWomenHealth=" + isWomenHealth +
                ", isActivityDataStaticTran2=" + isActivityDataStaticTran2 +
                ", isFunc2HealthAllSwitch=" + isFunc2HealthAllSwitch +
                ", isChildAppSwitch=" + isChildAppSwitch +
                ", isMuslimCountData=" + isMuslimCountData +
                ", isDataTypeTemperature=" + isDataTypeTemperature +
                ", isPushMsgEnableSwitch=" + isPushMsgEnableSwitch +
                ", pushMsgSwitchValue=" + pushMsgSwitchValue +
                ", pushMsgSwitchValue2=" + pushMsgSwitchValue2 +
                ", isSupportSensorRawACC=" + isSupportSensorRawACC +
                ", isSupportDevicePasswordAuth=" + isSupportDevicePasswordAuth +
                ", isSupportScreenControl=" + isSupportScreenControl +
                ", isSupportUnitSetting=" + isSupportUnitSetting +
                ", isSupportAI=" + isSupportAI +
                ", isSupportMotoVibrationLevelBR=" + isSupportMotoVibrationLevelBR +
                '}';
    }

    /**
     * Zero means the parcel carries no file descriptors, which fits because only bytes, longs and
     * an int are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes each field in the exact sequence the Parcel constructor reads. The flags argument is
     * not used, so the output is the same for every write context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes 1 or 0 through the ternary and is cast to a byte, which the reader
        // turns back into true for any nonzero value.
        dest.writeByte((byte) (isStep ? 1 : 0));
        dest.writeByte((byte) (isSleep ? 1 : 0));
        dest.writeByte((byte) (isHr ? 1 : 0));
        dest.writeByte((byte) (isBloodPress ? 1 : 0));
        dest.writeByte((byte) (isBloodOxy ? 1 : 0));
        dest.writeByte((byte) (isEcg ? 1 : 0));
        dest.writeByte((byte) (isBreathe ? 1 : 0));
        dest.writeByte((byte) (isMsgNotification ? 1 : 0));
        dest.writeByte((byte) (isSedentary ? 1 : 0));
        dest.writeByte((byte) (isDrink ? 1 : 0));
        dest.writeByte((byte) (isAlarm ? 1 : 0));
        dest.writeByte((byte) (isRaiseBrightScreen ? 1 : 0));
        dest.writeByte((byte) (isBrightScreenTime ? 1 : 0));
        dest.writeByte((byte) (isHrMonitor ? 1 : 0));
        dest.writeByte((byte) (isDND ? 1 : 0));
        dest.writeByte((byte) (isWeather ? 1 : 0));
        dest.writeByte((byte) (isAddressBook ? 1 : 0));
        dest.writeByte((byte) (isRecovery ? 1 : 0));
        dest.writeByte((byte) (isFirmwareUpdate ? 1 : 0));
        dest.writeByte((byte) (isNFC ? 1 : 0));
        dest.writeByte((byte) (isQrCode ? 1 : 0));
        dest.writeByte((byte) (isRestart ? 1 : 0));
        dest.writeByte((byte) (isPowerOff ? 1 : 0));
        dest.writeByte((byte) (isBlueTooth ? 1 : 0));
        dest.writeByte((byte) (isWomenHealth ? 1 : 0));
        dest.writeByte((byte) (isPressure ? 1 : 0));
        dest.writeByte((byte) (isBloodSugar ? 1 : 0));
        dest.writeByte((byte) (isMuslimRing ? 1 : 0));
        dest.writeByte((byte) (isVaperPowerData ? 1 : 0));
        dest.writeByte((byte) (isVaperBatteryData ? 1 : 0));
        // Writes the field rather than the getter's constant, so a false stored through the setter
        // survives the round trip.
        dest.writeByte((byte) (isActivityDataStaticTran2 ? 1 : 0));
        dest.writeByte((byte) (isHealthRing ? 1 : 0));
        dest.writeByte((byte) (isFindDevice ? 1 : 0));
        dest.writeByte((byte) (isVideoHid ? 1 : 0));
        dest.writeByte((byte) (isSetBTName ? 1 : 0));
        dest.writeByte((byte) (isLEDLight ? 1 : 0));
        dest.writeByte((byte) (isHrv ? 1 : 0));
        dest.writeByte((byte) (isTakePhoto ? 1 : 0));
        dest.writeByte((byte) (isWearDir ? 1 : 0));
        dest.writeByte((byte) (isHealthMontior ? 1 : 0));
        dest.writeByte((byte) (isVideoHidBook ? 1 : 0));
        dest.writeByte((byte) (isVideoHidMusic ? 1 : 0));
        dest.writeByte((byte) (isFunc2HealthAllSwitch ? 1 : 0));
        dest.writeByte((byte) (isVideoHidAndroidBook ? 1 : 0));
        dest.writeByte((byte) (isChildAppSwitch ? 1 : 0));
        dest.writeByte((byte) (isMuslimCountData ? 1 : 0));
        dest.writeByte((byte) (isDataTypeTemperature ? 1 : 0));
        dest.writeByte((byte) (isPushMsgEnableSwitch ? 1 : 0));
        // The longs go after the 48th flag byte, matching the constructor's two readLong calls.
        dest.writeLong(pushMsgSwitchValue);
        dest.writeLong(pushMsgSwitchValue2);
        dest.writeByte((byte) (isNewSport ? 1 : 0));
        dest.writeByte((byte) (isAppFrontAndBack ? 1 : 0));
        dest.writeByte((byte) (isRememberSwitch ? 1 : 0));
        dest.writeByte((byte) (isSupportHrReminder ? 1 : 0));
        dest.writeByte((byte) (isSupportBoReminder ? 1 : 0));
        dest.writeByte((byte) (isSupportMotoVibrationLevel ? 1 : 0));
        dest.writeByte((byte) (isSupportAlarmVibrationDuration ? 1 : 0));
        dest.writeByte((byte) (isSupportVibrationInterval ? 1 : 0));
        dest.writeByte((byte) (isSupportCountReminder ? 1 : 0));
        dest.writeByte((byte) (isBrightScreenSleepTime ? 1 : 0));
        dest.writeByte((byte) (isSupportMuslimTimeDisplayMode ? 1 : 0));
        dest.writeByte((byte) (isSupportPPGMonitoring ? 1 : 0));
        dest.writeByte((byte) (isSupportTemperatureMonitoring ? 1 : 0));
        dest.writeByte((byte) (isSupportSensorRawPPG ? 1 : 0));
        dest.writeByte((byte) (isSupportSensorRawACC ? 1 : 0));
        dest.writeByte((byte) (isSupportSensorRawPPGRed ? 1 : 0));
        dest.writeByte((byte) (isSupportSensorRawIR ? 1 : 0));
        dest.writeByte((byte) (isSupportSensorRawSleep ? 1 : 0));
        dest.writeByte((byte) (isSupportFallDetect ? 1 : 0));
        dest.writeByte((byte) (isSupportRecording ? 1 : 0));
        // The interval int sits between isSupportRecording and isSupportDevicePasswordAuth,
        // mirroring where the constructor calls readInt.
        dest.writeInt(activityDataInterval);
        dest.writeByte((byte) (isSupportDevicePasswordAuth ? 1 : 0));
        dest.writeByte((byte) (isSupportScreenControl ? 1 : 0));
        dest.writeByte((byte) (isSupportUnitSetting ? 1 : 0));
        dest.writeByte((byte) (isSupportAI ? 1 : 0));
        dest.writeByte((byte) (isSupportMotoVibrationLevelBR ? 1 : 0));
        dest.writeByte((byte) (isSupportDeviceChallenge ? 1 : 0));
        // Last write. A field missing from both sides is not carried across, so an unparceled copy
        // holds that field's initializer value instead.
        dest.writeByte((byte) (isSupportSedentary ? 1 : 0));
    }
}
