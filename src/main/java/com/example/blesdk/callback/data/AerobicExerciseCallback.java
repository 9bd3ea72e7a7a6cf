/*
 * Binds the generic DeviceDataCallback to AerobicExerciseBean and declares no methods of its own.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.AerobicExerciseBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface AerobicExerciseCallback extends DeviceDataCallback<AerobicExerciseBean> {




}
