/*
 * Keeps at most one pending device callback per key code when requests go through
 * tryRegisterCallback, rejecting a second request on a busy key instead of replacing the first.
 * Registration wraps the callback in a DeviceCallbackWrapper that reports that single code, adds
 * it to BleResultHelper's listeners and records it in callbackSlots. The slot classes then remove
 * themselves from both places on their terminal result before notifying the caller, so the key is
 * free again by the time user code runs.
 */
package com.example.blesdk.internal.obfuscated

import com.example.blesdk.bean.function.RecordFileTransferBean
import com.example.blesdk.blering.DeviceDataCallback
import com.example.blesdk.callback.data.RecordFileTransferCallback
import com.example.blesdk.callback.status.CustomStatusCallback
import java.util.concurrent.ConcurrentHashMap

@PublishedApi
internal object DeviceCallbackSlots {
    /**
     * Key code to its registered wrapper; steps that must be atomic together are wrapped in
     * synchronized(callbackSlots) on top of the map's own thread safety.
     */
    internal val callbackSlots = ConcurrentHashMap<Int, DeviceCallbackWrapper<Any>>()

    /**
     * Generic one-shot slot: whichever of onResult, onFail or onSuccess arrives first frees the
     * listener and slot and is forwarded to delegate; later calls are dropped.
     */
    @PublishedApi
    internal class DeviceCallbackSlot(
        @JvmField val key: Int,
        private val delegate: DeviceDataCallback<Any>
    ) : DeviceDataCallback<Any> {
        // Set before anything else, so a duplicate result delivered by the listener is ignored.
        private var completed = false

        override fun onResult(data: Any) {
            if (completed) return
            completed = true
            // The slot is released before the delegate runs, so the delegate can immediately
            // register a new request for the same key.
            BleResultHelper.getInstance().removeListener(this)
            removeCallback(key, this)
            delegate.onResult(data)
        }

        override fun onFail(code: Int) {
            if (completed) return
            completed = true
            BleResultHelper.getInstance().removeListener(this)
            removeCallback(key, this)
            delegate.onFail(code)
        }

        override fun onSuccess() {
            if (completed) return
            completed = true
            BleResultHelper.getInstance().removeListener(this)
            removeCallback(key, this)
            delegate.onSuccess()
        }
    }

    /** Single-slot status callback; a result only releases the slot without notifying the CustomStatusCallback */
    @PublishedApi
    internal class StatusCallbackSlot(
        private val callback: CustomStatusCallback
    ) : DeviceDataCallback<Any> {
        /**
         * Must equal the key this slot was registered under, because removeCallback only frees an
         * entry whose key and callback instance both match.
         */
        private val key = 628
        private var completed = false

        override fun onResult(data: Any) {
            if (completed) return
            completed = true
            BleResultHelper.getInstance().removeListener(this)
            removeCallback(key, this)
        }

        override fun onFail(code: Int) {
            if (completed) return
            completed = true
            BleResultHelper.getInstance().removeListener(this)
            removeCallback(key, this)
            callback.onFail(code)
        }

        override fun onSuccess() {
            if (completed) return
            completed = true
            BleResultHelper.getInstance().removeListener(this)
            removeCallback(key, this)
            callback.onSuccess()
        }
    }

    /** Single-slot record file transfer callback */
    @PublishedApi
    internal class RecordFileCallbackSlot(
        private val callback: RecordFileTransferCallback
    ) : DeviceDataCallback<Any> {
        /**
         * Fixed key code for this slot; the same key-matching rule as in StatusCallbackSlot
         * applies.
         */
        private val key = 2056
        private var completed = false

        /**
         * Unlike the other slots, results can arrive many times: each bean is forwarded, and the
         * slot is released only when bean.isComplete() is true, with that final bean still
         * delivered.
         */
        override fun onResult(data: Any) {
            if (completed) return
            // Results of any other type are dropped and leave the slot held.
            val bean = data as? RecordFileTransferBean ?: return
            if (bean.isComplete()) {
                completed = true
                BleResultHelper.getInstance().removeListener(this)
                removeCallback(key, this)
            }
            callback.onResult(bean)
        }

        override fun onFail(code: Int) {
            if (completed) return
            completed = true
            BleResultHelper.getInstance().removeListener(this)
            removeCallback(key, this)
            callback.onFail(code)
        }

        override fun onSuccess() {
            // Completion is signalled through onResult
        }
    }

    /**
     * The check and the registration run under one lock, so two concurrent callers cannot both see
     * the key as free.
     */
    fun <T : Any> tryRegisterCallback(
        key: Int,
        callback: DeviceDataCallback<T>,
        onBusy: () -> Unit
    ): Boolean {
        return synchronized(callbackSlots) {
            if (callbackSlots.containsKey(key)) {
                false
            } else {
                registerCallback(key, callback)
                true
            }
        }.also { registered ->
            if (!registered) {
                XjLogger.write(
                    XjLogger.defaultTag,
                    arrayOf(
                        "SingleSlotCallback",
                        "key=0x${Integer.toHexString(key)} slot busy, reject new callback"
                    )
                )
                onBusy()
            }
        }
    }

    fun <T : Any> removeCallback(key: Int, callback: DeviceDataCallback<T>) {
        synchronized(callbackSlots) {
            val existing = callbackSlots[key]
            // Identity comparison keeps a finished slot from removing a newer callback registered
            // later under the same key.
            if (existing?.callback === callback) {
                callbackSlots.remove(key)
            }
        }
    }

    /**
     * Overwrites any existing entry for key; the busy check lives only in tryRegisterCallback.
     */
    fun <T : Any> registerCallback(key: Int, callback: DeviceDataCallback<T>) {
        val wrapper = object : DeviceCallbackWrapper<T>(callback) {
            override fun getCodes(): IntArray {
                return intArrayOf(key)
            }
        }

        synchronized(BleResultHelper.getInstance()) {
            // Under the helper's lock, the hasCallback check avoids adding a second listener for
            // the same callback instance.
            if (!BleResultHelper.getInstance().hasCallback(wrapper.callback)) {
                BleResultHelper.getInstance().addListener(wrapper)
            }
        }

        // Every wrapper is stored as DeviceCallbackWrapper<Any>, so the generic type is cast away
        // here.
        @Suppress("UNCHECKED_CAST")
        callbackSlots[key] = wrapper as DeviceCallbackWrapper<Any>
    }

    /**
     * Wraps callback in a DeviceCallbackSlot and, if the key is already taken, reports onFail(8)
     * to it instead of registering.
     */
    @JvmStatic
    fun registerSingleSlot(key: Int, callback: DeviceDataCallback<*>): Boolean {
        @Suppress("UNCHECKED_CAST")
        return tryRegisterCallback(key, DeviceCallbackSlot(key, callback as DeviceDataCallback<Any>)) {
            callback.onFail(8)
        }
    }
}
