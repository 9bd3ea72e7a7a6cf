/*
 * Binds DeviceDataCallback to MuslimFlashCountBean and adds nothing beyond the inherited contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.MuslimFlashCountBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface MuslimFlashCountCallback extends DeviceDataCallback<MuslimFlashCountBean> {



}
