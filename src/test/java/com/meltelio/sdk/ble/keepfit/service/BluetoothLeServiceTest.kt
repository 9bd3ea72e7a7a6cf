package com.meltelio.sdk.ble.keepfit.service

import android.content.Intent
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The keepfit service's binder as a client calls it. */
@RunWith(RobolectricTestRunner::class)
class BluetoothLeServiceTest {
    private val service = Robolectric.buildService(BluetoothLeService::class.java).create().get()
    private val remote = service.onBind(Intent()) as IRemoteService

    private fun field(name: String) = BluetoothLeService::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun aNotificationWithoutAnIdIsFollowedByOneWithAnId() {
        remote.setNotify(null, 1, "title", "content")
        assertTrue(remote.setNotify("42", 1, "title", "content"))
    }

    @Test
    fun aSecondPhoneMacReplacesTheQueuedOne() {
        // The link is up (state 2) and the command worker has not run yet.
        field("bleState").setInt(null, 2)
        try {
            remote.setPhoneMac("AA")
            remote.setPhoneMac("BB")
            @Suppress("UNCHECKED_CAST")
            val queue = field("commandQueue").get(service) as CopyOnWriteArrayList<ByteArray>
            assertEquals(listOf("BB"), queue.map { String(it, 1, 2) })
        } finally {
            field("bleState").setInt(null, 0)
        }
    }
}
