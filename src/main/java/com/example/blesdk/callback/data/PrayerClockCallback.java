/*
 * Binds DeviceDataCallback to PrayerClockBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.PrayerClockBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface PrayerClockCallback extends DeviceDataCallback<PrayerClockBean> {
}
