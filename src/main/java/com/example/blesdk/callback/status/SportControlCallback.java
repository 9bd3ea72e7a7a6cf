package com.example.blesdk.callback.status;

import com.example.blesdk.bean.sync.NewSportBean;
import com.example.blesdk.blering.DeviceDataCallback;

/**
 * Binds DeviceDataCallback to NewSportBean and declares no methods of its own.
 */
public interface SportControlCallback extends DeviceDataCallback<NewSportBean> {
}
