/*
 * Wraps a DeviceDataCallback so that device responses reaching the ResultCallback methods are
 * reposted as messages on its handler and handed to the wrapped callback only from onMessage.
 * onData with a zero error byte and onResult first remove any pending what-0 timeout message, then
 * post a success or data message. A nonzero error byte, or a direct onFail call, posts an error
 * message that carries only the error type. getCodes maps the callback's interface type to the
 * command keys it answers, and a timeout message becomes error 6 for the first of those keys.
 */
package com.example.blesdk.internal.obfuscated;

import android.os.Message;

import com.example.blesdk.blering.BaseDataCallback;
import com.example.blesdk.blering.DeviceDataCallback;
import com.example.blesdk.callback.data.AlarmCallback;
import com.example.blesdk.callback.data.AlarmVibrationDurationCallback;
import com.example.blesdk.callback.data.BindInfoCallback;
import com.example.blesdk.callback.data.BoReminderCallback;
import com.example.blesdk.callback.data.BrightCallback;
import com.example.blesdk.callback.data.BrightLedLevelCallback;
import com.example.blesdk.callback.data.BrightTimeCallback;
import com.example.blesdk.callback.data.BtNameCallback;
import com.example.blesdk.callback.data.CallRemindCallback;
import com.example.blesdk.callback.data.CountReminderIntervalCallback;
import com.example.blesdk.callback.data.DateFormatCallback;
import com.example.blesdk.callback.data.DeviceChallengeCallback;
import com.example.blesdk.callback.data.FactoryInCallback;
import com.example.blesdk.callback.data.FactoryTestCallback;
import com.example.blesdk.callback.data.FallDetectCallback;
import com.example.blesdk.callback.data.FirmwareCallback;
import com.example.blesdk.callback.data.HealthDataBroCallback;
import com.example.blesdk.callback.data.HrBoActualReminderCallback;
import com.example.blesdk.callback.data.HrReminderCallback;
import com.example.blesdk.callback.data.LogCallback;
import com.example.blesdk.callback.data.LoginDeviceCallback;
import com.example.blesdk.callback.data.MuslimAlarmWakeupCallback;
import com.example.blesdk.callback.data.MuslimCountResetModeCallback;
import com.example.blesdk.callback.data.MuslimCountSwitchCallback;
import com.example.blesdk.callback.data.MuslimFlashCountCallback;
import com.example.blesdk.callback.data.MuslimGoalCallback;
import com.example.blesdk.callback.data.MuslimTimeDisplayModeCallback;
import com.example.blesdk.callback.data.PowerCallback;
import com.example.blesdk.callback.data.RecordControlCallback;
import com.example.blesdk.callback.data.RecordFileDeleteCallback;
import com.example.blesdk.callback.data.RecordFileListCallback;
import com.example.blesdk.callback.data.RecordFileTransferCallback;
import com.example.blesdk.callback.data.RecordFormatCallback;
import com.example.blesdk.callback.data.RecordStatusCallback;
import com.example.blesdk.callback.data.ScreenStatusCallback;
import com.example.blesdk.callback.data.SensorHistoryRawCallback;
import com.example.blesdk.callback.data.SensorRawControlCallback;
import com.example.blesdk.callback.data.SensorRawDataCallback;
import com.example.blesdk.callback.data.Sport3ResultCallback;
import com.example.blesdk.callback.data.SportDataPushCallback;
import com.example.blesdk.callback.data.SportGetControlCallback;
import com.example.blesdk.callback.data.SupportCallback;
import com.example.blesdk.callback.data.SwitchStatusCallback;
import com.example.blesdk.callback.data.SyncBloodSugarCallback;
import com.example.blesdk.callback.data.SyncBoCallback;
import com.example.blesdk.callback.data.SyncBpCallback;
import com.example.blesdk.callback.data.SyncHeartRateCallback;
import com.example.blesdk.callback.data.SyncHrvCallback;
import com.example.blesdk.callback.data.SyncMuslimCountCallback;
import com.example.blesdk.callback.data.SyncPressureCallback;
import com.example.blesdk.callback.data.SyncSleepJLCallback;
import com.example.blesdk.callback.data.SyncStepJL2Callback;
import com.example.blesdk.callback.data.SyncStepJLCallback;
import com.example.blesdk.callback.data.SyncTempCallback;
import com.example.blesdk.callback.data.TakePhotoCallback;
import com.example.blesdk.callback.data.TimedBloodOxygenCallback;
import com.example.blesdk.callback.data.TimedBloodPressureCallback;
import com.example.blesdk.callback.data.TimedBloodSugarCallback;
import com.example.blesdk.callback.data.TimedBodyTemperatureCallback;
import com.example.blesdk.callback.data.TimedHeartRateCallback;
import com.example.blesdk.callback.data.TimedHrvCallback;
import com.example.blesdk.callback.data.TimedPPGCallback;
import com.example.blesdk.callback.data.TimedStressCallback;
import com.example.blesdk.callback.data.VibrationCountCallback;
import com.example.blesdk.callback.data.VibrationIntervalCallback;
import com.example.blesdk.callback.data.VideoHidCallback;
import com.example.blesdk.callback.data.WearHandCallback;
import com.example.blesdk.callback.status.DeviceControlCallback;
import com.example.blesdk.callback.status.DeviceUnbindControlCallback;
import com.example.blesdk.callback.status.FindDeviceControlCallback;
import com.example.blesdk.callback.status.HealthDataControlCallback;
import com.example.blesdk.callback.status.MsgPushSettingCallback;
import com.example.blesdk.callback.status.MusicPushSettingCallback;
import com.example.blesdk.callback.status.MuslimCountCleanCallback;
import com.example.blesdk.callback.status.MuslimCountControlCallback;
import com.example.blesdk.callback.status.MuslimCountDebugCallback;
import com.example.blesdk.callback.status.RemindCallControlCallback;
import com.example.blesdk.callback.status.SportControlCallback;
import com.example.blesdk.callback.status.UnitSettingCallback;
import com.example.blesdk.rwbaselibrary.HandlerCallback;
import com.example.blesdk.utils.ByteConvertUtil;

