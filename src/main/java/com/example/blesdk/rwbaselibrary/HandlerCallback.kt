/*
 * Single-method callback through which an implementer receives an Android Message.
 */
package com.example.blesdk.rwbaselibrary

import android.os.Message

interface HandlerCallback {
    fun onMessage(message: Message)
}
