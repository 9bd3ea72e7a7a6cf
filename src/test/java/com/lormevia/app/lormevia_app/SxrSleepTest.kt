/*
 * Checks the plugin's sleep handling over "sxr_ble": the ordinary history pull, the recovery pull
 * that queries (0403) and regenerates (0405), and a raw frame capture. `setUp` moves the default
 * time zone so that local time is noon, connects a headless engine and restores the zone in
 * `tearDown`. Recovery tests switch to a foreground MainActivity, empty the sleep flash with one
 * history cycle and then step through the `sleep_regenerate_check` events. Each Dart-side decision
 * goes back with `contextOf` that check, and a mismatched context is ignored. Results are read
 * back through `getLastNightSleep`, `getSleepHistory` and the recovery part of
 * `getSleepDebugSnapshot`.
 */
package com.lormevia.app.lormevia_app

import android.os.Looper
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale
import java.util.TimeZone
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

/**
 * F01 sleep: recovery (0403/0405) and the sleep frames through "sxr_ble" against the fake ring.
 * Sleep records are the layout chosen for the controller: 3-digit index, local start
 * YYYYMMDDHHmm, stage digit, 3-digit minutes.
 */
@RunWith(RobolectricTestRunner::class)
class SxrSleepTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ringId = "72:6E:00:AA:BB:EE"
    private val events = mutableListOf<Map<*, *>>()
    /**
     * Holds the zone that was in force before `setUp` changed it, so `tearDown` can put it back.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var engine: FlutterEngine
    private lateinit var ring: FakeRingDevice
    /**
     * Stays null unless `foreground()` ran, so `tearDown` only closes an activity that was opened.
     */
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        // Local noon, so the 06:00 gate of the sleep commands is open whenever the test runs.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
        val (fakeRing, headless) = pairedRingBackgroundEngine(ringId, events)
        ring = fakeRing
        engine = headless
        assertEquals(true, (call("ensureBackgroundSyncConnection", mapOf("reason" to "auto_sync", "waitTimeoutMs" to 5_000)) as Map<*, *>)["connected"])
    }

    @After
    fun tearDown() {
        // Leaving the app clears the process-wide foreground flags after their grace delay.
        activity?.pause()?.stop()?.destroy()
        idle(1_000L)
        TimeZone.setDefault(zone)
    }

    /** The sleep commands go only from the interactive app: the foreground router of a resumed MainActivity. */
    private fun foreground() {
        activity = consentedMainActivity()
        engine = activity!!.get().flutterEngine!!
    }

    private fun idle(ms: Long = 0L) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /**
     * The answer comes through the callback; an error is passed on as its code string.
     */
    private fun callAsync(method: String, args: Map<String, Any?>, answer: (Any?) -> Unit) =
        engine.dartExecutor.dartMessenger.call("sxr_ble", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) = answer(result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer(errorCode)
            override fun notImplemented() = answer("notImplemented")
        })

    private fun call(method: String, args: Map<String, Any?> = emptyMap()): Any? = engine.sxrCall(method, args)

    private fun writes() = ring.writes.map { String(it.bytes) }

    private fun send(frame: String) {
        ring.notify(frame.toByteArray(), bleUuid("dc02"))
        idle()
    }

    /**
     * One record is 19 characters; record(1, 23:00 on day D, 1, 120) gives "001" + "YYYYMMDD2300"
     * + "1" + "120".
     */
    private fun record(index: Int, start: LocalDateTime, stage: Int, minutes: Int) = String.format(
        Locale.US, "%03d%04d%02d%02d%02d%02d%d%03d",
        index, start.year, start.monthValue, start.dayOfMonth, start.hour, start.minute, stage, minutes,
    )

    /**
     * For two records the payload is 38 characters long, so the frame starts "DC3802" + "1402".
     */
    private fun sleepFrame(command: String, payload: String) = String.format(Locale.US, "DC%02d02%s%sLT", payload.length, command, payload)

    private fun epochSec(at: LocalDateTime) = at.atZone(ZoneId.systemDefault()).toEpochSecond()

    /**
     * This is 23:00 on the previous local day, a bedtime whose night is keyed to today.
     */
    private val lastEvening get() = LocalDate.now().atStartOfDay().minusHours(1)
    /**
     * This is the epoch second of today's local midnight, the `nightOf` key of a night that ends
     * this morning.
     */
    private val todayNight get() = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()

    private fun debug(key: String) = ((call("getSleepDebugSnapshot") as Map<*, *>)["recovery"] as Map<*, *>)[key]

    /** A 0502 cycle whose sleep flash is empty; the ring then falls quiet and the cycle completes. */
    private fun syncWithEmptySleepFlash() {
        assertEquals(true, call("triggerHistorySync"))
        // Empty-payload 1400 and 1401 frames stand for a sleep flash with no records.
        send("DC00021400LT")
        send("DC00021401LT")
        assertEquals("DC00011401LT", writes().last())
        // 15 s of silence from the ring lets the cycle end and report `history_sync_done`.
        idle(15_000L)
        assertTrue(events.any { it["type"] == "history_sync_done" })
    }

    /**
     * These three fields tie a later call to the check it answers; changing any one of them makes
     * the plugin treat the call as stale.
     */
    private fun contextOf(check: Map<*, *>) = mapOf(
        "connectionSession" to check["connectionSession"],
        "historyGeneration" to check["historyGeneration"],
        "todayNight" to check["todayNight"],
    )

    @Test
    fun theRecoveryPullQueriesThenRegeneratesAndStoresTheNightTheRingAnswers() {
        foreground()
        syncWithEmptySleepFlash()

        assertEquals(true, call("triggerSleepRecoveryPull"))
        val check0403 = events.last { it["type"] == "sleep_regenerate_check" }
        assertEquals(listOf("0403", todayNight), listOf(check0403["next"], check0403["todayNight"]))
        assertEquals(true, call("sendSleep0403ForEmptyFlash", mapOf("reason" to "local_empty") + contextOf(check0403)))
        idle()
        assertEquals("DC00010403LT", writes().last())

        // No data on the ring: the query moves on to regeneration, after Dart looked again.
        send("DC00021402LT")
        val check0405 = events.last { it["type"] == "sleep_regenerate_check" }
        assertEquals("0405", check0405["next"])
        assertEquals(true, call("sendSleep0405", mapOf("reason" to "local_empty") + contextOf(check0405)))
        idle()
        assertEquals("DC00010405LT", writes().last())

        val writesBefore = writes().size
        // The first record is light sleep from 23:00 for 120 min, and the second is stage 2 for 90
        // min.
        send(sleepFrame("1402", record(1, lastEvening, 1, 120) + record(2, lastEvening.plusHours(2), 2, 90)))
        // 1402 is persisted and delivered but not acknowledged.
        assertEquals(writesBefore, writes().size)
        assertEquals("sleep", events.last { it["type"] == "history_metric_ready" }["metric"])
        assertEquals("persisted_today_sleep", debug("terminalReason"))

        val night = call("getLastNightSleep") as Map<*, *>
        assertEquals(todayNight, night["nightOf"])
        // Stage 1 is reported as light and stage 2 as deep, and each end is the start plus its
        // minutes: 23:00 to 01:00, then 01:00 to 01:30, which is 210 min after 23:00.
        assertEquals(
            listOf(Triple("light", epochSec(lastEvening), epochSec(lastEvening.plusHours(2))), Triple("deep", epochSec(lastEvening.plusHours(2)), epochSec(lastEvening.plusMinutes(210)))),
            (night["segments"] as List<*>).map { (it as Map<*, *>).let { s -> Triple(s["stage"], s["start"], s["end"]) } },
        )
        assertEquals(listOf(night), call("getSleepHistory", mapOf("days" to 1, "deviceId" to ringId)))
        // The nights outlive the process: a new controller answers them from what was stored.
        assertEquals(night, SxrBleController(app).getLastNightSleep())
    }

    @Test
    fun historySleepIsAckedOnceStoredAndTheRingIsClearedOnlyAfterDartPersistedIt() {
        assertEquals(true, call("triggerHistorySync"))
        val twoNightsAgo = lastEvening.minusDays(1)
        // Each record here is two nights old, and 1400 carries history records.
        send(sleepFrame("1400", record(1, twoNightsAgo, 1, 60) + record(2, twoNightsAgo.plusHours(1), 3, 30)))
        assertEquals("DC00011400LT", writes().last())
        val receipt = events.last { it["type"] == "history_metric_ready" }["receiptId"]
        send("DC00021401LT")
        // The closing 1401 is not acknowledged, so the last write is still the 1400 ack.
        assertEquals("DC00011400LT", writes().last())

        // Clearing is refused until Dart has completed the receipt of the stored records.
        assertEquals(false, call("requestSleepDeviceClearAfterPersisted"))
        assertEquals(true, call("completeHistoryInboxReceipt", mapOf("receiptId" to receipt)))
        assertEquals(true, call("requestSleepDeviceClearAfterPersisted"))
        idle()
        // The clear is the 1401 acknowledgement; it is sent once, and a repeated request is
        // refused.
        assertEquals("DC00011401LT", writes().last())
        assertEquals(false, call("requestSleepDeviceClearAfterPersisted"))

        val nights = call("getSleepHistory", mapOf("daysBack" to 3)) as List<*>
        // The night of 23:00 two evenings ago is keyed one day before `todayNight`, and its total
        // is 60 + 30 = 90 minutes.
        assertEquals(listOf(todayNight - 86_400L to 90), nights.map { (it as Map<*, *>)["nightOf"] to it["totalMinutes"] })
    }

    @Test
    fun anUnansweredRegenerationIsRetriedOnceAndAnEmpty1402FinishesItWithNoData() {
        foreground()
        syncWithEmptySleepFlash()
        // The router's calls without a context, as the background engine makes them.
        assertEquals(true, call("sendSleep0403ForEmptyFlash", mapOf("reason" to "empty_flash")))
        idle()
        send("DC00021402LT")
        assertEquals(true, call("sendSleep0405", mapOf("reason" to "regenerate")))
        idle()
        assertEquals(1, writes().count { it == "DC00010405LT" })

        // After 32 s with no answer the 0405 is sent a second time, and the retry counter shows 1.
        idle(32_000L)
        assertEquals(2, writes().count { it == "DC00010405LT" })
        assertEquals(1, debug("regenerate0405Retries"))

        send("DC00021402LT")
        assertEquals("device_empty_1402", debug("terminalReason"))
        // Once an empty 1402 has ended the regeneration, two more minutes pass without any further
        // 0405.
        idle(120_000L)
        assertEquals(2, writes().count { it == "DC00010405LT" })
    }

    @Test
    fun staleDecisionsAreDroppedAndAClearEndsThePendingRecovery() {
        foreground()
        syncWithEmptySleepFlash()
        assertEquals(true, call("triggerSleepRecoveryPull"))
        val context = contextOf(events.last { it["type"] == "sleep_regenerate_check" })

        // A generation one higher than the check's makes this context stale.
        val stale = context + ("historyGeneration" to (context["historyGeneration"] as Long) + 1)
        // The call still returns true, but the pending query is kept.
        assertEquals(true, call("clearSleepRegeneratePending", mapOf("reason" to "local_sleep_found") + stale))
        assertEquals(true, debug("need0403"))

        assertEquals(true, call("recordF01HealthRecoveryDecision", mapOf("message" to "local_sleep_found") + context))
        val evidence = (call("getSleepDebugSnapshot") as Map<*, *>)["evidence"] as List<*>
        assertEquals("f01_recovery_decision stale=false local_sleep_found", evidence.last())

        // With the matching context the clear ends the recovery, so a later 0403 request is
        // refused and nothing is written.
        assertEquals(true, call("clearSleepRegeneratePending", mapOf("reason" to "local_sleep_found") + context))
        assertEquals(listOf(false, "local_sleep_found"), listOf(debug("need0403"), debug("terminalReason")))
        assertEquals(false, call("sendSleep0403ForEmptyFlash", mapOf("reason" to "empty_flash") + context))
        idle()
        assertFalse(writes().contains("DC00010403LT"))
    }

    @Test
    fun theRawCaptureReturnsTheSleepFramesThatArriveAndThe1405TailIsAcked() {
        foreground()
        var capture: Map<*, *>? = null
        // The answer comes only after the capture window closes; until then the frames that arrive
        // are collected.
        callAsync("captureSleepRawForDiagnostics", mapOf("timeoutMs" to 1_500)) { capture = it as Map<*, *> }
        Thread.sleep(200L)
        val frame = sleepFrame("1407", record(1, lastEvening, 2, 45))
        send(frame)
        send("DC00021405LT")
        assertEquals("DC00011405LT", writes().last())
        // The capture answers off the main looper's clock, so the test keeps idling the looper in
        // real time until the callback fires or 10 s pass.
        val deadline = System.currentTimeMillis() + 10_000L
        while (capture == null && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10L)
        }
        // Captured frames are prefixed with the name of the characteristic they came from.
        assertEquals(listOf("dc02 $frame", "dc02 DC00021405LT"), capture!!["frames"])
        // The captured 1407 record is also stored, giving a last night of 45 minutes.
        assertEquals(45, (call("getLastNightSleep") as Map<*, *>)["totalMinutes"])
    }
}
