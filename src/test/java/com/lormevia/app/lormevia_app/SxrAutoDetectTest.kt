/*
 * Drives the auto-detect interval, the per-metric switches and smart-video control through the
 * foreground engine's method calls, then plays the fake ring's DC02 answers to check what gets
 * written and when a change counts as confirmed. Each test starts with the ring already connected
 * from the background engine before the activity exists, so the settings request that connect
 * sends is the newest write when a test begins. The main looper is paused, so each ring answer is
 * followed by idle() before writes or getters are read.
 */
package com.lormevia.app.lormevia_app

import android.os.Looper
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import io.flutter.embedding.engine.FlutterEngine
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Auto-detect config and smart-video control through the foreground "sxr_ble" router against the fake ring. */
@RunWith(RobolectricTestRunner::class)
class SxrAutoDetectTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ringId = "72:6E:00:AA:BB:EE"
    private lateinit var background: FlutterEngine
    private lateinit var foreground: FlutterEngine
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var ring: FakeRingDevice

    @Before
    fun setUp() {
        // The background engine connects first, and the foreground engine is taken from the
        // activity only afterwards, so calls made on it find the link already up.
        val (fakeRing, headless) = pairedRingBackgroundEngine(ringId)
        ring = fakeRing
        background = headless
        connect()
        activity = consentedMainActivity()
        foreground = activity.get().flutterEngine!!
    }

    @After
    fun leaveTheApp() {
        activity.pause().stop().destroy()
        // Advancing the clock by a second after destroy lets tasks that the teardown posted run
        // before the next test starts.
        idle(1_000L)
    }

    /**
     * Robolectric's paused main looper runs only tasks whose time has come; the default 0 runs the
     * ones already due without moving the clock.
     */
    private fun idle(ms: Long = 0L) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun call(method: String, args: Map<String, Any?> = emptyMap(), engine: FlutterEngine = foreground): Any? =
        engine.sxrCall(method, args)

    private fun connect() {
        // The call returns a map; anything but connected=true within the 5 000 ms wait fails setUp
        // for every test.
        val connected = call("ensureBackgroundSyncConnection", mapOf("reason" to "auto_sync", "waitTimeoutMs" to 5_000), background) as Map<*, *>
        assertEquals(true, connected["connected"])
    }

    /**
     * Frames are compared as text, so each write's bytes are turned into a string.
     */
    private fun writes() = ring.writes.map { String(it.bytes) }

    /**
     * The ring's settings block as F01AutoDetectSnapshotProtocol reads it (positions from 1):
     * 17 pedometer, 20-24 heart rate, 25-29 SpO2, 30-34 blood pressure (switch + 4-digit minutes),
     * 35/36 sleep, 43 temperature, 49 stress.
     */
    private fun answerSettings(minutes: Int, temperature: Boolean = true, stress: Boolean = true) {
        val metric = String.format(Locale.US, "1%04d", minutes)
        val bit = { on: Boolean -> if (on) "1" else "0" }
        // With minutes=60 the block is 16 zeros, "100", "10060" three times, "11", six zeros, the
        // temperature bit, five zeros and the stress bit, 49 characters in all, so the notify
        // reads "DC49020504…LT".
        val block = "0".repeat(16) + "100" + metric + metric + metric + "11" + "000000" + bit(temperature) + "00000" + bit(stress)
        ring.notify("DC${block.length}020504${block}LT".toByteArray(), bleUuid("dc02"))
        idle()
    }

    @Test
    fun anIntervalChangeIsWrittenAs0504AndConfirmedByTheRingsSettings() {
        // setUp's connect has already asked the ring for its settings, so that request is the
        // newest write before anything is set.
        assertEquals("DC00010504LT", writes().last())
        assertEquals(true, call("setAutoDetectIntervalMinutes", mapOf("minutes" to 30)))
        assertEquals(true, call("hasPendingAutoDetectIntervalChange"))
        // The ring is asked for its settings first; they differ, so the 16-character block goes.
        assertEquals("DC00010504LT", writes().last())
        answerSettings(60)
        // The 16 characters are "10030" three times and a final "1"; the change stays unconfirmed
        // while the ring still reports 60.
        assertEquals("DC16010504" + "1003010030100301" + "LT", writes().last())
        assertEquals(null, call("getConfirmedAutoDetectIntervalMinutes"))

        answerSettings(30)
        assertEquals(30, call("getConfirmedAutoDetectIntervalMinutes"))
        assertEquals(false, call("hasPendingAutoDetectIntervalChange"))
        // The confirmed interval is also read from the background engine, so both engines see the
        // same value.
        assertEquals(30, call("getAutoDetectIntervalMinutes", engine = background))
    }

    @Test
    fun temperatureAndStressSwitchesAreWrittenAndTheStressBitRidesIn0504() {
        assertEquals(true, call("setMetricIntervalMinutes", mapOf("metricType" to "temperature", "minutes" to 60, "enabled" to false)))
        assertEquals(true, call("setMetricIntervalMinutes", mapOf("metricType" to "emotion_stress", "minutes" to 60, "enabled" to false)))
        assertEquals(false, call("setMetricIntervalMinutes", mapOf("metricType" to "ecg", "minutes" to 60, "enabled" to true)))
        // Counted after the three set calls, so the list below holds only what the settings answer
        // caused.
        val before = writes().size
        answerSettings(90)
        // The interval fields carry the ring's reported 90, not the 60 passed above, and the block
        // ends in 0 because stress was switched off.
        assertEquals(listOf("DC00010800LT", "DC00010901LT", "DC16010504" + "1009010090100900" + "LT"), writes().drop(before))
        // A metric switched off reads back as 0 minutes.
        assertEquals(0, call("getMetricIntervalMinutes", mapOf("metricType" to "temperature"), background))

        // Once the ring reports both switches off, it matches the app and nothing is left pending.
        answerSettings(90, temperature = false, stress = false)
        assertEquals(false, call("hasPendingAutoDetectIntervalChange"))
    }

    @Test
    fun afterAReconnectADriftedRingIsRepairedOnceAndAMatchingOneIsLeftAlone() {
        call("setAutoDetectIntervalMinutes", mapOf("minutes" to 60))
        // The 90 answer differs from the requested 60 and triggers the write; the 60 answer then
        // confirms it.
        answerSettings(90)
        answerSettings(60)
        assertEquals(60, call("getConfirmedAutoDetectIntervalMinutes"))

        ring.disconnect()
        idle()
        connect()
        var before = writes().size
        // No change is pending: the drifted heart-rate, SpO2 and blood-pressure intervals are repaired.
        answerSettings(30)
        // The repair writes back the confirmed 60, not the 30 the ring reported.
        assertEquals(listOf("DC16010504" + "1006010060100601" + "LT"), writes().drop(before))
        // A ring that does not take the repair is not written again in this connection.
        answerSettings(30)
        // Exactly one write since the reconnect, the repair itself.
        assertEquals(before + 1, writes().size)

        ring.disconnect()
        idle()
        connect()
        before = writes().size
        answerSettings(60)
        // A ring reporting the confirmed 60 after a fresh connect gets no write at all.
        assertEquals(before, writes().size)
    }

    @Test
    fun smartVideoControlIsTheRingsSwitchAndItsDiagnosticsShowTheAcknowledgement() {
        assertEquals(true, call("setSmartVideoControlEnabled", mapOf("enabled" to true)))
        // The switch goes to the ring at once, without waiting for a settings answer.
        assertEquals("DC00010701LT", writes().last())
        assertEquals(false, (call("getSmartVideoControlDiagnostics") as Map<*, *>)["applied"])
        ring.notify("DC00020701LT".toByteArray(), bleUuid("dc02"))
        idle()
        // Only the ring's own acknowledgement on DC02 sets "applied"; the call's true result alone
        // leaves it false.
        assertEquals(true, (call("getSmartVideoControlDiagnostics") as Map<*, *>)["applied"])

        // The choice stays with the app and goes to the ring again when it reconnects.
        ring.disconnect()
        idle()
        assertEquals(true, call("getSmartVideoControlEnabled"))
        connect()
        // The stored choice is written again as part of the new connection.
        assertEquals("DC00010701LT", writes().last())
    }
}
