/*
 * Holds lazily built sync callbacks, each constructed with this manager, and a lazily created list
 * of HealthDataSyncCallback objects. Nothing is built until a lazy's value is first read, and
 * onMessage ignores every message.
 */
package com.example.blesdk.internal.obfuscated

import android.os.Message
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.rwbaselibrary.HandlerCallback

class SyncDataManager() : HandlerCallback {

    companion object {
        /**
         * LazyThreadSafetyMode.NONE does not synchronize creation, so the first read must happen
         * on one thread.
         */
        @JvmField
        val INSTANCE: Lazy<SyncDataManager> = lazy(LazyThreadSafetyMode.NONE) { SyncDataManager() }
    }
    @JvmField
    val TAG = "SyncJLDataService"


    @JvmField
    val dataServiceLazy = lazy { WeakCallbackHandler(this) }

    /**
     * Go by the class that is constructed, not by the property name: e.g. stepServiceLazy builds
     * MuslimCountSyncCallback.
     */
    val recordServiceLazy = lazy { StepJl2SyncCallback(this) }

    val configServiceLazy = lazy { StepSyncCallback(this) }

    val statusServiceLazy = lazy { SleepSyncCallback(this) }

    val alarmServiceLazy = lazy { HeartRateSyncCallback(this) }
    val sleepServiceLazy = lazy { BoSyncCallbackAdapter(this) }

    val heartServiceLazy = lazy { BloodPressureSyncCallback(this) }

    val stepServiceLazy = lazy { MuslimCountSyncCallback(this) }

    val bloodServiceLazy = lazy { TempSyncCallback(this) }

    val workoutServiceLazy = lazy { BloodSugarSyncCallback(this) }

    val spo2ServiceLazy = lazy { PressureSyncCallback(this) }

    val tempServiceLazy = lazy { HrvSyncCallback(this) }

    private val callbacksLazy = lazy { mutableListOf<HealthDataSyncCallback>() }
    val callbacks: MutableList<HealthDataSyncCallback> get() = callbacksLazy.value

    /** 判断回调是否已在列表中。 */
    fun hasCallback(callback: HealthDataSyncCallback?): Boolean =
        callbacks.find { it == callback } != null

    override fun onMessage(message: Message) {
        // 不处理任何消息
    }

}
