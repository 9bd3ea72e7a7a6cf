package com.example.blesdk.callback

fun interface BlePassthroughWriteCallback {
    /**
     * Reports the result of a passthrough write together with its GATT status.
     */
    fun onResult(success: Boolean, gattStatus: Int)
}
