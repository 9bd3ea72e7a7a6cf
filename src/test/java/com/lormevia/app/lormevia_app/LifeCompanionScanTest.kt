/*
 * Builds the whole MainActivity under Robolectric with the consent preference stored, the scan,
 * connect and location permissions granted, and location and Bluetooth on. It then sends
 * scanCompanions from the Dart side. The fake device advertises only after the call, while the 1.5
 * s scan runs, and the main looper is idled for up to 8 s until the reply holds the single match.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The companion scan through life_companion_ble as MainActivity registers it. */
@RunWith(RobolectricTestRunner::class)
class LifeCompanionScanTest {
    @Test
    fun aCompanionScanFindsTheRobotThatAdvertises() {
        val app = RuntimeEnvironment.getApplication()
        // Written before the activity is built, so MainActivity starts with the stored consent
        // flag set.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.privacy.consent.accepted.v1", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val reply = DartReply()
        activity.flutterEngine!!.dartExecutor.dartMessenger.call(
            "life_companion_ble", "scanCompanions", mapOf("timeoutMs" to 1500, "namePrefix" to "JL"), reply,
        )
        // The advertised name starts with the JL prefix the scan asks for.
        FakeRingDevice("11:22:33:44:55:66").advertise("JL_A1B2C3D4E5F6", mapOf(0x004C to byteArrayOf(1, 2)))
        idleMainUntil(8_000L) { reply.done }
        val item = (reply.value as List<*>).single() as Map<*, *>
        assertEquals("11:22:33:44:55:66", item["deviceId"])
        // The MAC from the name, the maker data and the raw advertisement reach Dart.
        assertEquals("A1:B2:C3:D4:E5:F6", item["mac"])
        assertEquals("004C:0102", item["manufacturerData"])
        // The raw bytes end with the maker-data structure: length 05, type FF, the id 0x004C
        // little-endian, then 01 02.
        assertTrue((item["rawAdvertisementHex"] as String).endsWith("05FF4C000102"))
    }
}
