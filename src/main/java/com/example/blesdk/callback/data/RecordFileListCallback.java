/*
 * Binds DeviceDataCallback to a List of RecordFileItemBean, so each result is delivered as a list.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.RecordFileItemBean;
import com.example.blesdk.blering.DeviceDataCallback;

import java.util.List;

public interface RecordFileListCallback extends DeviceDataCallback<List<RecordFileItemBean>> {



}