/**
 * T is the payload type of onResult; it travels through Message.obj as an Object and is cast back
 * unchecked on delivery, so producer and callback must agree on it.
 */
public class DeviceCallbackWrapper<T> implements ResultCallback<T>, HandlerCallback {
    /**
     * Values for Message.what. MSG_TIMEOUT is only removed and handled in this class, never posted
     * by it; onData, onFail and onResult post the other three.
     */
    private static final int MSG_TIMEOUT = 0;
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_ERROR = 2;
    private static final int MSG_DATA = 3;
    // Error code reported when the device did not answer in time
    private static final int BUSY_ERROR = 6;

    /**
     * May be null: each delivery branch in onMessage checks it, and getCodes then falls through
     * every instanceof test to the empty array.
     */
    public final DeviceDataCallback<T> callback;
    /**
     * Bound to this wrapper, which implements HandlerCallback; every outcome below is posted here
     * instead of calling callback directly, so the callback runs wherever the handler dispatches.
     */
    public final WeakCallbackHandler<DeviceCallbackWrapper<T>> handler = new WeakCallbackHandler<>(this);

    public DeviceCallbackWrapper(DeviceDataCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public final BaseDataCallback getCallback() {
        // Returns the wrapped callback unchanged, null included.
        return callback;
    }

    @Override
    public final void onData(byte errorType, int code) {
        // errorType is a signed byte, so any nonzero value, negative ones included, takes the
        // failure path after conversion with ByteConvertUtil.Byte2Int.
        if (errorType != 0) {
            onFail(code, ByteConvertUtil.Byte2Int(errorType));
        } else {
            // Removing the timeout message before posting success keeps a queued timeout from also
            // reporting error 6 for the same request after onSuccess.
            handler.removeMessages(MSG_TIMEOUT);
            // sendEmptyMessage leaves obj null, which the success branch never reads.
            handler.sendEmptyMessage(MSG_SUCCESS);
        }
    }

    @Override
    public final void onResult(T result) {
        // Same order as in onData: the timeout is cleared first so that a delivered result is not
        // followed by a BUSY_ERROR failure.
        handler.removeMessages(MSG_TIMEOUT);
        Message message = new Message();
        message.what = MSG_DATA;
        // The result object, null included, is carried in obj and cast back to T in onMessage.
        message.obj = result;
        handler.sendMessage(message);
    }

    @Override
    public final void onFail(int code, int errorType) {
        // A fresh Message is built for each call and nothing removes earlier error messages, so
        // two failures produce two callback.onFail calls.
        Message message = new Message();
        message.what = MSG_ERROR;
        // Autoboxed to Integer; the MSG_ERROR branch unboxes it with an (Integer) cast, so obj
        // must stay an Integer.
        message.obj = errorType;
        handler.sendMessage(message);
    }

    // Command keys whose responses are delivered to the wrapped callback
    @Override
    public int[] getCodes() {
        // Tests run top to bottom and the first match wins, so a callback implementing several
        // listed interfaces gets only the keys of the earliest one; a DeviceCallbackSlot supplies
        // its own key field instead of a fixed value.
        if (callback instanceof DeviceCallbackSlots.DeviceCallbackSlot) {
            return new int[]{((DeviceCallbackSlots.DeviceCallbackSlot) callback).key};
        } else if (callback instanceof BindInfoCallback) {
            // BindInfoCallback and DeviceUnbindControlCallback both map to key 769, so the key
            // alone does not tell the two apart.
            return new int[]{769};
        } else if (callback instanceof DeviceUnbindControlCallback) {
            return new int[]{769};
        } else if (callback instanceof LoginDeviceCallback) {
            return new int[]{770};
        } else if (callback instanceof SupportCallback) {
            return new int[]{611};
        } else if (callback instanceof PowerCallback) {
            return new int[]{515};
        } else if (callback instanceof RecordControlCallback) {
            return new int[]{2049};
        } else if (callback instanceof RecordStatusCallback) {
            return new int[]{2050};
        } else if (callback instanceof RecordFileListCallback) {
            return new int[]{2055};
        } else if (callback instanceof RecordFileTransferCallback) {
            return new int[]{2056};
        } else if (callback instanceof RecordFileDeleteCallback) {
            return new int[]{2057};
        } else if (callback instanceof RecordFormatCallback) {
            return new int[]{2058};
        } else if (callback instanceof FirmwareCallback) {
            return new int[]{516};
        } else if (callback instanceof DeviceControlCallback) {
            return new int[]{546};
        } else if (callback instanceof SyncStepJL2Callback) {
            return new int[]{1306};
        } else if (callback instanceof SyncStepJLCallback) {
            return new int[]{1282};
        } else if (callback instanceof SyncSleepJLCallback) {
            return new int[]{1285};
        } else if (callback instanceof SyncHeartRateCallback) {
            return new int[]{1283};
        } else if (callback instanceof SyncBpCallback) {
            return new int[]{1284};
        } else if (callback instanceof SyncBoCallback) {
            return new int[]{1289};
        } else if (callback instanceof SyncTempCallback) {
            return new int[]{1288};
        } else if (callback instanceof SyncHrvCallback) {
            return new int[]{1290};
        } else if (callback instanceof SyncPressureCallback) {
            return new int[]{1293};
        } else if (callback instanceof SyncBloodSugarCallback) {
            return new int[]{1296};
        } else if (callback instanceof SyncMuslimCountCallback) {
            return new int[]{1303};
        } else if (callback instanceof FindDeviceControlCallback) {
            return new int[]{564};
        } else if (callback instanceof BrightLedLevelCallback) {
            return new int[]{614};
        } else if (callback instanceof VideoHidCallback) {
            return new int[]{612};
        } else if (callback instanceof WearHandCallback) {
            return new int[]{616};
        } else if (callback instanceof MuslimCountSwitchCallback) {
            return new int[]{632};
        } else if (callback instanceof MuslimCountResetModeCallback) {
            return new int[]{640};
        } else if (callback instanceof TimedHeartRateCallback) {
            return new int[]{534};
        } else if (callback instanceof TimedBloodOxygenCallback) {
            return new int[]{549};
        } else if (callback instanceof TimedHrvCallback) {
            return new int[]{618};
        } else if (callback instanceof TimedPPGCallback) {
            return new int[]{638};
        } else if (callback instanceof TimedStressCallback) {
            return new int[]{619};
        } else if (callback instanceof TimedBloodSugarCallback) {
            return new int[]{622};
        } else if (callback instanceof TimedBloodPressureCallback) {
            return new int[]{636};
        } else if (callback instanceof MuslimTimeDisplayModeCallback) {
            return new int[]{639};
        } else if (callback instanceof FallDetectCallback) {
            return new int[]{637};
        } else if (callback instanceof DeviceChallengeCallback) {
            return new int[]{773};
        } else if (callback instanceof CountReminderIntervalCallback) {
            return new int[]{644};
        } else if (callback instanceof BrightTimeCallback) {
            // Two keys; a timeout for a BrightTimeCallback reports against 520, the first element.
            return new int[]{520, 626};
        } else if (callback instanceof HrReminderCallback) {
            return new int[]{633};
        } else if (callback instanceof BoReminderCallback) {
            return new int[]{634};
        } else if (callback instanceof SportDataPushCallback) {
            return new int[]{547};
        } else if (callback instanceof Sport3ResultCallback) {
            return new int[]{1308};
        } else if (callback instanceof LogCallback) {
            return new int[]{1291};
        } else if (callback instanceof RemindCallControlCallback) {
            return new int[]{1034};
        } else if (callback instanceof MuslimCountControlCallback) {
            return new int[]{1552};
        } else if (callback instanceof HealthDataControlCallback) {
            return new int[]{1545};
        } else if (callback instanceof SportGetControlCallback) {
            return new int[]{394241};
        } else if (callback instanceof SportControlCallback) {
            return new int[]{1540};
        } else if (callback instanceof CallRemindCallback) {
            return new int[]{1539};
        } else if (callback instanceof TakePhotoCallback) {
            return new int[]{1537};
        } else if (callback instanceof MusicPushSettingCallback) {
            return new int[]{1026};
        } else if (callback instanceof MsgPushSettingCallback) {
            return new int[]{1025};
        } else if (callback instanceof SwitchStatusCallback) {
            return new int[]{532};
        } else if (callback instanceof VibrationCountCallback) {
            return new int[]{523};
        } else if (callback instanceof BtNameCallback) {
            return new int[]{613};
        } else if (callback instanceof FactoryInCallback) {
            return new int[]{615};
        } else if (callback instanceof BrightCallback) {
            return new int[]{524};
        } else if (callback instanceof AlarmCallback) {
            return new int[]{528};
        } else if (callback instanceof DateFormatCallback) {
            return new int[]{542};
        } else if (callback instanceof MuslimFlashCountCallback) {
            return new int[]{627};
        } else if (callback instanceof MuslimCountCleanCallback) {
            return new int[]{623};
        } else if (callback instanceof MuslimGoalCallback) {
            return new int[]{608};
        } else if (callback instanceof TimedBodyTemperatureCallback) {
            return new int[]{539};
        } else if (callback instanceof HealthDataBroCallback) {
            // Nine keys for this one callback type; because onMessage uses element 0 on timeout,
            // reordering this array changes the code passed to onFail from 548.
            return new int[]{
                    548,
                    589,
                    590,
                    591,
                    617,
                    620,
                    595,
                    561,
                    560
            };
        } else if (callback instanceof SensorRawDataCallback) {
            return new int[]{763};
        } else if (callback instanceof SensorHistoryRawCallback) {
            return new int[]{1310};
        } else if (callback instanceof SensorRawControlCallback) {
            return new int[]{762};
        } else if (callback instanceof AlarmVibrationDurationCallback) {
            return new int[]{642};
        } else if (callback instanceof VibrationIntervalCallback) {
            return new int[]{643};
        } else if (callback instanceof ScreenStatusCallback) {
            return new int[]{645};
        } else if (callback instanceof UnitSettingCallback) {
            return new int[]{529};
        } else if (callback instanceof FactoryTestCallback) {
            return new int[]{2570};
        } else if (callback instanceof HrBoActualReminderCallback) {
            return new int[]{635};
        } else if (callback instanceof MuslimAlarmWakeupCallback) {
            return new int[]{629};
        } else if (callback instanceof MuslimCountDebugCallback) {
            // Last test; any callback type not listed above gets no keys.
            return new int[]{630};
        }
        // A null or unmatched callback yields an empty array, never null. The timeout branch in
        // onMessage reads element 0 only when the array is not empty.
        return new int[0];
    }

    @Override
    public final void onMessage(Message message) {
        // Runs for each message the handler dispatches; what values other than the four constants
        // fall to default and are dropped.
        switch (message.what) {
            case MSG_TIMEOUT:
                // Example: a BrightTimeCallback yields {520, 626}, so this calls onFail(520, 6);
                // an unmatched or null callback yields an empty array and code 0.
                int[] codes = getCodes();
                // The timeout is not delivered directly: onFail posts a new MSG_ERROR, so the
                // callback sees onFail(6) only when that second message is dispatched.
                onFail(codes.length > 0 ? codes[0] : 0, BUSY_ERROR);
                break;
            case MSG_SUCCESS:
                // onSuccess takes no arguments, matching the success message that carries no obj.
                if (callback != null) callback.onSuccess();
                break;
            case MSG_ERROR:
                // Unboxes the Integer stored by onFail; for a timeout this is BUSY_ERROR, 6.
                if (callback != null) callback.onFail((Integer) message.obj);
                break;
            case MSG_DATA:
                // Because T is erased, this cast checks nothing here; a mismatched payload fails
                // only later, where the callback uses it as its concrete type.
                if (callback != null) callback.onResult((T) message.obj);
                break;
            default:
                break;
        }
    }
}
