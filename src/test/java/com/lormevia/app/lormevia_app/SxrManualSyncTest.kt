package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.Looper
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import io.flutter.embedding.engine.FlutterEngine
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The manual 0505 history sync and the steps calendar of the F01 ring, through "sxr_ble" against the fake ring. */
@RunWith(RobolectricTestRunner::class)
class SxrManualSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ringId = "72:6E:00:AA:BB:EE"
    private val events = mutableListOf<Map<*, *>>()
    private lateinit var engine: FlutterEngine
    private lateinit var ring: FakeRingDevice
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        val (fakeRing, headless) = pairedRingBackgroundEngine(ringId, events)
        ring = fakeRing
        engine = headless
        val connected = call("ensureBackgroundSyncConnection", mapOf("reason" to "auto_sync", "waitTimeoutMs" to 5_000)) as Map<*, *>
        assertEquals(true, connected["connected"])
    }

    @After
    fun tearDown() {
        // Leaving the app clears the process-wide foreground flags after their grace delay.
        activity?.pause()?.stop()?.destroy()
        idle(1_000L)
    }

    /** The user's sync comes from the app on screen: the foreground router behind the consent gate. */
    private fun foreground() {
        activity = consentedMainActivity()
        engine = activity!!.get().flutterEngine!!
    }

    private fun idle(ms: Long = 0L) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun call(method: String, args: Map<String, Any?> = emptyMap()): Any? = engine.sxrCall(method, args)

    private fun writes() = ring.writes.map { String(it.bytes) }

    /** Idles in steps until the app has written [frame], so a 0502 the app sends first may finish. */
    private fun awaitWrite(frame: String) {
        var waited = 0L
        while (frame !in writes() && waited < 30_000L) {
            idle(500L)
            waited += 500L
        }
        assertTrue("no $frame in ${writes()}", frame in writes())
    }

    private fun send(command: String, payload: String = "") {
        ring.notify(("DC" + String.format(Locale.US, "%02d", payload.length) + "02" + command + payload + "LT").toByteArray(), bleUuid("dc02"))
        idle()
    }

    private fun snapshot() = call("getHistorySyncSnapshot") as Map<*, *>

    /** A 14-digit heart-rate record: 3-digit index, MMDDHHmm, 3-digit bpm. */
    private fun hrRecord(index: Int, at: LocalDateTime, bpm: Int) =
        String.format(Locale.US, "%03d%02d%02d%02d%02d%03d", index, at.monthValue, at.dayOfMonth, at.hour, at.minute, bpm)

    private fun epochSec(at: LocalDateTime) = at.withSecond(0).withNano(0).atZone(ZoneId.systemDefault()).toEpochSecond()

    private fun manualDone() = events.lastOrNull { it["type"] == "history_sync_done" && it["mode"] == "manual_0505" }

    @Test
    fun manualSyncStoresEachFlashFragmentBeforeItsAckSettlesMetricsOnTheirCompletionAckAndRedeliversADeferredReceipt() {
        foreground()
        assertEquals(true, call("triggerHistorySync", mapOf("userInitiated" to true)))
        awaitWrite("DC00010505LT")
        assertEquals("manual_0505", events.last { it["type"] == "history_sync" }["mode"])

        val at = LocalDateTime.now().minusHours(1)
        send("1105", hrRecord(1, at, 72))
        // Persisted before acknowledged: the receipt is out when the ack is written.
        assertEquals("DC00011105LT", writes().last())
        val ready = events.last { it["type"] == "history_metric_ready" }
        assertEquals("heart_rate", ready["metric"])
        assertEquals(listOf(epochSec(at) to 72), (call("getHeartRateSeries", mapOf("hoursBack" to 24)) as List<*>).map { (it as Map<*, *>)["ts"] to it["value"] })
        // Blood pressure: index, YYYYMMDDHHmm, '3', three skipped digits, diastolic, systolic.
        send("1605", String.format(Locale.US, "002%04d%02d%02d%02d%02d3000080121", at.year, at.monthValue, at.dayOfMonth, at.hour, at.minute))
        assertEquals("DC00011605LT", writes().last())
        val bp = (call("getBloodPressureSeries", mapOf("hoursBack" to 24)) as List<*>).single() as Map<*, *>
        assertEquals(listOf(121, 80), listOf(bp["systolic"], bp["diastolic"]))
        // An empty fragment means no data: nothing to acknowledge.
        val acks = writes().size
        send("1205", "0")
        assertEquals(acks, writes().size)

        for (completion in listOf("1106", "1206", "1606", "1801", "1906", "1401")) send(completion)
        assertTrue(writes().containsAll(listOf("DC00011106LT", "DC00011206LT", "DC00011606LT", "DC00011801LT", "DC00011906LT")))
        val streaming = snapshot()
        assertEquals(listOf("manual_0505", true, listOf("steps")), listOf(streaming["mode"], streaming["active"], streaming["awaiting"]))

        // Steps are optional: once the ring falls quiet the transport is complete.
        idle(15_000L)
        assertEquals(listOf(false, "transport_complete"), manualDone()!!.let { listOf(it["degraded"], it["reason"]) })
        val finished = snapshot()
        assertEquals(listOf("idle", false, 100, true), listOf(finished["mode"], finished["syncing"], finished["progress"], finished["settling"]))

        // Dart cannot take the receipt yet: it comes again after 2 s, not before.
        assertEquals(true, call("deferHistoryInboxReceipt", mapOf("receiptId" to ready["receiptId"])))
        idle(1_500L)
        assertFalse(events.any { it["replayed"] == true })
        idle(600L)
        assertEquals(ready["receiptId"], events.last { it["type"] == "history_metric_ready" && it["replayed"] == true }["receiptId"])
        assertEquals(true, call("completeHistoryInboxReceipt", mapOf("receiptId" to ready["receiptId"])))
        assertFalse((snapshot()["pendingReceipts"] as List<*>).any { (it as Map<*, *>)["receiptId"] == ready["receiptId"] })
    }

    @Test
    fun theManualStartWaitsForThe0502JoinsRepeatsEndsDegradedWhenMetricsAreMissingAndIsDroppedOrRefusedWithoutALink() {
        foreground()
        assertEquals(true, call("triggerDeveloperFullSync"))
        assertEquals("DC00010502LT", writes().last())
        assertEquals("waiting_0502", snapshot()["manualRequest"])
        // A second request joins the one held.
        assertEquals(true, call("triggerHistorySync", mapOf("userInitiated" to true)))

        val batch = hrRecord(1, LocalDateTime.now().minusHours(2), 70)
        ring.notify(("DC" + String.format(Locale.US, "%03X", batch.length) + "021115" + batch + "LT").toByteArray(), bleUuid("dc02"))
        idle(5_000L)
        assertFalse("DC00010505LT" in writes())
        // The 0502 ends when the ring falls quiet; the channel is idle, so the 0505 goes out once.
        idle(12_000L)
        assertEquals(1, writes().count { it == "DC00010505LT" })
        // A request while the stream runs joins it.
        assertEquals(true, call("triggerHistorySync", mapOf("userInitiated" to true)))
        idle(1_000L)
        assertEquals(1, writes().count { it == "DC00010505LT" })

        // Only heart rate completes before the ring falls quiet.
        send("1106")
        idle(15_000L)
        val done = manualDone()!!
        assertEquals(listOf(true, "0505_incomplete_stream"), listOf(done["degraded"], done["reason"]))
        assertEquals(setOf("spo2", "steps", "sleep", "blood_pressure", "temperature", "stress"), (done["incomplete"] as List<*>).toSet())

        // A request still waiting when the link drops is given up, not sent on a later link.
        assertEquals(true, call("triggerDeveloperFullSync"))
        ring.disconnect()
        idle(1_000L)
        assertEquals("0505_link_lost", manualDone()!!["reason"])
        assertEquals(null, snapshot()["manualRequest"])
        assertEquals(false, call("triggerHistorySync", mapOf("userInitiated" to true)))
        assertEquals(1, writes().count { it == "DC00010505LT" })
    }

    @Test
    fun theStepsCalendarRollsOverOncePerLocalDayAndAsksTheRingForThisHour() {
        assertEquals(true, call("ensureStepsCalendarRollover"))
        assertEquals("DC00010502LT", writes().last())
        val rolled = events.last { it["type"] == "steps_updated" }
        assertEquals(listOf(LocalDate.now().toString(), true, 0), listOf(rolled["date"], rolled["rollover"], rolled["steps"]))
        val written = writes().size
        assertEquals(false, call("ensureStepsCalendarRollover"))
        assertEquals(written, writes().size)

        app.getSharedPreferences("lormevia_ble", Context.MODE_PRIVATE).edit()
            .putString("f01_steps_calendar_day", LocalDate.now().minusDays(1).toString()).commit()
        assertEquals(true, call("ensureStepsCalendarRollover"))
    }
}
