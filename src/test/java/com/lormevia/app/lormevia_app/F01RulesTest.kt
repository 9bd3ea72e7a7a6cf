/*
 * Unit tests of the F01 sync rules, which run without an Android runtime: the recovery plan after
 * a disconnect from ready, which history frames go into the journal, parsing and merging of hourly
 * step frames, the bounded write queue's priority and coalescing, the auto-detect write plan, and
 * the sleep recovery gates and timeout action. Each case feeds literal inputs and compares against
 * literal results.
 */
package com.lormevia.app.lormevia_app

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class F01RulesTest {
    @Test
    fun readyDisconnectRecoveryRaisesTheStreakOnShortSessionsAndBacksOffOnlyStableOscillation() {
        // A short ready session with an error status raises the streak, which resets oscillation.
        val shortLived = planReadyDisconnectRecovery(
            wasReady = true, status = 8, readyDurationMs = 5_000L, currentFailureStreak = 3,
            oscillationTransitions = 5, oscillationThreshold = 4, appInForeground = false,
        )
        // Status 8 after only 5 s of ready raises the streak from 3 to 4. With 5 transitions
        // against a threshold of 4, oscillation recovery is due but is not a backoff.
        assertEquals(4, shortLived.readyRecovery!!.failureStreak)
        assertTrue(shortLived.readyRecovery!!.shouldResetOscillation)
        assertTrue(shortLived.oscillationRecoveryDue)
        assertFalse(shortLived.shouldBackoffOscillation)
        assertFalse(shortLived.shouldDeferBackground)

        // A clean disconnect after the stable window clears the streak and the ledger; the same
        // oscillation then backs off: deferred in the background, notified in the foreground.
        val stableBackground = planReadyDisconnectRecovery(
            wasReady = true, status = 0, readyDurationMs = 40_000L, currentFailureStreak = 3,
            oscillationTransitions = 5, oscillationThreshold = 4, appInForeground = false,
        )
        // Status 0 after 40 s of ready drops the streak from 3 to 0 and clears the oscillation
        // ledger.
        assertEquals(0, stableBackground.readyRecovery!!.failureStreak)
        assertTrue(stableBackground.readyRecovery!!.shouldClearOscillationLedger)
        assertTrue(stableBackground.shouldDeferBackground)
        assertFalse(stableBackground.shouldNotifyForeground)
        val stableForeground = planReadyDisconnectRecovery(
            wasReady = true, status = 0, readyDurationMs = 40_000L, currentFailureStreak = 3,
            oscillationTransitions = 5, oscillationThreshold = 4, appInForeground = true,
        )
        assertTrue(stableForeground.shouldNotifyForeground)

        // The streak is capped at 12; a link that never got ready carries no recovery state.
        assertEquals(12, resolveReadyDisconnectRecoveryState(8, 0L, 12).failureStreak)
        // The arguments, in order, are: not ready, status 8, 0 ms, streak 0, 4 transitions,
        // threshold 4, foreground. Reaching the threshold backs off, but no foreground notice is
        // sent.
        val notReady = planReadyDisconnectRecovery(false, 8, 0L, 0, 4, 4, true)
        assertNull(notReady.readyRecovery)
        assertTrue(notReady.shouldBackoffOscillation)
        assertFalse(notReady.shouldNotifyForeground)
    }

    @Test
    fun historyJournalKeepsOnlyFramesThatCarryData() {
        // Command 1104 is journaled even with an empty payload, and the command is trimmed, so "
        // 1105 " counts.
        assertTrue(F01HistoryInboxPolicy.shouldJournal("1104", ""))
        assertTrue(F01HistoryInboxPolicy.shouldJournal(" 1105 ", "0A1B"))
        // A payload of " 0 ", an empty 1402 payload and a blank 1303 payload are all skipped; 1402
        // is kept once it has a payload. The unknown command 9999 is skipped even with data.
        assertFalse(F01HistoryInboxPolicy.shouldJournal("1105", " 0 "))
        assertFalse(F01HistoryInboxPolicy.shouldJournal("1402", ""))
        assertTrue(F01HistoryInboxPolicy.shouldJournal("1402", "2024010122"))
        assertFalse(F01HistoryInboxPolicy.shouldJournal("1303", "  "))
        assertFalse(F01HistoryInboxPolicy.shouldJournal("9999", "12"))
        assertEquals("sleep", F01HistoryInboxPolicy.metricFor("1402"))
    }

    @Test
    fun stepsEvidenceParsesTheHourFrameAndKeepsTheCurrentHourTail() {
        // The frame joins a prefix, "000", the hour as yyyyMMddHH, a six-digit count and "LT".
        // This one parses to the 09:00 hour of 2024-03-15 local time, 1234 steps, received at 1000
        // ms, with command "1303".
        val evidence = F01StepsEvidence.parse("DC19021303" + "000" + "2024031509" + "001234" + "LT", 1_000L)
        assertNotNull(evidence)
        val hour = LocalDate.of(2024, 3, 15).atTime(9, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
        assertEquals(F01StepsHourEvidence(hour, 1234, 1_000L, "1303"), evidence)
        // An impossible date (February 31) gives null, and so does a receive time of 0.
        assertNull(F01StepsEvidence.parse("DC19021303" + "000" + "2024023109" + "001234" + "LT", 1_000L))
        assertNull(F01StepsEvidence.parse("DC19021303" + "000" + "2024031509" + "001234" + "LT", 0L))

        val later1300 = evidence!!.copy(receivedAtMs = 2_000L, command = "1300")
        // While the hour is still current, the earlier "1303" evidence is kept over the later
        // "1300" one.
        assertEquals(evidence, F01StepsEvidence.merge(evidence, later1300, currentHourSec = hour))
        // Once the current hour has moved on by 3600 s, the later "1300" evidence wins, whichever
        // argument it is passed as.
        assertEquals(later1300, F01StepsEvidence.merge(evidence, later1300, currentHourSec = hour + 3600))
        assertEquals(later1300, F01StepsEvidence.merge(later1300, evidence, currentHourSec = hour + 3600))
    }

    @Test
    fun writeQueueOrdersAcksFirstAndEvictsOnlyLowerPriorityWhenFull() {
        // The queue is filled to its capacity of two with normal writes.
        val queue = F01WriteIntentQueue(capacity = 2)
        assertTrue(queue.admit("cmd=0502 low=steps_current_hour", byteArrayOf(1), urgent = false, coalesceCommand = null).accepted)
        assertTrue(queue.admit("cmd=0506 battery", byteArrayOf(2), urgent = false, coalesceCommand = null).accepted)
        // Full: a normal write is refused, an acknowledgement evicts the last evictable normal one.
        assertFalse(queue.admit("cmd=0503 clock", byteArrayOf(3), urgent = false, coalesceCommand = null).accepted)
        // The acknowledgement evicts the low-priority steps write, not the battery write, and is
        // polled first even though it was admitted last.
        val ack = queue.admit("ack=1105", byteArrayOf(4), urgent = false, coalesceCommand = null)
        assertTrue(ack.accepted)
        assertEquals("cmd=0502 low=steps_current_hour", ack.evictedTag)
        assertEquals("ack=1105", queue.poll()!!.tag)
        // Coalescing drops a queued write of the same command before admitting the new one.
        queue.admit("cmd=0506 again", byteArrayOf(5), urgent = true, coalesceCommand = "0506")
        assertEquals(1, queue.size())
        assertEquals("cmd=0506 again", queue.poll()!!.tag)
    }

    @Test
    fun autoDetectWritesOnlyForAPendingUserChange() {
        // With the first flag false no commands are planned. The two later cases differ only in
        // the fourth and fifth flags, and each yields exactly one of the stress ("0902") or
        // temperature ("0800") commands, with 0504 sent only alongside stress.
        assertFalse(F01SyncReliabilityRules.autoDetectWritePlan(false, false, true, false, true, false).hasCommands)
        val stress = F01SyncReliabilityRules.autoDetectWritePlan(true, true, false, false, true, false)
        assertEquals(F01AutoDetectWritePlan(send0504 = true, temperatureCommand = null, stressCommand = "0902"), stress)
        val temperature = F01SyncReliabilityRules.autoDetectWritePlan(true, true, false, true, false, false)
        assertEquals(F01AutoDetectWritePlan(send0504 = false, temperatureCommand = "0800", stressCommand = null), temperature)
    }

    @Test
    fun sleepRecoveryAfter0502NeedsEveryGate() {
        // Only (true, true, false, false) starts recovery. Turning the second flag false, or the
        // third or fourth flag true, refuses it.
        assertTrue(F01SleepRecoveryPolicy.shouldStartSleepRecoveryAfter0502(true, true, false, false))
        assertFalse(F01SleepRecoveryPolicy.shouldStartSleepRecoveryAfter0502(true, false, false, false))
        assertFalse(F01SleepRecoveryPolicy.shouldStartSleepRecoveryAfter0502(true, true, true, false))
        assertFalse(F01SleepRecoveryPolicy.shouldStartSleepRecoveryAfter0502(true, true, false, true))
        // With 0 retries allowed the timeout ends with no data. With 1 used of a maximum of 2, it
        // retries 0405.
        assertEquals(F01Sleep0405TimeoutAction.FINISH_NO_DATA, F01SleepRecoveryPolicy.resultTimeoutAction(0))
        assertEquals(F01Sleep0405TimeoutAction.RETRY_0405, F01SleepRecoveryPolicy.resultTimeoutAction(1, maxRetries = 2))
    }
}
