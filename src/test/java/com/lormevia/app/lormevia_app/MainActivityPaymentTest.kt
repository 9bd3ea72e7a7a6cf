package com.lormevia.app.lormevia_app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityPaymentTest {
    @Test
    fun aPaymentThroughTheAlipayChannelAnswersUnpaid() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reply = Reply()
        // Both argument names, so the test holds whichever of the two pay handlers keeps the channel.
        activity.flutterEngine!!.dartExecutor.dartMessenger.call(
            "lormevia/alipay_pay",
            "pay",
            mapOf("orderString" to "app_id=1&biz_content=x", "orderInfo" to "app_id=1&biz_content=x"),
            reply,
        )
        // PayTask runs on its own thread and the reply comes back on the main thread.
        var tries = 0
        while (!reply.answered && tries++ < 300) {
            idleMain()
            Thread.sleep(10)
        }
        assertEquals("6001", (reply.value as Map<*, *>)["resultStatus"])
    }
}
