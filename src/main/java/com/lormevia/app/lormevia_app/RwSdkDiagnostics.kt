package com.lormevia.app.lormevia_app

import android.content.Context
import com.example.blesdk.DHBleSdk

object RwSdkDiagnostics {
    private var installed = false
    /**
     * Volatile so that an observer set on one thread is visible to readers on other threads.
     */
    @Volatile
    private var rawNotifyObserver: ((ByteArray) -> Unit)? = null

    fun setRawNotifyObserver(observer: ((ByteArray) -> Unit)?) {
        rawNotifyObserver = observer
    }

    fun install(
        context: Context,
        emit: (type: String, payload: Map<String, Any?>) -> Unit
    ) {
        // Only the first install emits the event; later calls return without emitting.
        if (installed) return
        installed = true
        // The SDK hands on each raw notification of the ring; the observer, when one is set,
        // sees it before the SDK parses it.
        DHBleSdk.rawNotifyListener = { rawNotification -> rawNotifyObserver?.invoke(rawNotification) }
        emit("rw_sdk_diagnostics_unavailable", mapOf("reason" to "legacy RW AAR diagnostics are disabled; SeltaVik plugin owns SY02 transport"))
    }
}
