/*
 * Exercises the night-sound channel end to end: each test binds an owner, seeds NightSoundStore
 * directly where it needs stored sessions or clips, and drives start, stop, list, ack, delete,
 * setAuto, playback and clip jobs through NightSoundDart. Replies are checked together with their
 * side effects on the system, such as started services, scheduled alarms, posted notifications and
 * emitted playback states. Calls name an owner, and list refuses one other than the owner last
 * bound, while purge still accepts it.
 */
package com.lormevia.app.lormevia_app.sleep

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The night-sound jobs through `lormevia/night_sound`, with the plugin added as MainActivity adds it. */
@RunWith(RobolectricTestRunner::class)
class NightSoundPluginTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var engine: FlutterEngine
    private lateinit var dart: NightSoundDart

    @Before
    fun setUp() {
        // Granted up front so the start calls in these tests run with microphone permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        engine = FlutterEngine(context)
        engine.plugins.add(NightSoundPlugin())
        dart = NightSoundDart(engine)
    }

    @After
    fun tearDown() {
        // NightSoundService keeps starting, activeId and start failures in its companion, so each
        // test stops it here to keep one test's start from reaching the next.
        NightSoundService.stop(context)
    }

    @Test
    fun startCapturesThenFailsWithoutTheModelAndStopEndsAStart() {
        assertNull(dart.call("bind", mapOf("owner" to "alice")).code)
        // While one owner is bound, a list for any other is refused with account_changed rather
        // than answered with empty data.
        assertEquals("account_changed", dart.call("list", mapOf("owner" to "bob")).code)

        // start only asks for the service and sets starting; the service itself runs only when the
        // test builds it from the queued intent.
        assertNull(dart.call("start", mapOf("owner" to "alice", "keepClips" to true)).code)
        assertTrue(NightSoundService.starting)
        // While a start is pending, a second one is refused.
        assertEquals("already_recording", dart.call("start", mapOf("owner" to "alice")).code)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals("night_sound_start", intent.action)
        // create then startCommand runs the service as the system would; the notification check
        // confirms it went to the foreground.
        val service = Robolectric.buildService(NightSoundService::class.java, intent).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // The microphone opens, then the YAMNet asset cannot be had, so the start ends in a failure.
        NightSoundDart.await { NightSoundService.failureFor("alice") != null && NightSoundService.activeId == null }
        assertEquals("classifier_unavailable", NightSoundService.failureFor("alice"))
        // The failure is also reported through list, and the failed start leaves no active
        // session, no recovery and no stored session.
        val state = dart.list("alice")
        assertEquals("classifier_unavailable", state["startFailure"])
        assertNull(state["activeId"])
        assertEquals(false, state["recovering"])
        assertEquals(emptyList<Any>(), state["sessions"])

        // A start that stop ends before its service runs leaves nothing recording.
        assertNull(dart.call("start", mapOf("owner" to "alice")).code)
        assertNull(dart.call("stop", mapOf("owner" to "alice")).code)
        assertFalse(NightSoundService.starting)
        assertNull(dart.list("alice")["activeId"])
        assertNull(dart.call("start", mapOf("owner" to "alice")).code)
    }

    @Test
    fun listShowsAStoredSessionUntilItIsDeleted() {
        dart.call("bind", mapOf("owner" to "carol"))
        val id = UUID.randomUUID().toString()
        val store = NightSoundStore(context)
        // Written straight to the owner's bucket, as a finished capture would leave it, so list
        // reads it with no recording at all.
        store.save(NightSoundStore.bucket("carol"), journal(id, revision = 3))

        @Suppress("UNCHECKED_CAST")
        val session = (dart.list("carol")["sessions"] as List<Map<String, Any?>>).single()
        assertEquals(id, session["sessionId"])
        // A stored revision that no ack has covered counts as needing sync; acking revision 3
        // clears it.
        assertEquals(true, session["needsSync"])
        assertNull(dart.call("ack", mapOf("owner" to "carol", "sessionId" to id, "revision" to 3)).code)
        @Suppress("UNCHECKED_CAST")
        assertEquals(false, (dart.list("carol")["sessions"] as List<Map<String, Any?>>).single()["needsSync"])

        // delete takes the session out of list at once.
        assertNull(dart.call("delete", mapOf("owner" to "carol", "sessionId" to id)).code)
        assertEquals(emptyList<Any>(), dart.list("carol")["sessions"])
        // A capture still running on it cannot write it back.
        assertFalse(store.save(NightSoundStore.bucket("carol"), journal(id, revision = 4)))
    }

    @Test
    fun setAutoArmsTheAlarmAndTheReminderPostsWhenItFires() {
        // Written to the file Flutter's shared_preferences plugin uses, under its flutter. key
        // prefix, before the schedule is set.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.health.guard.session_active", true).commit()
        dart.call("bind", mapOf("owner" to "dave"))
        val now = LocalTime.now(ZoneId.systemDefault())
        val minute = now.hour * 60 + now.minute
        // Bed an hour ago and wake two hours on, both modulo 1440, so now falls inside a
        // three-hour window: at minute 1410 (23:30) bed is 1350 (22:30) and wake is 90 (01:30).
        val reply = dart.call("setAuto", mapOf(
            "owner" to "dave",
            "bedMinutes" to (minute + 1440 - 60) % 1440,
            "wakeMinutes" to (minute + 120) % 1440,
            "english" to true,
            "enabled" to true,
        ))
        assertNull(reply.code)
        // With the current time inside the enabled window, list reports autoDue.
        assertEquals(true, dart.list("dave")["autoDue"])
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm is armed about half a minute ahead; the 30 to 36 s range leaves room for the
        // time spent between arming it and this check.
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 30_000L..36_000L)

        // Firing the alarm and idling the looper lets the reminder be posted, here with the
        // English title since english was true.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val posted = notifications.getNotification(4180)
        assertNotNull(posted)
        assertEquals("Start tonight's snoring recording", shadowOf(posted).contentTitle)

        // Equal bed and wake minutes make an empty window, which setAuto refuses.
        assertEquals("invalid_schedule", dart.call("setAuto", mapOf(
            "owner" to "dave", "bedMinutes" to 60, "wakeMinutes" to 60, "enabled" to true,
        )).code)
    }

    @Test
    fun playbackEmitsItsStates() {
        dart.call("bind", mapOf("owner" to "erin"))
        val id = UUID.randomUUID().toString()
        val clip = UUID.randomUUID().toString()
        val store = NightSoundStore(context)
        val bucket = NightSoundStore.bucket("erin")
        store.save(bucket, journal(id, revision = 1))
        // 32,000 bytes, which at 32 bytes per millisecond is the one second durationMs states.
        store.saveClip(bucket, id, clip, ByteArray(32_000), JSONObject().put("durationMs", 1000))
        // Every source the shadow player opens reports 1,000 ms and no preparation delay, so
        // playback can finish within the looper time given below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }

        val states = mutableListOf<Any?>()
        // Listening alone makes the stream send its current state, hence the single idle before
        // any play.
        dart.messenger.listen("lormevia/night_sound_playback", null, object : EventChannel.EventSink {
            override fun success(event: Any?) { states.add((event as Map<*, *>)["state"]) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = Unit
            override fun endOfStream() = Unit
        })
        assertEquals(listOf<Any?>("idle"), states)
        // A clip id with no saved clip is refused with clip_unavailable.
        assertEquals("clip_unavailable", dart.call("play", mapOf(
            "owner" to "erin", "sessionId" to id, "id" to UUID.randomUUID().toString(),
        )).code)

        assertNull(dart.call("play", mapOf("owner" to "erin", "sessionId" to id, "id" to clip)).code)
        // play passes through loading to playing.
        assertTrue(states.containsAll(listOf("loading", "playing")))
        dart.call("pausePlayback", mapOf("owner" to "erin"))
        assertEquals("paused", states.last())
        dart.call("resumePlayback", mapOf("owner" to "erin"))
        assertEquals("playing", states.last())
        // Two seconds of looper time runs past the one-second clip's end, so the player reports
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals("completed", states.last())
        dart.call("stopPlayback", mapOf("owner" to "erin"))
        // stopPlayback brings the stream back to idle.
        assertEquals("idle", states.last())
    }

    @Test
    fun clipMemoryKeepsAFavoritePastItsExpiryAndDeleteClipRemovesOne() {
        dart.call("bind", mapOf("owner" to "fay"))
        val id = UUID.randomUUID().toString()
        val (kept, expired, deleted) = List(3) { UUID.randomUUID().toString() }
        val store = NightSoundStore(context)
        val bucket = NightSoundStore.bucket("fay")
        store.save(bucket, journal(id, revision = 1))
        // One millisecond in the past, so both clips given it are already expired when list runs.
        val past = System.currentTimeMillis() - 1
        listOf(kept, expired).forEach { store.saveClip(bucket, id, it, ByteArray(3_200), JSONObject().put("expiresAt", past)) }
        // No expiresAt on this clip, so it goes only through deleteClip.
        store.saveClip(bucket, id, deleted, ByteArray(3_200), JSONObject())
        // Both clips are past their expiry; the one marked favorite is kept.
        assertNull(dart.call("updateClipMemory", mapOf(
            "owner" to "fay", "sessionId" to id, "id" to kept, "tag" to "loud", "favorite" to true,
        )).code)
        assertNull(dart.call("deleteClip", mapOf("owner" to "fay", "sessionId" to id, "id" to deleted)).code)

        @Suppress("UNCHECKED_CAST")
        val clips = dart.sessions("fay").single()["localClips"] as Map<String, Map<String, Any?>>
        // Only the favorite remains: the expired clip that was not favorited is dropped and the
        // deleted one removed.
        assertEquals(setOf(kept), clips.keys)
        assertEquals("loud", clips.getValue(kept)["tag"])
        // The kept clip's audio is still stored at its full 3,200 bytes.
        assertEquals(3_200, store.clip("fay", id, kept).size)
        assertEquals("clip_unavailable", dart.call("play", mapOf("owner" to "fay", "sessionId" to id, "id" to expired)).code)
        // A session id the owner does not have is refused with night_sound_unavailable.
        assertEquals("night_sound_unavailable", dart.call("deleteClip", mapOf(
            "owner" to "fay", "sessionId" to UUID.randomUUID().toString(), "id" to kept,
        )).code)
    }

    @Test
    fun anExpiredClipPlayedOnceIsGoneAndCannotBeKeptAsFavorite() {
        dart.call("bind", mapOf("owner" to "ivy"))
        val id = UUID.randomUUID().toString()
        val clip = UUID.randomUUID().toString()
        val store = NightSoundStore(context)
        store.save(NightSoundStore.bucket("ivy"), journal(id, revision = 1))
        store.saveClip(NightSoundStore.bucket("ivy"), id, clip, ByteArray(3_200), JSONObject().put("expiresAt", System.currentTimeMillis() - 1))
        // The expired clip is refused for playback and afterwards cannot be found to mark as
        // favorite, unlike the expired clip that was favorited without being played.
        assertEquals("clip_unavailable", dart.call("play", mapOf("owner" to "ivy", "sessionId" to id, "id" to clip)).code)
        assertEquals("night_sound_unavailable", dart.call("updateClipMemory", mapOf(
            "owner" to "ivy", "sessionId" to id, "id" to clip, "favorite" to true,
        )).code)
    }

    @Test
    fun aBindChangeStopsAStartAndPurgeWipesTheOwner() {
        dart.call("bind", mapOf("owner" to "gus"))
        val id = UUID.randomUUID().toString()
        NightSoundStore(context).save(NightSoundStore.bucket("gus"), journal(id, revision = 1))
        dart.call("start", mapOf("owner" to "gus"))
        // Binding another owner while a start is pending cancels that start and marks the recovery
        // lease as no longer wanted.
        dart.call("bind", mapOf("owner" to "hal"))
        assertFalse(NightSoundService.starting)
        assertFalse(NightSoundRecoveryStore(context).read()!!.wanted)
        // The previous owner is now refused like any other unbound one.
        assertEquals("account_changed", dart.call("list", mapOf("owner" to "gus")).code)

        // A signed-out owner can still be wiped.
        assertNull(dart.call("purge", mapOf("owner" to "gus")).code)
        dart.call("bind", mapOf("owner" to "gus"))
        // Bound again, the purged owner has no sessions left.
        assertEquals(emptyList<Any>(), dart.sessions("gus"))
    }

    /**
     * A minimal finished journal one hour long (3,600,000 ms from start to end) at the given
     * revision.
     */
    private fun journal(id: String, revision: Long) = JSONObject()
        .put("sessionId", id)
        .put("status", "COMPLETED")
        .put("startedAt", NightSoundStore.time(1_700_000_000_000))
        .put("endedAt", NightSoundStore.time(1_700_003_600_000))
        .put("revision", revision)
}
