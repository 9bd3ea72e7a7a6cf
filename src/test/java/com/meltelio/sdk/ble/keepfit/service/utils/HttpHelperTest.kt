/*
 * Both async HTTP helpers must still call back with code -1 when the connection is refused; each
 * answer is awaited on a queue for up to 10 s.
 */
package com.meltelio.sdk.ble.keepfit.service.utils

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpHelperTest {
    @Test
    fun aRefusedConnectionStillAnswersTheCallbackWithMinusOne() {
        // A port that was just free, so nothing listens on it.
        val url = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/x"
        val codes = LinkedBlockingQueue<Int>()
        HttpHelper.getStringAsync(url) { code, _ -> codes.add(code) }
        HttpHelper.getBytesAsync(url) { code, _ -> codes.add(code) }
        // The two polls do not tell the helpers apart; each only has to deliver one -1.
        assertEquals(-1, codes.poll(10, TimeUnit.SECONDS))
        assertEquals(-1, codes.poll(10, TimeUnit.SECONDS))
    }
}
