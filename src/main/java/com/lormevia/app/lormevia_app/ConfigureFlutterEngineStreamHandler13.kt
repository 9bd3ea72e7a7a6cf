/*
 * Meets the EventChannel.StreamHandler contract with no-op listen and cancel, and keeps no
 * reference to the sink.
 */
package com.lormevia.app.lormevia_app

import io.flutter.plugin.common.EventChannel

// 不推送任何事件的空处理器。
class ConfigureFlutterEngineStreamHandler13 : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {}

    override fun onCancel(arguments: Any?) {}
}
