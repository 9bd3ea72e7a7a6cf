package com.lormevia.app.lormevia_app

import android.content.Context
import io.flutter.plugin.common.EventChannel

/**
 * The rw_ble_events stream: while Dart listens, its sink is one of NativeBleRuntime's RW event
 * sinks. The controller already posts each event to the main thread.
 */
class RwBleEventStreamHandler(private val context: Context) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        NativeBleRuntime.setRwEventSink(context, this) { event -> sink.success(event) }
    }

    override fun onCancel(arguments: Any?) {
        NativeBleRuntime.setRwEventSink(context, this, null)
    }
}
