/*
 * Exercises the ring's health-data paths under Robolectric by pushing raw frames from the fake
 * ring on dc02 and reading back what the app writes, emits and stores. setUp pairs the ring, opens
 * the background link on the headless engine and collects emitted events into events. History
 * batches must be stored before their ack is written and are announced as inbox receipts; those
 * receipts stay pending until they are completed and can be replayed to a consumer that starts
 * late. Auto-detect readings are stored without an ack. Step-count frames fill the hourly and
 * daily totals and, once a steps-evidence scope is bound, the evidence list of the ring that sent
 * them. Two tests switch engine to a consented MainActivity to reach the foreground router.
 */
package com.lormevia.app.lormevia_app

import android.os.Looper
import com.lormevia.app.lormevia_app.start.FakeRingDevice
import io.flutter.embedding.engine.FlutterEngine
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Part 2 of the F01 ring through the headless engines' "sxr_ble" router against the fake ring. */
@RunWith(RobolectricTestRunner::class)
class SxrHistorySyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ringId = "72:6E:00:AA:BB:DD"
    private val events = mutableListOf<Map<*, *>>()
    private lateinit var engine: FlutterEngine
    private lateinit var ring: FakeRingDevice

    @Before
    fun setUp() {
        // The ring and the engine come as a pair; events is filled by the engine's event sink for
        // the whole test.
        val (fakeRing, headless) = pairedRingBackgroundEngine(ringId, events)
        ring = fakeRing
        engine = headless
        val connected = call("ensureBackgroundSyncConnection", mapOf("reason" to "auto_sync", "waitTimeoutMs" to 5_000)) as Map<*, *>
        assertEquals(true, connected["connected"])
    }

    /**
     * Moves Robolectric's main-looper clock forward, so delays such as the quiet timeout run
     * without real waiting.
     */
    private fun idle(ms: Long = 0L) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun call(method: String, args: Map<String, Any?> = emptyMap()): Any? = engine.sxrCall(method, args)

    private fun writes() = ring.writes.map { String(it.bytes) }

    /** A 14-digit heart-rate batch record: 3-digit index, MMDDHHmm, 3-digit bpm. */
    private fun hrRecord(index: Int, at: LocalDateTime, bpm: Int) =
        String.format(Locale.US, "%03d%02d%02d%02d%02d%03d", index, at.monthValue, at.dayOfMonth, at.hour, at.minute, bpm)

    /**
     * The length field is the payload length as three hex digits, so two 14-digit records give 28
     * = "01C".
     */
    private fun batch(command: String, payload: String) =
        "DC" + String.format(Locale.US, "%03X", payload.length) + "02" + command + payload + "LT"

    /**
     * Records carry minutes but no seconds, so the expected timestamps are truncated to the minute
     * in the same zone the app uses.
     */
    private fun epochSec(at: LocalDateTime) = at.withSecond(0).withNano(0).atZone(ZoneId.systemDefault()).toEpochSecond()

    @Test
    fun historySyncStoresAcksAndDeliversABatchThenFinishesWhenTheRingFallsQuiet() {
        assertEquals(true, call("triggerHistorySync"))
        // Starting a history sync writes the same 0502 frame that the current-hour steps request
        // writes.
        assertEquals("DC00010502LT", writes().last())
        assertEquals("started", events.last { it["type"] == "history_sync" }["state"])

        val twoHoursAgo = LocalDateTime.now().minusHours(2)
        val oneHourAgo = LocalDateTime.now().minusHours(1)
        // The frame goes out on dc02, the same characteristic the ring uses for every notification
        // in these tests.
        ring.notify(batch("1115", hrRecord(1, twoHoursAgo, 72) + hrRecord(2, oneHourAgo, 80)).toByteArray(), bleUuid("dc02"))
        idle()

        // Persisted before acknowledged: the inbox holds the frame when the ack goes out.
        assertEquals("DC00011115LT", writes().last())
        val ready = events.last { it["type"] == "history_metric_ready" }
        assertEquals("heart_rate", ready["metric"])
        val series = call("getHeartRateSeries", mapOf("hoursBack" to 24)) as List<*>
        // The order of the stored series follows the records' times, oldest first, as given in the
        // batch.
        assertEquals(listOf(epochSec(twoHoursAgo) to 72, epochSec(oneHourAgo) to 80), series.map { (it as Map<*, *>)["ts"] to it["value"] })
        // The series outlive the process: a new controller answers them from what was stored.
        assertEquals(series, SxrBleController(app).getHeartRateSeries(24))
        val snapshot = call("getHistorySyncSnapshot") as Map<*, *>
        assertEquals(true, snapshot["syncing"])
        // One batch yields one receipt, and it stays pending until Dart completes it.
        assertEquals(listOf(ready["receiptId"]), (snapshot["pendingReceipts"] as List<*>).map { (it as Map<*, *>)["receiptId"] })

        // Fifteen seconds with no frame ends the sync and emits history_sync_done.
        idle(15_000L)
        assertTrue(events.any { it["type"] == "history_sync_done" })
        assertEquals(false, (call("getHistorySyncSnapshot") as Map<*, *>)["syncing"])

        // A consumer that starts late gets the receipt again.
        assertEquals(true, (call("resumePendingF01HealthRecovery", mapOf("reason" to "health_consumer_ready")) as Map<*, *>)["resumed"])
        val replayed = events.last { it["type"] == "history_metric_ready" }
        assertEquals(listOf(ready["receiptId"], true), listOf(replayed["receiptId"], replayed["replayed"]))

        // Completing the receipt removes it from the pending list, so it is not replayed again.
        assertEquals(true, call("completeHistoryInboxReceipt", mapOf("receiptId" to ready["receiptId"])))
        assertEquals(emptyList<Any>(), (call("getHistorySyncSnapshot") as Map<*, *>)["pendingReceipts"])
    }

    @Test
    fun batchRecordsReadAThreeDigitIndexAndABadRecordIsNeitherStoredNorAcked() {
        assertEquals(true, call("triggerHistorySync"))
        // "012 01011005 072": read with a 4-digit index it would be 11 Oct 00:50.
        ring.notify(batch("1115", "01201011005072").toByteArray(), bleUuid("dc02"))
        idle()
        // A window of 366 days is needed because the record lands on 1 January, which can be
        // months back.
        val stored = (call("getHeartRateSeries", mapOf("hoursBack" to 24 * 366)) as List<*>).single() as Map<*, *>
        // The record has no year field, so the expected time uses the current year with 01-01
        // 10:05 taken from MMDDHHmm.
        assertEquals(epochSec(LocalDateTime.now().withMonth(1).withDayOfMonth(1).withHour(10).withMinute(5)), stored["ts"])
        assertEquals(72, stored["value"])

        val acks = writes().size
        // Month 13 fails the record check; the ring keeps the batch for its next send.
        ring.notify(batch("1115", "01313011005072").toByteArray(), bleUuid("dc02"))
        idle()
        // No write means no ack, so the ring still holds the batch.
        assertEquals(acks, writes().size)
        assertEquals(1, (call("getHeartRateSeries", mapOf("hoursBack" to 24 * 366)) as List<*>).size)
        // The one pending receipt is the first batch's, which was never completed; the bad batch
        // adds none.
        assertEquals(1, (call("getHistorySyncSnapshot") as Map<*, *>).let { (it["pendingReceipts"] as List<*>).size })
    }

    @Test
    fun autoDetectReadingsAreStoredInTheirSeriesAndDeliveredWithoutAnAck() {
        val at = LocalDateTime.now().withSecond(0)
        val mmddhhmm = String.format(Locale.US, "%02d%02d%02d%02d", at.monthValue, at.dayOfMonth, at.hour, at.minute)
        val before = writes().size
        // The heart rate comes in the AB envelope (4-digit command, 2-hex length), the others in DC frames.
        ring.notify("AB11040E001${mmddhhmm}075BA".toByteArray(), bleUuid("dc02"))
        for ((command, payload) in listOf("1204" to "002${mmddhhmm}097", "1604" to "0032026121610303000082128", "1904" to "004${mmddhhmm}45")) {
            // These DC frames give the length as two decimal digits, unlike the three hex digits
            // of history batches.
            ring.notify(("DC" + String.format(Locale.US, "%02d", payload.length) + "02" + command + payload + "LT").toByteArray(), bleUuid("dc02"))
        }
        idle()

        // Auto-detect frames get no ack at all.
        assertEquals(before, writes().size)
        fun latest(method: String) = (call(method, mapOf("hoursBack" to 24)) as List<*>).map { it as Map<*, *> }.single()
        assertEquals(epochSec(at) to 75, latest("getHeartRateSeries").let { it["ts"] to it["value"] })
        assertEquals(epochSec(at) to 97, latest("getSpO2Series").let { it["ts"] to it["value"] })
        // Only the pressure values are compared here, because the frame carries a full fixed
        // timestamp of its own rather than mmddhhmm.
        assertEquals(128 to 82, latest("getBloodPressureSeries").let { it["systolic"] to it["diastolic"] })
        assertEquals(epochSec(at) to 45, latest("getEmotionStressSeries").let { it["ts"] to it["value"] })
        assertEquals(listOf("heart_rate", "spo2", "blood_pressure", "emotion_stress"), events.filter { it["type"] == "auto_detect_data" }.map { it["metric"] })
        // The same stress reading is named emotion_stress in auto_detect_data and stress in
        // history_metric_ready.
        assertEquals(listOf("heart_rate", "spo2", "blood_pressure", "stress"), events.filter { it["type"] == "history_metric_ready" }.map { it["metric"] })
    }

    @Test
    fun sleepFragmentsAreHistoryFramesThatNeedAnAck() {
        // Route results are checked directly, without the ring: 1400 and 1401 count as history
        // frames, and 1402 does not.
        assertTrue(F01ProtocolRouter.route("02", "1400").history)
        assertTrue(F01ProtocolRouter.route("02", "1401").history)
        assertFalse(F01ProtocolRouter.route("02", "1402").history)
    }
    @Test
    fun theForegroundRouterFindsTheRingReadsItsSignalAndSendsDeviceControl() {
        // Sets the shadow GATT's RSSI before the activity starts, so the read returns -61.
        shadowOf(ring.gatt!!).setRssi(-61)
        val activity = consentedMainActivity()
        engine = activity.get().flutterEngine!!

        assertEquals(true, call("findRing"))
        assertEquals("DC00010601LT", writes().last())
        // Peeking before any read returns null; after findRingSignalStrength it returns the cached
        // value.
        assertEquals(null, call("peekFindRingSignalStrength"))
        assertEquals(-61, call("findRingSignalStrength"))
        assertEquals(-61, call("peekFindRingSignalStrength"))

        // Another ring's id is refused; the connected one gets the factory reset.
        assertEquals(false, call("restoreFactorySettings", mapOf("deviceId" to "72:6E:00:00:00:01")))
        assertEquals(true, call("restoreFactorySettings", mapOf("deviceId" to ringId)))
        assertEquals("DC00010507LT", writes().last())
        // Leaving the app clears the process-wide foreground flags after their grace delay.
        activity.pause().stop().destroy()
        idle(1_000L)
    }
    @Test
    fun currentHourStepsAreAskedWithTheLowPriority0502AndTheAnswerFillsTheHourAndTheDay() {
        assertEquals(true, call("requestCurrentHourSteps", mapOf("reason" to "home")))
        assertEquals("DC00010502LT", writes().last())
        val hour = LocalDateTime.now().withMinute(0)
        // Nineteen digits, 3 for the index, 10 for YYYYMMDDHH and 6 for the steps, matching the
        // "19" length in the frame.
        val record = { steps: Int -> String.format(Locale.US, "001%04d%02d%02d%02d%06d", hour.year, hour.monthValue, hour.dayOfMonth, hour.hour, steps) }
        ring.notify("DC19021303${record(1200)}LT".toByteArray(), bleUuid("dc02"))
        // A later answer for the same hour replaces the first.
        ring.notify("DC19021303${record(1500)}LT".toByteArray(), bleUuid("dc02"))
        idle()

        // Only one ack follows the two answers, and the 1500 answer replaces 1200 in the hour, the
        // day and the summary.
        assertEquals("DC00011303LT", writes().last())
        assertEquals(1500, events.last { it["type"] == "steps_updated" }["steps"])
        val hours = call("getStepsHourlyHistory", mapOf("hoursBack" to 2)) as List<*>
        assertEquals(listOf(epochSec(hour) to 1500), hours.map { (it as Map<*, *>)["ts"] to it["value"] })
        assertEquals(1500, ((call("getStepsHistory", mapOf("days" to 1)) as List<*>).single() as Map<*, *>)["steps"])
        assertEquals(1500, (call("getTodaySummary") as Map<*, *>)["steps"])
    }
    @Test
    fun stepsEvidenceAnswersEveryFrameOfTheBoundRingOnly() {
        val today = LocalDateTime.now()
        // Each frame holds one hourly record for today, under either 1300 or 1303.
        val frame = { command: String, hour: Int, steps: Int -> String.format(Locale.US, "DC1902%s001%04d%02d%02d%02d%06dLT", command, today.year, today.monthValue, today.dayOfMonth, hour, steps) }
        ring.notify(frame("1300", 0, 2050).toByteArray(), bleUuid("dc02"))
        ring.notify(frame("1303", 1, 3333).toByteArray(), bleUuid("dc02"))
        idle()
        val bound = mapOf("userId" to "u1", "deviceId" to ringId)
        // The frames arrived before the scope was bound with migrate false, yet they are still
        // returned for this user and ring.
        assertEquals(true, call("bindF01StepsEvidenceScope", bound + ("migrate" to false)))
        assertEquals(listOf(2050, 3333), (call("getF01StepsEvidence", bound) as List<*>).map { (it as Map<*, *>)["steps"] })
        // A second ring bound by the same user has no frames of its own.
        val second = mapOf("userId" to "u1", "deviceId" to "72:6E:00:AA:BB:01")
        assertEquals(true, call("bindF01StepsEvidenceScope", second + ("migrate" to false)))
        // Evidence is kept per ring, so the same user's other ring gets an empty list.
        assertEquals(emptyList<Any>(), call("getF01StepsEvidence", second))
    }
}
