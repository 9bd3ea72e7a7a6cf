/*
 * Drives the ring plugin's "sxr_ble" method channel and checks two things: the ASCII frames
 * written to a fake ring, and the event maps the plugin reports into `events`. `setUp` pairs the
 * fake ring with a headless background engine and connects it, so every test starts linked. The
 * ring's answers are fed in as notifications on the dc02 characteristic. The main looper is then
 * idled so the plugin's handlers run, and `idle(ms)` moves Robolectric's clock to fire retry and
 * timeout delays. The battery and power-off tests switch to MainActivity's engine first and leave
 * the activity at the end.
 */
package com.lormevia.app.lormevia_app

import android.bluetooth.BluetoothStatusCodes
import android.os.Looper
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import io.flutter.embedding.engine.FlutterEngine
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Realtime measurement, battery reports, power off and failed writes of the F01 ring through "sxr_ble" against the fake ring. */
@RunWith(RobolectricTestRunner::class)
class SxrRealtimeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ringId = "72:6E:00:AA:BB:EE"
    /**
     * Filled by the engine helper; `last` and `state` search it from the end, so they see the
     * newest event of a kind and throw if there is none.
     */
    private val events = mutableListOf<Map<*, *>>()
    private lateinit var engine: FlutterEngine
    private lateinit var ring: FakeRingDevice

    @Before
    fun setUp() {
        val (fakeRing, headless) = pairedRingBackgroundEngine(ringId, events)
        ring = fakeRing
        engine = headless
        connect()
    }

    private fun connect() {
        // Fails the whole test in setUp unless the plugin reports `connected` true within the 5 s
        // wait it is given.
        val connected = call("ensureBackgroundSyncConnection", mapOf("reason" to "measure", "waitTimeoutMs" to 5_000)) as Map<*, *>
        assertEquals(true, connected["connected"])
    }

    /**
     * With 0 it runs only tasks already due; with a duration it moves the looper clock forward and
     * runs every delayed task that falls due.
     */
    private fun idle(ms: Long = 0L) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun call(method: String, args: Map<String, Any?> = emptyMap()): Any? = engine.sxrCall(method, args)

    /**
     * Writes are compared as text; downlink frames read "DC", payload length, "01", command,
     * payload, "LT", e.g. "DC0001" + "1101" + "LT" for an empty payload.
     */
    private fun writes() = ring.writes.map { String(it.bytes) }

    /** An uplink frame: "DC", 2-digit payload length, type 02, command, payload, "LT". */
    private fun frame(command: String, payload: String = "") =
        "DC" + String.format(Locale.US, "%02d", payload.length) + "02" + command + payload + "LT"

    private fun ringSays(vararg frames: String) {
        // For example, `frame("1101", "1")` is "DC" + "01" + "02" + "1101" + "1" + "LT", which is
        // "DC010211011LT".
        frames.forEach { ring.notify(it.toByteArray(), bleUuid("dc02")) }
        idle()
    }

    private fun last(type: String) = events.last { it["type"] == type }

    /**
     * Pairs the state with its reason, for example "stopped" to "user_stop", taken from the newest
     * `measurement_state` event of that measurement.
     */
    private fun state(kind: String) = events.last { it["type"] == "measurement_state" && it["measurement"] == kind }
        .let { it["state"] to it["reason"] }

    /**
     * Converted to a set so the order the plugin lists measurements in does not matter.
     */
    private fun active() = (call("getActiveRealtimeMeasurements") as List<*>).toSet()

    @Test
    fun eachMeasurementStartsOnTheRingsAckDeliversItsReadingsAndEndsWithTheRingsStopOrItsSilence() {
        listOf("HeartRate", "SpO2", "BloodPressure", "EmotionStress", "Temperature").forEach { assertEquals(true, call("startRealtime$it")) }
        // Four measurements start with a command ending in 01, while temperature starts with 1802;
        // all five go out with an empty payload.
        assertEquals(listOf("1101", "1201", "1601", "1901", "1802").map { "DC0001${it}LT" }, writes().takeLast(5))
        ringSays(frame("1101", "1"), frame("1201", "1"), frame("1601", "1"), frame("1901", "1"))
        // Temperature has no ack: its first reading (9472/256 °C) starts it.
        ringSays(frame("1103", "076"), frame("1203", "98"), frame("1603", "080120"), frame("1903", "45"), frame("1802", "9472"))
        assertEquals(setOf("heart_rate", "spo2", "blood_pressure", "emotion_stress", "temperature"), active())
        // The blood pressure payload "080120" is read as diastolic 080 then systolic 120, and the
        // temperature "9472" gives 9472 / 256 = 37.0.
        assertEquals(listOf(76, 98, 120, 80, 45, 37.0), listOf(
            last("heart_rate")["bpm"], last("spo2")["value"], last("blood_pressure")["systolic"],
            last("blood_pressure")["diastolic"], last("emotion_stress")["value"], last("temperature")["value"],
        ))
        // The temperature reading is also stored, so the one-hour series holds the single 37.0
        // value.
        assertEquals(listOf(37.0), (call("getTemperatureSeries", mapOf("hoursBack" to 1)) as List<*>).map { (it as Map<*, *>)["value"] })

        listOf("HeartRate", "SpO2", "BloodPressure", "EmotionStress", "Temperature").forEach { assertEquals(true, call("stopRealtime$it")) }
        // The stop commands end in 02, and temperature's stop command is 1803.
        assertEquals(listOf("1102", "1202", "1602", "1902", "1803").map { "DC0001${it}LT" }, writes().takeLast(5))
        // Stopping: no longer listed, a second stop is refused, late readings are dropped.
        assertEquals(emptySet<Any>(), active())
        assertEquals(false, call("stopRealtimeSpO2"))
        ringSays(frame("1103", "090"))
        // The 1103 reading of "090" arrives after the stop, so the last reported bpm stays 76.
        assertEquals(76, last("heart_rate")["bpm"])

        // Empty-payload frames with the stop command are the ring confirming the stop, which turns
        // each user stop into "stopped".
        ringSays(frame("1102"), frame("1202"), frame("1602"), frame("1902"))
        listOf("heart_rate", "spo2", "blood_pressure", "emotion_stress").forEach { assertEquals("stopped" to "user_stop", state(it)) }
        assertEquals("user_stop", last("heart_rate_session_end")["reason"])
        assertEquals("started" to null, state("temperature"))
        // Temperature gets no confirmation frame, so it only becomes "stopped" when the 3 s wait
        // expires.
        idle(3_000L)
        assertEquals("stopped" to "stop_unconfirmed", state("temperature"))
    }

    @Test
    fun aRefusedStartRunsNothingAndALostLinkEndsAllButHeartRateWhichRestartsOnTheNextLink() {
        // The digit in the start ack decides the outcome: "1" starts the measurement, "0" is
        // reported as not_worn and "2" as charging, and a refused start is never listed as active.
        for ((digit, refusal) in listOf("0" to "not_worn", "2" to "charging")) {
            assertEquals(true, call("startRealtimeSpO2"))
            ringSays(frame("1201", digit))
            assertEquals(refusal to null, state("spo2"))
        }
        assertEquals(true, call("startRealtimeTemperature"))
        ringSays(frame("1802", "2"))
        assertEquals("charging" to null, state("temperature"))
        assertEquals(emptySet<Any>(), active())

        call("startRealtimeHeartRate")
        call("startRealtimeSpO2")
        ringSays(frame("1101", "1"), frame("1201", "1"))
        // An automatic sync asked for while measuring waits for the measurements' end.
        assertEquals(true, call("requestBackgroundHistorySync"))
        assertFalse(writes().contains("DC00010502LT"))

        ring.disconnect()
        idle()
        assertEquals("stopped" to "stopped_by_device", state("spo2"))
        assertEquals("reconnecting" to "transport_lost", state("heart_rate"))
        assertEquals(emptySet<Any>(), active())

        val before = writes().size
        connect()
        // On the new link the plugin writes 0506 (the battery query seen in the battery test),
        // then 0504, then resends the heart-rate start 1101.
        assertEquals(listOf("DC00010506LT", "DC00010504LT", "DC00011101LT"), writes().drop(before))
        ringSays(frame("1101", "1"))
        assertEquals(setOf("heart_rate"), active())
        call("stopRealtimeHeartRate")
        ringSays(frame("1102"))
        // Once the last measurement has ended, the history-sync write 0502 that was held back goes
        // out.
        assertEquals("DC00010502LT", writes().last())
    }

    @Test
    fun aStartTheRingAnswersBusyIsSentAgainAfterEachRetryDelayAndEndsWhenTheRetriesAreSpent() {
        // Counts how many times a start command was written, including resends.
        fun starts(code: String) = writes().count { it == "DC0001${code}LT" }
        assertEquals(true, call("startRealtimeSpO2"))
        ringSays(frame("1201", "4"))
        // The busy digit "4" schedules a resend, and the delay is published in the event.
        assertEquals(700L, last("measurement_state")["retryInMs"])
        // At 699 ms nothing has been resent yet; the extra millisecond at 700 ms sends the second
        // 1201.
        idle(699L)
        assertEquals(1, starts("1201"))
        idle(1L)
        assertEquals(2, starts("1201"))
        ringSays(frame("1201", "1"))
        assertEquals(setOf("spo2"), active())

        assertEquals(true, call("startRealtimeHeartRate"))
        // Each busy answer lengthens the wait, at 700, 1 200 and then 1 700 ms, giving one
        // original send plus three resends.
        for (delayMs in listOf(700L, 1_200L, 1_700L)) {
            ringSays(frame("1101", "4"))
            idle(delayMs)
        }
        // A fourth busy answer is not retried; the event carries no delay and only this
        // measurement is dropped, so SpO2 keeps running.
        ringSays(frame("1101", "4"))
        assertEquals(4, starts("1101"))
        assertEquals(null, last("measurement_state")["retryInMs"])
        assertEquals("transient_busy" to null, state("heart_rate"))
        assertEquals(setOf("spo2"), active())
    }

    @Test
    fun aWriteTheStackRejectsIsTriedAgainAndAThirdRejectionInARowClosesTheLink() {
        // The shadow decides what `writeCharacteristic` returns, which lets the test make the
        // stack refuse writes.
        val gatt = shadowOf(ring.gatt!!)
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        // The start call still returns true even though the stack refused its first write.
        assertEquals(true, call("startRealtimeHeartRate"))
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        // Once writes succeed again, the refused 1101 is sent again within 180 ms.
        idle(180L)
        assertEquals("DC00011101LT", writes().last())

        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        assertEquals(true, call("startRealtimeSpO2"))
        assertEquals("connected", last("connection")["state"])
        // With every attempt refused, the link is closed within 360 ms of the start call.
        idle(360L)
        assertEquals("disconnected", last("connection")["state"])
    }

    /** MainActivity in front: its engine answers "sxr_ble", and frames outside any task are read. */
    private fun foreground(): ActivityController<MainActivity> {
        // Points `engine` at MainActivity's engine, so later calls go through the foreground
        // router.
        return consentedMainActivity().also { engine = it.get().flutterEngine!! }
    }

    /** Leaving the app clears the process-wide foreground flags after their grace delay. */
    private fun leave(activity: ActivityController<MainActivity>) {
        // The 1 s idle afterwards lets the grace delay expire, so the foreground flags do not
        // carry over into other tests.
        activity.pause().stop().destroy()
        idle(1_000L)
    }

    @Test
    fun aZeroBatteryIsBelievedOnlyWhenTheRingRepeatsItToAFreshQuery() {
        val activity = foreground()
        // Battery is command 0506, and its payload is the percent, so "57" becomes 57.
        ringSays(frame("0506", "57"))
        assertEquals(57, last("device_state")["batteryPercent"])
        val queries = writes().count { it == "DC00010506LT" }
        // A first 0 is not published; instead one more 0506 query is written to the ring.
        ringSays(frame("0506", "0"))
        assertEquals(queries + 1, writes().count { it == "DC00010506LT" })
        assertEquals(57, last("device_state")["batteryPercent"])
        // A second 0 straight after that query is accepted.
        ringSays(frame("0506", "0"))
        assertEquals(0, last("device_state")["batteryPercent"])
        leave(activity)
    }

    @Test
    fun theForegroundRouterCalibratesBloodPressureAndPowersTheRingOffForGood() {
        val activity = foreground()
        var answer = "1"
        // Every write containing 1607 is answered at once with a 1607 frame; `answer` is read at
        // write time, so changing it changes the next reply.
        ring.onWrite = { w -> if (String(w.bytes).contains("1607")) ring.notify(frame("1607", answer).toByteArray(), bleUuid("dc02")) }
        assertEquals(true, call("calibrateBloodPressure", mapOf("systolic" to 128, "diastolic" to 82)))
        // The calibration payload "082128" is the diastolic then the systolic value, three digits
        // each.
        assertEquals("DC06011607082128LT", writes().last())
        answer = "4"
        // A reply of "4" makes the calibration call return false.
        assertEquals(false, call("calibrateBloodPressure", mapOf("systolic" to 128, "diastolic" to 82)))

        // Powering off writes 0602 to the ring.
        assertEquals(true, call("powerOffDevice", mapOf("deviceId" to ringId)))
        assertEquals("DC00010602LT", writes().last())
        ring.disconnect()
        // The 60 s idle covers any reconnect attempt the plugin might schedule.
        idle(60_000L)
        // In the foreground a lost link is reconnected; a ring that was powered off is not.
        assertEquals("disconnected", last("connection")["state"])
        leave(activity)
    }
}
