package com.example.blesdk.internal.obfuscated

import android.os.Message
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.rwbaselibrary.HandlerCallback

class SyncDataManager() : HandlerCallback {

    companion object {
        /**
         * LazyThreadSafetyMode.NONE takes no lock, so the first access must come from one thread,
         * or two instances can be built.
         */
        val INSTANCE by lazy(LazyThreadSafetyMode.NONE) { SyncDataManager() }
    }
    private val TAG = "SyncJLDataService"


    /**
     * Each helper below is built on first access and is handed this manager.
     */
    private val dataServiceLazy = lazy { WeakCallbackHandler(this) }

    private val recordServiceLazy = lazy { StepJl2SyncCallback(this) }

    private val configServiceLazy = lazy { StepSyncCallback(this) }

    private val statusServiceLazy = lazy { SleepSyncCallback(this) }

    private val alarmServiceLazy = lazy { HeartRateSyncCallback(this) }
    private val sleepServiceLazy = lazy { BoSyncCallbackAdapter(this) }

    private val heartServiceLazy = lazy { BloodPressureSyncCallback(this) }

    private val stepServiceLazy = lazy { MuslimCountSyncCallback(this) }

    private val bloodServiceLazy = lazy { TempSyncCallback(this) }

    private val workoutServiceLazy = lazy { BloodSugarSyncCallback(this) }

    private val spo2ServiceLazy = lazy { PressureSyncCallback(this) }

    private val tempServiceLazy = lazy { HrvSyncCallback(this) }

    private val callbacksLazy = lazy { mutableListOf<HealthDataSyncCallback>() }
    /**
     * A read-only view of the same mutable list; the first read creates that list.
     */
    val callbacks: List<HealthDataSyncCallback> get() = callbacksLazy.value

    /** 判断回调是否已在列表中。 */
    fun hasCallback(callback: HealthDataSyncCallback?): Boolean =
        callbacks.find { it == callback } != null

    override fun onMessage(message: Message) {
        // 不处理任何消息
    }

}
