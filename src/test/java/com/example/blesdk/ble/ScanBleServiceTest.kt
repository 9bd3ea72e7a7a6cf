/*
 * Drives the ScanBleService singleton under Robolectric's Bluetooth shadows and checks what
 * reaches a registered ScanDeviceCallback. setUp grants the scan and connect permissions, enables
 * the default adapter, initialises the service with the test application and registers a callback.
 * That callback collects reported devices in found and counts onScanFinish calls in finished. Each
 * test starts or stops a scan and asserts on those two values, covering manufacturer-data
 * filtering, bonded devices already connected, a start that fails, and a callback that unregisters
 * itself while finish is being delivered.
 */
package com.example.blesdk.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.provider.Settings
import com.example.blesdk.ble.bean.BleDevice
import com.example.blesdk.callback.ScanDeviceCallback
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanBleServiceTest {

    private val app = RuntimeEnvironment.getApplication() as Application
    private val found = mutableListOf<BleDevice>()
    private var finished = 0
    /**
     * onError is ignored, so in these tests a failed start shows up only through onScanFinish.
     */
    private val callback = object : ScanDeviceCallback {
        override fun onScanDevice(device: BleDevice) {
            found.add(device)
        }

        override fun onScanFinish() {
            finished++
        }

        override fun onError(code: Int, e: Exception?) {}
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        ScanBleService.getService().initBle(app)
        ScanBleService.getService().registerScanBleCallback(callback)
    }

    @Test
    fun scanReportsOnlyRingsWithTheBrandHeader() {
        val ring = FakeRingDevice("C0:11:22:33:44:66")
        val other = FakeRingDevice("C0:11:22:33:44:77")
        ScanBleService.getService().startScan(true, null)
        // company id D6 06, then 02 00, chip platform 3 (TELINK), protocol version 1, customer code 5
        ring.advertise("R02", mapOf(0x06D6 to byteArrayOf(2, 0, 3, 1, 5, 1, 2, 3, 4, 5, 6)))
        // The same manufacturer bytes under company id 0x06D7 must be dropped, so the filter rests
        // on the company id and not on the payload.
        other.advertise("R03", mapOf(0x06D7 to byteArrayOf(2, 0, 3, 1, 5, 1, 2, 3, 4, 5, 6)))

        // Only the ring appears, and its name and the chip platform, protocol version and customer
        // code bytes from the manufacturer data are copied into the BleDevice.
        assertEquals(listOf("C0:11:22:33:44:66"), found.map { it.bleMac })
        assertEquals("R02", found[0].bleName)
        assertEquals(3, found[0].chipPlatform)
        assertEquals(1, found[0].ffProtocolVersion)
        assertEquals(5, found[0].customerCode)

        // Moving the main looper's clock 11 seconds forward runs the scan's delayed work, and
        // exactly one onScanFinish must have arrived by then.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11))
        assertEquals(1, finished)
    }

    @Test
    fun aBondedRingAlreadyConnectedIsReportedWithoutScanning() {
        val ring = FakeRingDevice("C0:11:22:33:44:88")
        shadowOf(ring.device).setName("R02")
        // The ring is bonded and listed as connected over GATT, but it never advertises.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(ring.device))
        shadowOf(app.getSystemService(BluetoothManager::class.java))
            .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, ring.device)

        ScanBleService.getService().startScan(true, null)

        // The ring is reported and the scan has finished right after startScan, with no looper
        // idling.
        assertEquals(listOf("C0:11:22:33:44:88"), found.map { it.bleMac })
        assertEquals(1, finished)
    }

    @Test
    fun aScanThatCannotStartStillFinishes() {
        // Stopping first ends any scan still running on the singleton, so only the finish from the
        // failed start is counted.
        ScanBleService.getService().stopScan()
        val before = finished
        // Airplane mode leaves no LE scanner although Bluetooth is on, so starting the scan throws.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        ScanBleService.getService().startScan(false, null)
        // A start that throws must still deliver exactly one onScanFinish.
        assertEquals(before + 1, finished)
    }

    @Test
    fun aCallbackMayUnregisterItselfWhenTheScanFinishes() {
        val service = ScanBleService.getService()
        // Delegating with by callback forwards every other method to the shared collector, and
        // only onScanFinish is replaced.
        val once = object : ScanDeviceCallback by callback {
            override fun onScanFinish() = service.unRegisterScanBleCallback(this)
        }
        var laterFinished = 0
        val later = object : ScanDeviceCallback by callback {
            override fun onScanFinish() { laterFinished++ }
        }
        service.stopScan()
        // once is registered before later, so later is notified after once has removed itself
        // during the same finish dispatch.
        service.registerScanBleCallback(once)
        service.registerScanBleCallback(later)
        service.startScan(false, null)
        service.stopScan()
        // later must get exactly one finish: once removing itself mid-dispatch must neither skip
        // later nor throw.
        assertEquals(1, laterFinished)
    }
}
