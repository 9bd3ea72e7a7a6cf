package com.example.blesdk.callback

/**
 * Passthrough channel data and lifecycle callback.
 */
interface BlePassthroughCallback {
    /**
     * Called when the passthrough channel becomes ready.
     */
    fun onReady(channelId: Long)
    fun onUnavailable(channelId: Long, reason: String?)
    fun onData(channelId: Long, data: ByteArray)
    fun onDisconnected(channelId: Long)
}
