/*
 * A no-argument action, usable as an onBusy handler, that reports failure code 8 to a
 * CustomStatusCallback.
 */
package com.example.blesdk.internal.obfuscated

import com.example.blesdk.callback.status.CustomStatusCallback

internal class StatusFailAction(
    private val callback: CustomStatusCallback
) : () -> Unit {
    override fun invoke() {
        callback.onFail(8)
    }
}
