/*
 * Plays one audio clip held in memory through MediaPlayer and reports each state change as a
 * snapshot map through the changed callback. play stops any earlier playback, feeds the bytes in
 * through a MediaDataSource, and holds the channel result until the player is prepared, fails,
 * times out or is stopped. The generation counter makes listeners and delayed tasks from an older
 * play ignore themselves, while progressEpoch ends the 250 ms progress chain. ownerIsCurrent is
 * checked before playing, on prepare, on each tick and on resume.
 */
package com.lormevia.app.lormevia_app.sleep

import android.media.AudioAttributes
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.os.Handler
import io.flutter.plugin.common.MethodChannel

class NightSoundPlayer(
    private val main: Handler,
    private val ownerIsCurrent: (String) -> Boolean,
    private val changed: (Map<String, Any?>) -> Unit,
) {
    private var owner = ""
    private var session = ""
    private var clip = ""
    /**
     * One of idle, loading, playing, paused, completed or failed; the progress ticker only runs
     * while it is playing.
     */
    private var state = "idle"
    private var position = 0
    private var duration = 0
    private var failure: String? = null
    private var player: MediaPlayer? = null
    private var source: MediaDataSource? = null
    /**
     * The play call's result, answered once: success when prepared, or an error from stop or fail,
     * then cleared.
     */
    private var pending: MethodChannel.Result? = null
    // Bumped on every stop so callbacks from an older playback are ignored.
    private var generation = 0L
    // Bumped whenever the progress ticker must be restarted or halted.
    private var progressEpoch = 0L
    fun snapshot(): Map<String, Any?> = mapOf("owner" to owner, "sessionId" to session, "clipId" to clip, "state" to state, "positionMs" to position, "durationMs" to duration, "failure" to failure)
    private fun publish() = changed(snapshot())
    /**
     * Bumping progressEpoch halts any queued tick, and closing the source zeroes the clip bytes.
     */
    private fun release() {
        progressEpoch++
        player?.release()
        player = null
        source?.close()
        source = null
    }
    fun stop() {
        generation++
        pending?.error("playback_cancelled", "Playback cancelled", null)
        pending = null
        release()
        state = "idle"
        position = 0
        duration = 0
        failure = null
        publish()
    }
    /**
     * Unlike stop, generation is left as is, and owner, session, clip and position stay in the
     * snapshot.
     */
    private fun fail() {
        pending?.error("playback_failed", "Unable to play this clip", null)
        pending = null
        release()
        state = "failed"
        failure = "playback_failed"
        publish()
    }
    fun play(bytes: ByteArray, requestedOwner: String, sessionId: String, clipId: String, result: MethodChannel.Result) {
        if (!ownerIsCurrent(requestedOwner)) {
            bytes.fill(0)
            result.error("account_changed", "Account changed", null)
            return
        }
        stop()
        // Read after stop, so callbacks of this play match only until the next stop.
        val request = generation
        owner = requestedOwner
        session = sessionId
        clip = clipId
        state = "loading"
        pending = result
        publish()
        source = object : MediaDataSource() {
            override fun getSize() = bytes.size.toLong()
            override fun readAt(at: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                if (at < 0 || at >= bytes.size) return -1
                // For a 100 byte clip, reading at 90 with size 32 copies min(32, 10) = 10 bytes;
                // reading at 100 returns -1 as end of data.
                val count = minOf(size, bytes.size - at.toInt())
                System.arraycopy(bytes, at.toInt(), buffer, offset, count)
                return count
            }
            override fun close() = bytes.fill(0)
        }
        try {
            val created = MediaPlayer()
            created.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            created.setDataSource(source!!)
            created.setOnPreparedListener { player ->
                if (request != generation) return@setOnPreparedListener
                if (!ownerIsCurrent(owner)) {
                    player.stop()
                    return@setOnPreparedListener
                }
                try {
                    // A negative duration from the player is reported as 0.
                    duration = maxOf(player.duration, 0)
                    player.start()
                    state = "playing"
                    pending?.success(null)
                    pending = null
                    publish()
                    progressEpoch++
                    tick(request, progressEpoch)
                } catch (_: RuntimeException) {
                    fail()
                }
            }
            created.setOnCompletionListener { player ->
                if (request != generation) return@setOnCompletionListener
                position = player.duration
                state = "completed"
                player.release()
                publish()
            }
            // Returning true marks the error as handled, so the completion listener is not called
            // for it.
            created.setOnErrorListener { _, _, _ ->
                if (request == generation) fail()
                true
            }
            created.prepareAsync()
            player = created
            // If this same play is still loading after 5 seconds, it is failed.
            main.postDelayed({ if (request == generation && state == "loading") fail() }, 5_000)
        } catch (_: Exception) {
            fail()
        }
    }
    /**
     * Each run re-posts itself with the same request and epoch, so the chain stops as soon as
     * either one changes or the state leaves playing.
     */
    private fun tick(request: Long, epoch: Long) {
        main.postDelayed({
            if (request != generation || epoch != progressEpoch || state != "playing") return@postDelayed
            if (!ownerIsCurrent(owner)) {
                stop()
                return@postDelayed
            }
            try {
                position = player?.currentPosition ?: position
                publish()
                tick(request, epoch)
            } catch (_: RuntimeException) {
                fail()
            }
        }, 250)
    }
    fun pause() {
        if (state != "playing") return
        try {
            player?.pause()
            position = player?.currentPosition ?: position
            progressEpoch++
            state = "paused"
            publish()
        } catch (_: RuntimeException) { fail() }
    }
    fun resume() {
        if (state != "paused") return
        if (!ownerIsCurrent(owner)) {
            stop()
            return
        }
        try {
            player?.start()
            state = "playing"
            publish()
            progressEpoch++
            tick(generation, progressEpoch)
        } catch (_: RuntimeException) { fail() }
    }
}
