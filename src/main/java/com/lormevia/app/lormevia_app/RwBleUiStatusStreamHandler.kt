package com.lormevia.app.lormevia_app

import android.content.Context
import io.flutter.plugin.common.EventChannel

/**
 * The rw_ble_ui_status stream: while Dart listens, its sink is one of NativeBleRuntime's RW UI
 * status sinks. The controller already posts each status to the main thread.
 */
class RwBleUiStatusStreamHandler(private val context: Context) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        NativeBleRuntime.setRwUiSink(context, this) { status -> sink.success(status) }
    }

    override fun onCancel(arguments: Any?) {
        NativeBleRuntime.setRwUiSink(context, this, null)
    }
}
