/*
 * A no-argument action, usable as an onBusy handler, that reports failure code 8 to a
 * RecordFileTransferCallback.
 */
package com.example.blesdk.internal.obfuscated

import com.example.blesdk.callback.data.RecordFileTransferCallback

internal class RecordFailAction(
    private val callback: RecordFileTransferCallback
) : () -> Unit {
    override fun invoke() {
        callback.onFail(8)
    }
}
