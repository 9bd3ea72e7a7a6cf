/*
 * Runs NightSoundService for real under Robolectric, with ShadowAudioRecord supplying PCM and the
 * static NightSoundService.scorer replaced by a fake FrameScorer, then reads the results back
 * through the channel with NightSoundDart. Each capture test binds, starts, runs the service from
 * the queued intent, waits until the source has been read 21 times, and stops. chunks is shared
 * between the audio source and those waits. Both the scorer and the audio source are process-wide,
 * so tearDown restores the default scorer and clears the source.
 */
package com.lormevia.app.lormevia_app.sleep

import android.Manifest
import android.content.Context
import android.media.AudioRecord
import io.flutter.embedding.engine.FlutterEngine
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

/**
 * The capture service fed by a microphone source and a scorer in place of the YAMNet model, which
 * cannot be had: snores go to the journal with their clips, and a killed session resumes.
 */
@RunWith(RobolectricTestRunner::class)
class NightSoundServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var dart: NightSoundDart
    /**
     * Atomic because the recording thread increments it while the test thread polls it.
     */
    private val chunks = AtomicInteger()
    /**
     * Captured before setUp replaces it, so tearDown can put it back.
     */
    private val defaultScorer = NightSoundService.scorer

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val engine = FlutterEngine(context)
        engine.plugins.add(NightSoundPlugin())
        dart = NightSoundDart(engine)
        // A 200 Hz tone at a third of full scale, one hop (480 ms) a read, for 10 s.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // After 21 reads the source yields no samples, sleeping briefly so the reader does
                // not spin.
                if (chunks.get() >= 21) {
                    Thread.sleep(5)
                    return 0
                }
                // Sample indexes carry on from one read to the next, so the tone's phase runs
                // unbroken: the third read starts at sample 2 × size.
                val first = chunks.getAndIncrement() * size
                // 10,000 of the 32,767 maximum is the third of full scale; 200 Hz at 16,000
                // samples a second is one cycle every 80 samples.
                for (i in 0 until size) data[offset + i] = (10_000 * sin(2 * PI * 200 * (first + i) / 16_000)).toInt().toShort()
                return size
            }
        })
        // Every frame sounds like snoring.
        NightSoundService.scorer = {
            object : NightSoundService.FrameScorer {
                /**
                 * fromCategories is handed the real PCM, so these frames are not treated as silent
                 * and stay usable.
                 */
                override fun score(pcm: ShortArray) =
                    NightSoundFrameScores.fromCategories(mapOf("Snoring" to 0.9f, "Speech" to 0.01f), pcm)
                override fun close() = Unit
            }
        }
    }

    @After
    fun tearDown() {
        NightSoundService.stop(context)
        NightSoundService.scorer = defaultScorer
        ShadowAudioRecord.clearSource()
    }

    private fun startService() {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // Runs the service from the intent that start queued, as the system would; until this runs
        // nothing records.
        Robolectric.buildService(NightSoundService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun captureJournalsSnoresAndKeepsTheirClips() {
        dart.call("bind", mapOf("owner" to "gina"))
        assertNull(dart.call("start", mapOf("owner" to "gina", "keepClips" to true)).code)
        startService()
        NightSoundDart.await { chunks.get() >= 21 }
        // By now all 21 chunks have been read and list reports the capture as ready.
        assertEquals(true, dart.list("gina")["captureReady"])
        assertNull(dart.call("stop", mapOf("owner" to "gina")).code)

        val session = dart.sessions("gina").single()
        assertEquals("STOPPED", session["status"])
        // The session records the model version it ran under even with the fake scorer in place.
        assertEquals("yamnet-1", session["modelVersion"])
        @Suppress("UNCHECKED_CAST")
        val snore = (session["snores"] as List<Map<String, Any?>>).single()
        assertEquals("suspected", snore["feedback"])
        // 21 reads of 7680 samples are 10.08 s of valid time.
        assertEquals(10.08, session["validSeconds"] as Double, 0.01)
        @Suppress("UNCHECKED_CAST")
        val clips = session["localClips"] as Map<String, Map<String, Any?>>
        assertEquals(setOf(snore["id"]), clips.keys)
        // The range's centre, (465 + 2400) / 2, is 1432 ms; 1432 − 3000 is below zero, so the clip
        // runs from 0 to 4432 ms, at 32 bytes a millisecond.
        val pcm = NightSoundStore(context).clip("gina", session["sessionId"] as String, snore["id"] as String)
        // 3 s either side of the first range's centre (465..2400 ms in), cut at the recording's start.
        assertEquals((1_432 + 3_000) * 32, pcm.size)

        // feedback replaces the suspected label with the given verdict.
        assertNull(dart.call("feedback", mapOf(
            "owner" to "gina", "sessionId" to session["sessionId"], "id" to snore["id"], "feedback" to "confirmed",
        )).code)
        @Suppress("UNCHECKED_CAST")
        assertEquals("confirmed", (dart.sessions("gina").single()["snores"] as List<Map<String, Any?>>).single()["feedback"])
    }

    @Test
    fun aSpeechFrameDropsThePendingClipUnlessVoiceIsKept() {
        // Each scorer this factory makes counts its own frames, so speech starts with the sixth
        // frame the capture scores.
        NightSoundService.scorer = {
            var frames = 0
            object : NightSoundService.FrameScorer {
                // Snoring for the first five frames, then talking.
                override fun score(pcm: ShortArray) = NightSoundFrameScores.fromCategories(
                    if (++frames <= 5) mapOf("Snoring" to 0.9f) else mapOf("Speech" to 0.8f), pcm,
                )
                override fun close() = Unit
            }
        }
        dart.call("bind", mapOf("owner" to "hank"))
        dart.call("start", mapOf("owner" to "hank", "keepClips" to true))
        startService()
        NightSoundDart.await { chunks.get() >= 21 }
        dart.call("stop", mapOf("owner" to "hank"))
        val session = dart.sessions("hank").single()
        // The snore is still journaled, but the speech after it dropped its clip before the clip
        // was kept.
        assertEquals(1, (session["snores"] as List<*>).size)
        assertEquals(emptyMap<String, Any>(), session["localClips"])
    }

    @Test
    fun aSessionKilledWithItsProcessResumesWithTheLostTimeAsAGap() {
        dart.call("bind", mapOf("owner" to "ivan"))
        dart.call("start", mapOf("owner" to "ivan"))
        // start wrote a recovery lease with the session id and start time; the journal below is
        // built from it, as the killed process would have left it.
        val lease = NightSoundRecoveryStore(context).read()!!
        // The killed process had journaled its first minute.
        NightSoundStore(context).save(NightSoundStore.bucket("ivan"), JSONObject()
            .put("sessionId", lease.sessionId)
            .put("status", "RUNNING")
            .put("startedAt", NightSoundStore.time(lease.startedAt))
            .put("endedAt", NightSoundStore.time(lease.startedAt + 60_000))
            .put("modelVersion", "yamnet-1")
            .put("algorithmVersion", "night-sound-2")
            .put("validIntervals", org.json.JSONArray().put(JSONObject()
                .put("start", NightSoundStore.time(lease.startedAt))
                .put("end", NightSoundStore.time(lease.startedAt + 60_000))))
            .put("revision", 4))
        // Five minutes pass before the service runs, as if the process had been killed and then
        // restarted.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        // The redelivered start finds the lease and its RUNNING journal and carries on that
        // session instead of opening a new one.
        startService()
        NightSoundDart.await { chunks.get() >= 21 }
        dart.call("stop", mapOf("owner" to "ivan"))

        val session = dart.sessions("ivan").single()
        assertEquals(lease.sessionId, session["sessionId"])
        @Suppress("UNCHECKED_CAST")
        val gap = (session["gaps"] as List<Map<String, Any?>>).single()
        assertEquals("interrupted", gap["reason"])
        // The gap runs from where the journal's last valid interval ended (+60 s) to the time the
        // service resumed (+300 s).
        assertEquals(lease.startedAt + 60_000, Instant.parse(gap["start"] as String).toEpochMilli())
        assertEquals(lease.startedAt + 300_000, Instant.parse(gap["end"] as String).toEpochMilli())
        // The journaled minute plus the 10.08 s captured after resuming.
        assertEquals(60.0 + 10.08, session["validSeconds"] as Double, 0.01)
        // The resumed session is saved at a higher revision than the one it found.
        assertTrue((session["revision"] as Number).toLong() > 4)
    }

    @Test
    fun aRedeliveredStartWhoseLeaseNoLongerHoldsStopsTheService() {
        dart.call("bind", mapOf("owner" to "judy"))
        dart.call("start", mapOf("owner" to "judy"))
        // The session ended while the process was gone: its lease no longer holds.
        NightSoundRecoveryStore(context).cancel()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val service = Robolectric.buildService(NightSoundService::class.java, intent).create().startCommand(0, 1).get()
        NightSoundDart.await { shadowOf(service).isStoppedBySelf }
        // The service stopped itself without reading the microphone even once.
        assertEquals(0, chunks.get())
    }

    @Test
    fun aMicrophoneThatFailsMidNightReleasesTheLeaseAndStopsTheService() {
        // Three hops of silence, then the microphone is lost.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Three full reads, then ERROR_DEAD_OBJECT on every later one.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) =
                if (chunks.getAndIncrement() < 3) size else AudioRecord.ERROR_DEAD_OBJECT
        })
        dart.call("bind", mapOf("owner" to "kurt"))
        dart.call("start", mapOf("owner" to "kurt"))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val service = Robolectric.buildService(NightSoundService::class.java, intent).create().startCommand(0, 1).get()
        NightSoundDart.await { shadowOf(service).isStoppedBySelf }
        // The lost microphone is reported as the start failure, and the lease no longer asks for
        // recovery.
        assertEquals("microphone_unavailable", dart.list("kurt")["startFailure"])
        assertFalse(NightSoundRecoveryStore(context).read()!!.wanted)
    }
}
