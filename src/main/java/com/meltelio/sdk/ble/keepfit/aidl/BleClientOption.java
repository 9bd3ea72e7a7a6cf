/*
 * Bundles a device profile, a user profile, an alarm list and a weather list into one immutable
 * object; the two nested classes are likewise constructor-only value holders read through getters.
 * Nothing is copied or checked, so each getter returns exactly what was passed, a null included,
 * unlike ContactInfo, which swaps a null list for an empty one.
 */
package com.meltelio.sdk.ble.keepfit.aidl;

import java.util.List;

/** The settings the app hands the keepfit service in one go: device and user profile, alarms and weather. */
public class BleClientOption {
    private final DeviceProfile deviceProfile;
    private final UserProfile userProfile;
    /**
     * Holds AlarmInfoItem values; Weather is resolved from this same package, since it is neither
     * imported nor qualified.
     */
    private final List<AlarmInfoItem> itemsTimer;
    private final List<Weather> weather;

    /**
     * Both lists are kept by reference, so a caller that changes them afterwards changes what this
     * object reports.
     */
    public BleClientOption(DeviceProfile deviceProfile, UserProfile userProfile, List<AlarmInfoItem> itemsTimer, List<Weather> weather) {
        this.deviceProfile = deviceProfile;
        this.userProfile = userProfile;
        this.itemsTimer = itemsTimer;
        this.weather = weather;
    }

    public DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public List<AlarmInfoItem> getItemsTimer() {
        return itemsTimer;
    }

    public List<Weather> getWeather() {
        return weather;
    }

    /** The watch's display, vibration, quiet-hours and wear settings. */
    public static class DeviceProfile {
        private final boolean enableLight;
        private final boolean enableVibrate;
        private final boolean enableQuite;
        /**
         * Start and end are each split into an hour int and a minute int, with no check that
         * either lies in range.
         */
        private final int quiteStartHour;
        private final int quiteEndHour;
        private final int quiteStartMin;
        private final int quiteEndMin;
        private final boolean enableCalling;
        private final boolean enableShortVideo;
        private final int wearMode;
        private final int lightDegree;

        /**
         * The constructor takes both hours before both minutes, in the order start hour, end hour,
         * start minute, end minute; passing start hour, start minute would compile but swap the
         * end hour with the start minute.
         */
        public DeviceProfile(boolean enableLight, boolean enableVibrate, boolean enableQuite, int quiteStartHour, int quiteEndHour,
                             int quiteStartMin, int quiteEndMin, boolean enableCalling, boolean enableShortVideo, int wearMode, int lightDegree) {
            this.enableLight = enableLight;
            this.enableVibrate = enableVibrate;
            this.enableQuite = enableQuite;
            this.quiteStartHour = quiteStartHour;
            this.quiteEndHour = quiteEndHour;
            this.quiteStartMin = quiteStartMin;
            this.quiteEndMin = quiteEndMin;
            this.enableCalling = enableCalling;
            this.enableShortVideo = enableShortVideo;
            this.wearMode = wearMode;
            this.lightDegree = lightDegree;
        }

        public boolean isEnableLight() { return enableLight; }
        public boolean isEnableVibrate() { return enableVibrate; }
        public boolean isEnableQuite() { return enableQuite; }
        public int getQuiteStartHour() { return quiteStartHour; }
        public int getQuiteEndHour() { return quiteEndHour; }
        public int getQuiteStartMin() { return quiteStartMin; }
        public int getQuiteEndMin() { return quiteEndMin; }
        public boolean isEnableCalling() { return enableCalling; }
        public boolean isEnableShortVideo() { return enableShortVideo; }
        public int getWearMode() { return wearMode; }
        public int getLightDegree() { return lightDegree; }
    }

    /** The wearer's body and unit settings. */
    public static class UserProfile {
        /**
         * All six values are plain ints with no unit or range enforced here, so unit and gender
         * values are whatever the caller chooses.
         */
        private final int height;
        private final int weight;
        private final int stride;
        private final int unit;
        private final int gender;
        private final int age;

        /**
         * Order is height, weight, stride, unit, gender, age; every parameter is an int, so a
         * swapped pair still compiles.
         */
        public UserProfile(int height, int weight, int stride, int unit, int gender, int age) {
            this.height = height;
            this.weight = weight;
            this.stride = stride;
            this.unit = unit;
            this.gender = gender;
            this.age = age;
        }

        public int getHeight() { return height; }
        public int getWeight() { return weight; }
        public int getStride() { return stride; }
        public int getUnit() { return unit; }
        public int getGender() { return gender; }
        public int getAge() { return age; }
    }
}
