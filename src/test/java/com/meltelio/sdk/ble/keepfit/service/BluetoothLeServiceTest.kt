/*
 * Builds the service with Robolectric, takes its binder as IRemoteService, and checks queued
 * commands and Wi-Fi handling by reading private fields through reflection and the
 * ConnectivityManager shadow.
 */
package com.meltelio.sdk.ble.keepfit.service

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The keepfit service's binder as a client calls it. */
@RunWith(RobolectricTestRunner::class)
class BluetoothLeServiceTest {
    private val service = Robolectric.buildService(BluetoothLeService::class.java).create().get()
    private val remote = service.onBind(Intent()) as IRemoteService

    /**
     * getDeclaredField with isAccessible opens private fields; bleState is written with a null
     * receiver, so it must be static.
     */
    private fun field(name: String) = BluetoothLeService::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun aNotificationWithoutAnIdIsFollowedByOneWithAnId() {
        // The call without an id is not asserted; it only has to return normally so that the next
        // call, with id 42, can answer true.
        remote.setNotify(null, 1, "title", "content")
        assertTrue(remote.setNotify("42", 1, "title", "content"))
    }

    @Test
    fun aSecondPhoneMacReplacesTheQueuedOne() {
        // The link is up (state 2) and the command worker has not run yet.
        field("bleState").setInt(null, 2)
        // The finally puts the static bleState back to 0 so the link-up state does not carry into
        // other tests in the same class loader.
        try {
            remote.setPhoneMac("AA")
            remote.setPhoneMac("BB")
            @Suppress("UNCHECKED_CAST")
            val queue = field("commandQueue").get(service) as CopyOnWriteArrayList<ByteArray>
            // String(it, 1, 2) reads two bytes from offset 1 of each queued command; a single
            // entry "BB" means the second call replaced the first instead of adding to it.
            assertEquals(listOf("BB"), queue.map { String(it, 1, 2) })
        } finally {
            field("bleState").setInt(null, 0)
        }
    }

    @Test
    fun aRetriedWifiConnectionKeepsOneRequestAndAFinishedTransferReleasesIt() {
        val connectivity = service.getSystemService(ConnectivityManager::class.java)!!
        // The watch's Wi-Fi could not be joined twice; each retry connects again after 3 s.
        repeat(2) {
            service.sendBroadcast(Intent(BleConstants.ACTION_WIFI_CONNECTION_ERROR)
                .putExtra("ssid", "Watch-1A2B").putExtra("password", "12345678").putExtra("retryTimes", 2))
            // idleFor runs main-looper tasks due within 3 s, so each retry's delayed reconnect
            // fires before the next error broadcast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        val callbacks = shadowOf(connectivity).networkCallbacks
        // After two retries only one network callback may be registered, so a reconnect must not
        // leave the earlier request behind.
        assertEquals(1, callbacks.size)
        // onAvailable is invoked directly with the active network, as the system would once the
        // watch's Wi-Fi is joined.
        callbacks.single().onAvailable(connectivity.activeNetwork!!)

        service.sendBroadcast(Intent(BleConstants.ACTION_NOTIFY_FTP_DOWNLOAD_SUCCESS))
        shadowOf(Looper.getMainLooper()).idle()
        // The download-success broadcast must unregister the callback and unbind the process from
        // that network.
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertNull(connectivity.boundNetworkForProcess)
    }
}
