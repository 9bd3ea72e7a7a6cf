/*
 * Connects a Dart method channel and a playback event channel to the night sound recording
 * service, its session store, the auto-record schedule and a clip player. Every call except "bind"
 * and a non-blank "purge" must carry an owner whose bucket matches the one saved in the
 * "night_sound_binding" preferences. "bind" changes that bucket, after stopping recording,
 * playback and scheduling. Start, stop and schedule calls run on the calling thread. Store reads,
 * writes and clip loading run on a single-thread executor and reply through the main-thread
 * handler. A playbackRequest counter is bumped whenever playback is stopped or a new play begins,
 * so that late clip loads are dropped.
 */
package com.lormevia.app.lormevia_app.sleep

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class NightSoundPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var context: Context
    private lateinit var channel: MethodChannel
    private lateinit var playbackChannel: EventChannel
    /**
     * One worker thread handles all store access, purge waiting and clip loading, so these tasks
     * run one at a time in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * These are lazy because context is only assigned in onAttachedToEngine. Touching them earlier
     * would hit an uninitialized lateinit property.
     */
    private val recovery: NightSoundRecoveryStore by lazy { NightSoundRecoveryStore(context) }
    private val autoSchedule: NightSoundAutoSchedule by lazy { NightSoundAutoSchedule(context) }
    /**
     * The player is given the main handler, a gate that re-reads the bound bucket each time it is
     * asked and compares it with the owner's bucket, and a callback that forwards state to
     * whichever sink is listening. State is dropped when no sink is set.
     */
    private val player: NightSoundPlayer by lazy {
        NightSoundPlayer(
            main,
            { owner ->
                val gate = context.getSharedPreferences("night_sound_binding", Context.MODE_PRIVATE)
                gate.getString("owner", "") == NightSoundStore.bucket(owner)
            },
            { state -> playbackSink?.success(state) },
        )
    }
    private var playbackSink: EventChannel.EventSink? = null
    /**
     * This is a generation number for play requests. It is read and written only on the main
     * thread: by method calls and by the callback that play posts back.
     */
    private var playbackRequest = 0L

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "lormevia/night_sound")
        channel.setMethodCallHandler(this)
        playbackChannel = EventChannel(binding.binaryMessenger, "lormevia/night_sound_playback")
        playbackChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                playbackSink = sink
                // A new listener gets the current player state at once, instead of waiting for the
                // next change.
                sink.success(player.snapshot())
            }

            override fun onCancel(arguments: Any?) {
                playbackSink = null
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Bumping before stopping invalidates any clip still loading on the executor, so its
        // posted callback answers playback_cancelled instead of playing.
        playbackRequest += 1
        player.stop()
        playbackChannel.setStreamHandler(null)
        playbackSink = null
        // shutdown lets tasks already queued finish, but the executor accepts no new work after
        // this.
        executor.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A missing owner becomes the empty string. Only "bind" accepts that; the gate below
        // rejects it for every other method.
        val owner = call.argument<String>("owner").orEmpty()
        if (call.method == "bind") {
            val binding = context.getSharedPreferences("night_sound_binding", Context.MODE_PRIVATE)
            // A blank owner clears the binding to "". After that, every gated call fails until a
            // real owner is bound.
            val next = if (owner.isBlank()) "" else NightSoundStore.bucket(owner)
            // Rebinding the same bucket does nothing, so a repeated bind does not interrupt a
            // running recording or playback.
            if (binding.getString("owner", "") != next) {
                NightSoundService.stop(context)
                autoSchedule.cancel()
                playbackRequest += 1
                player.stop()
                // commit writes synchronously, so the new bucket is stored before reschedule runs
                // and before the call returns.
                binding.edit().putString("owner", next).commit()
                autoSchedule.reschedule()
            }
            result.success(null)
            return
        }
        val binding = context.getSharedPreferences("night_sound_binding", Context.MODE_PRIVATE)
        val bound = binding.getString("owner", "")
        // Purge comes before the binding check, so data can be erased for an owner that is no
        // longer bound. A blank owner falls through and fails the gate.
        if (call.method == "purge" && owner.isNotBlank()) {
            val lease = recovery.read()
            val leaseOwner = lease?.takeIf(NightSoundCaptureLease::wanted)?.ownerHash
            // Because && binds tighter than ||, the last clause means "bound to this owner and a
            // start is pending". Recording stops if this owner is running, holds a wanted recovery
            // lease, or is bound mid-start.
            if (NightSoundService.activeOwner == owner ||
                leaseOwner == NightSoundStore.bucket(owner) ||
                bound == NightSoundStore.bucket(owner) && NightSoundService.starting) {
                NightSoundService.stop(context)
            }
            if (bound == NightSoundStore.bucket(owner)) {
                playbackRequest += 1
                player.stop()
            }
            autoSchedule.forget(NightSoundStore.bucket(owner))
            // The worker polls up to 40 times at 100 ms, about 4 s in total. If the service still
            // reports this owner after that, check throws and the caller gets purge_failed.
            executor.execute {
                try {
                    repeat(40) {
                        // return@repeat only ends the current iteration. Once the owner is
                        // released, the remaining iterations run without sleeping.
                        if (NightSoundService.activeOwner != owner) return@repeat
                        Thread.sleep(100)
                    }
                    check(NightSoundService.activeOwner != owner)
                    NightSoundStore(context).purge(owner)
                    main.post { result.success(null) }
                } catch (_: Exception) {
                    main.post { result.error("purge_failed", "记录仍在结束，请稍后重试", null) }
                }
            }
            return
        }
        // For example, after bind("A"), a call with owner "B" gets account_changed and touches
        // nothing.
        if (owner.isBlank() || bound != NightSoundStore.bucket(owner)) {
            result.error("account_changed", "请重新登录后再试", null)
            return
        }
        if (call.method == "setAuto") {
            // Only a Boolean true enables the schedule. A missing value or any other value
            // disables it.
            val enabled = call.argument<Any>("enabled") == true
            // Missing minutes become -1 and go to NightSoundWindow. An IllegalArgumentException
            // from it is answered as invalid_schedule, and nothing is saved.
            val window = if (!enabled) null else try {
                val bed = call.argument<Int>("bedMinutes") ?: -1
                val wake = call.argument<Int>("wakeMinutes") ?: -1
                NightSoundWindow(bed, wake)
            } catch (_: IllegalArgumentException) {
                result.error("invalid_schedule", "请选择不超过12小时的记录时段", null)
                return
            }
            if (!autoSchedule.save(bound, window, call.argument<Any>("english") == true)) {
                result.error("storage_unavailable", "无法保存鼾声记录设置", null)
                return
            }
            // Disabling stops the current recording only when the schedule marked its session as
            // automatic. A manually started recording keeps running.
            if (!enabled) {
                val active = recovery.eligible(owner)
                if (autoSchedule.isAutomatic(bound, active?.sessionId)) {
                    NightSoundService.stop(context)
                }
            }
            autoSchedule.reschedule()
            result.success(null)
            return
        }
        // autoStart answers false when no window is due or something is already running. A manual
        // start reports already_recording for the second case instead.
        if (call.method == "start" || call.method == "autoStart") { val automatic = call.method == "autoStart"
            val zone = ZoneId.systemDefault()
            val session = autoSchedule.current(bound, Instant.now(), zone)
            if (automatic && session == null) {
                result.success(false)
                return
            }
            // A start goes ahead only when no session is active, none is starting and this owner
            // has no eligible recovery lease.
            if (NightSoundService.activeId == null &&
                !NightSoundService.starting &&
                recovery.eligible(owner) == null) {
                val sessionId = UUID.randomUUID().toString()
                // session is non-null here, because an automatic call with no session returned
                // above. A manual start without stopAtMs passes 0.
                val stopAtMs = if (automatic) session!!.end.toEpochMilli()
                else call.argument<Number>("stopAtMs")?.toLong() ?: 0L
                try {
                    // The lease is armed and the session is marked automatic before beginStart. A
                    // failure in any of these steps stops the service and answers
                    // foreground_unavailable without sending the intent.
                    recovery.arm(owner, sessionId, stopAtMs)
                    if (automatic && !autoSchedule.markAutomatic(bound, sessionId)) {
                        // check(false) throws IllegalStateException, so a failed markAutomatic
                        // takes the same cleanup path as the other failures.
                        check(false)
                    }
                    NightSoundService.beginStart(owner)
                } catch (_: Exception) {
                    try {
                        NightSoundService.stop(context)
                    } catch (_: Exception) {
                        // Cleanup is best effort.
                    }
                    result.error("foreground_unavailable", "无法开始记录，请保持页面打开并检查麦克风权限", null)
                    return
                }
                try {
                    // Automatic sessions always keep clips, never keep voice, and take language
                    // from the saved schedule. Manual sessions take these values from the call
                    // arguments.
                    val intent = Intent(context, NightSoundService::class.java)
                        .setAction("night_sound_start")
                        .putExtra("sessionId", sessionId)
                        .putExtra("scheduleWakeDay", session?.wakeDay?.toString())
                        .putExtra("owner", owner)
                        .putExtra("keepClips", automatic || call.argument<Any>("keepClips") == true)
                        .putExtra("keepVoice", !automatic && call.argument<Any>("keepVoice") == true)
                        .putExtra("ringDeviceId", call.argument<String>("ringDeviceId"))
                        .putExtra("zoneId", if (automatic) {
                            // This sends the fixed offset in force at the window end, such as
                            // "+08:00", rather than a region id.
                            zone.rules.getOffset(session!!.end).id
                        } else call.argument<String>("zoneId"))
                        .putExtra("recorderId", call.argument<String>("recorderId"))
                        .putExtra("english", if (automatic) autoSchedule.english(bound)
                        else call.argument<Any>("english") == true)
                        .putExtra("stopAtMs", stopAtMs)
                    // If the foreground service cannot be started, the exception triggers the same
                    // cleanup and error as a failed arm.
                    ContextCompat.startForegroundService(context, intent)
                } catch (_: Exception) {
                    try {
                        NightSoundService.stop(context)
                    } catch (_: Exception) {
                        // Cleanup is best effort.
                    }
                    result.error("foreground_unavailable", "无法开始记录，请保持页面打开并检查麦克风权限", null)
                    return
                }
                // autoStart reports true to show that it started. A manual start replies with
                // null.
                if (automatic) result.success(true) else result.success(null)
            } else if (automatic) {
                result.success(false)
            } else {
                result.error("already_recording", "已有声音记录正在进行", null)
            }
            return
        }
        if (call.method == "stop") {
            val zone = ZoneId.systemDefault()
            // When a scheduled window is current, it is passed to markStarted and its reminder is
            // dismissed before the service is stopped.
            autoSchedule.current(bound, Instant.now(), zone)?.let { session ->
                autoSchedule.markStarted(bound, session)
                autoSchedule.dismissReminder()
            }
            // NightSoundService.stop reports success as a Boolean. false is answered as
            // storage_unavailable.
            if (NightSoundService.stop(context)) {
                result.success(null)
            } else {
                result.error(
                    "storage_unavailable",
                    "结束状态未能保存，请检查手机存储空间",
                    null,
                )
            }
            return
        }
        if (call.method == "stopPlayback") {
            playbackRequest += 1
            player.stop()
            result.success(null)
            return
        }
        // Pause and resume leave the generation unchanged, so a clip still loading will play when
        // it arrives.
        if (call.method == "pausePlayback") { player.pause(); result.success(null); return }
        if (call.method == "resumePlayback") { player.resume(); result.success(null); return }
        // Only play takes a new generation. The other executor methods carry 0 and never compare
        // it.
        val generation = if (call.method == "play") ++playbackRequest else 0L
        executor.execute {
            try {
                val store = NightSoundStore(context)
                val session = call.argument<String>("sessionId").orEmpty()
                if (call.method == "play") {
                    val clip = try {
                        // Any failure here, including a missing id, becomes
                        // ClipUnavailableException and is answered as clip_unavailable rather than
                        // the generic error.
                        store.clip(owner, session, call.argument<String>("id")!!)
                    } catch (_: Exception) {
                        throw ClipUnavailableException()
                    }
                    val wav = wav(clip)
                    main.post {
                        // If a stop, bind change, purge, detach or newer play happened during
                        // loading, the counters differ. The audio is zeroed and never reaches the
                        // player.
                        if (generation != playbackRequest) {
                            wav.fill(0)
                            result.error("playback_cancelled", "Playback cancelled", null)
                        } else player.play(wav, owner, session, call.argument<String>("id")!!, result)
                    }
                    return@execute
                }
                val value = when (call.method) {
                    "list" -> {
                        // Stored sessions are merged with live service state and the recovery
                        // lease. Flags are only taken from the service when its owner is this
                        // caller.
                        val sessions = store.list(owner).toMutableList()
                        val current = recovery.eligible(owner)
                        val active = NightSoundService.activeId
                            .takeIf { NightSoundService.activeOwner == owner }
                        val captured = NightSoundService.captureReady &&
                            NightSoundService.activeOwner == owner
                        val starting = NightSoundService.starting &&
                            NightSoundService.startingOwner == owner
                        // The session counts as recovering while capture is not ready and either
                        // the service reports recovery for this owner, or nothing is active or
                        // starting but an eligible lease exists.
                        val recovering = !captured && (NightSoundService.recovering &&
                            NightSoundService.activeOwner == owner ||
                            active == null && !starting && current != null)
                        // When the lease's session is not stored yet, a placeholder RUNNING entry
                        // is added. Its endedAt is built from startedAt + 1.
                        if (current != null && sessions.none {
                                it.optString("sessionId") == current.sessionId
                            }) {
                            sessions.add(
                                JSONObject()
                                    .put("sessionId", current.sessionId)
                                    .put("status", "RUNNING")
                                    .put("startedAt", NightSoundStore.time(current.startedAt))
                                    .put("endedAt", NightSoundStore.time(current.startedAt + 1))
                                    .put("plannedEndAt", NightSoundStore.time(current.plannedEndAt))
                                    .put("needsSync", false),
                            )
                        }
                        // The RUNNING entry for the active or leased session is flagged
                        // capturePending until the service reports captureReady.
                        sessions.forEach { item ->
                            if (!captured &&
                                item.optString("sessionId") == (active ?: current?.sessionId) &&
                                item.optString("status") == "RUNNING") {
                                item.put("capturePending", true)
                            }
                        }
                        val window = autoSchedule.config(bound)
                        // autoDue is true only when a window is configured and a scheduled session
                        // is current right now.
                        mapOf(
                            "activeId" to (active ?: current?.sessionId),
                            "starting" to starting,
                            "recovering" to recovering,
                            "captureReady" to captured,
                            "startFailure" to NightSoundService.failureFor(owner),
                            "sessions" to sessions.map(::native),
                            "autoBedMinutes" to window?.bedMinutes,
                            "autoWakeMinutes" to window?.wakeMinutes,
                            "autoDue" to (window != null &&
                                autoSchedule.current(bound, Instant.now(), ZoneId.systemDefault()) != null),
                        )
                    }
                    "ack" -> {
                        store.acknowledge(
                            owner,
                            session,
                            call.argument<Number>("revision")!!.toLong(),
                        )
                        null
                    }
                    "feedback" -> {
                        store.feedback(
                            owner,
                            session,
                            call.argument<String>("id")!!,
                            call.argument<String>("feedback")!!,
                        )
                        null
                    }
                    "updateClipMemory" -> {
                        store.updateClipMemory(
                            owner,
                            session,
                            call.argument<String>("id")!!,
                            call.argument<String>("tag"),
                            call.argument<Boolean>("favorite"),
                        )
                        null
                    }
                    "deleteClip" -> {
                        store.deleteClip(owner, session, call.argument<String>("id")!!)
                        null
                    }
                    "delete" -> {
                        store.delete(owner, session)
                        null
                    }
                    else -> throw IllegalArgumentException("unknown_method")
                }
                main.post { result.success(value) }
            } catch (_: ClipUnavailableException) {
                main.post { result.error("clip_unavailable", "本机没有保存这段声音，或片段已经过期", null) }
            } catch (_: Exception) {
                main.post { result.error("night_sound_unavailable", "记录暂时无法读取，片段可能已过期", null) }
            }
        }
    }

    /**
     * This converts recursively, so nested objects and arrays become maps and lists all the way
     * down. JSONObject.NULL becomes null.
     */
    private fun native(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith {
            native(value.get(it))
        }
        is JSONArray -> (0 until value.length()).map { native(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    // 16 kHz mono 16-bit PCM wrapped in a WAV header; the source PCM is wiped afterwards.
    private fun wav(pcm: ByteArray): ByteArray {
        // The header is 44 bytes. The RIFF size is 36 plus the data size. The fmt chunk is 16
        // bytes with PCM format 1 and one channel. The byte rate is 16000 × 2 = 32000 and the
        // block align is 2. For example, 32000 bytes of PCM give a 32044-byte array holding one
        // second of audio.
        val header = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + pcm.size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size)
            .put(pcm)
        // Once the PCM has been copied, only the returned array holds the audio. The play path
        // zeroes that array in turn when the request is cancelled.
        pcm.fill(0)
        return header.array()
    }

    /**
     * This marks a failed clip load, so the worker's catch can tell it apart from other store
     * errors.
     */
    private class ClipUnavailableException : Exception()
}
