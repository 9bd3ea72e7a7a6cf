/*
 * Binds DeviceDataCallback to RecordFileTransferBean and adds nothing beyond the inherited
 * contract.
 */
package com.example.blesdk.callback.data;

import com.example.blesdk.bean.function.RecordFileTransferBean;
import com.example.blesdk.blering.DeviceDataCallback;

public interface RecordFileTransferCallback extends DeviceDataCallback<RecordFileTransferBean> {





}
