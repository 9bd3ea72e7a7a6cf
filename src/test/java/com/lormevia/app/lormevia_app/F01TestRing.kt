package com.lormevia.app.lormevia_app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Looper
import java.util.concurrent.TimeUnit
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** A 16-bit uuid on the Bluetooth base, as the F01 ring's DC00, DC01 and DC02. */
fun bleUuid(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

/** A fake F01 ring offering service DC00 with DC01 (write, notify) and DC02 (notify). */
fun f01Ring(address: String): FakeRingDevice = FakeRingDevice(address).apply {
    services = listOf(
        FakeRingDevice.Service(
            bleUuid("dc00"),
            listOf(
                FakeRingDevice.Characteristic(
                    bleUuid("dc01"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                ),
                FakeRingDevice.Characteristic(bleUuid("dc02"), BluetoothGattCharacteristic.PROPERTY_NOTIFY),
            ),
        ),
    )
}

/** The runtime is process-wide: each test starts with a fresh controller, as a new process would. */
fun freshSxrRuntime() {
    NativeBleRuntime::class.java.getDeclaredField("sxrInstance").apply { isAccessible = true }.set(null, null)
}

/**
 * A worker's start as the F01 tests need it: a fresh runtime, Bluetooth on with its permissions, a fake
 * ring paired as [ringId], and a headless engine with BackgroundBleChannel attached; the events Dart
 * hears on "sxr_ble_events" go to [events] when given.
 */
fun pairedRingBackgroundEngine(ringId: String, events: MutableList<Map<*, *>>? = null): Pair<FakeRingDevice, FlutterEngine> {
    val app = RuntimeEnvironment.getApplication()
    freshSxrRuntime()
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    val ring = f01Ring(ringId)
    app.getSharedPreferences("lormevia_ble", Context.MODE_PRIVATE).edit().putString("f01_paired_id", ringId).commit()
    val engine = FlutterEngine(app)
    BackgroundBleChannel(app, NativeBleRuntime.sxr(app)).attach(engine)
    if (events != null) {
        engine.dartExecutor.dartMessenger.listen("sxr_ble_events", mapOf("subscriptionId" to "s1"), object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event as Map<*, *>) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = Unit
            override fun endOfStream() = Unit
        })
    }
    return ring to engine
}

/**
 * Plays the Dart side's call of [method] on "sxr_ble" and runs the main looper until the answer
 * comes: the value, or the error code ("notImplemented" for an unknown method). The clock is held
 * unless the call waits on the ring; then it moves on with real time.
 */
fun FlutterEngine.sxrCall(method: String, args: Map<String, Any?> = emptyMap()): Any? {
    val reply = DartReply()
    dartExecutor.dartMessenger.call("sxr_ble", method, args, reply)
    val deadline = System.currentTimeMillis() + 10_000L
    var waiting = 0L
    while (!reply.done && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(waiting, TimeUnit.MILLISECONDS)
        waiting = 10L
        Thread.sleep(10L)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return reply.value ?: reply.errorCode
}

/** The app on screen with privacy consent given, as the foreground "sxr_ble" router needs it. */
fun consentedMainActivity(): ActivityController<MainActivity> {
    RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        .putBoolean("flutter.privacy.consent.accepted.v1", true).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}
