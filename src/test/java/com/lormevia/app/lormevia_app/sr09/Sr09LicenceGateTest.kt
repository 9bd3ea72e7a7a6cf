package com.lormevia.app.lormevia_app.sr09

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.lormevia.app.lormevia_app.LoopbackHttpServer
import com.meltelio.sdk.ble.keepfit.aidl.IRemoteService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SR09 stack up to the keepfit SDK's licence gate, with a licence server on loopback that always refuses. */
@RunWith(RobolectricTestRunner::class)
class Sr09LicenceGateTest {
    private val licenceServer = LoopbackHttpServer().apply { answer("/developer", 403, """{"errcode":403}""") }

    @After
    fun tearDown() {
        System.clearProperty("keepfit.licenceServer")
        licenceServer.close()
    }

    @Test
    fun aScanReachesTheLicenceGateWhichRefusesAndThenRefusesAConnect() {
        System.setProperty("keepfit.licenceServer", licenceServer.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(Sr09VendorBleService::class.java).create().get()
        val binder = service.onBind(Intent(app, Sr09VendorBleService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, Sr09VendorBleService::class.java), binder)

        val events = java.util.concurrent.CopyOnWriteArrayList<Map<String, Any?>>()
        val controller = Sr09BleController(app)
        controller.setEventSink { events.add(it) }
        controller.startScan(5_000L)

        val deadline = System.currentTimeMillis() + 10_000L
        while (events.none { it["type"] == "sdk_auth" } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val auth = events.first { it["type"] == "sdk_auth" }
        assertEquals(false, auth["ok"])
        assertEquals(403, auth["code"])
        assertTrue(licenceServer.requests.single().body.contains("validate_sdk"))
        // The gate stays shut: the service refuses a connect with the licence server's answer.
        assertEquals(403, IRemoteService.Stub.asInterface(binder).connectBt("SR09", "AA:BB:CC:DD:EE:FF"))
    }
}
