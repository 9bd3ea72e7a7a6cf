package com.lormevia.app.lormevia_app.sleep

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Session journals and snore clips, one folder per owner bucket in no-backup storage. A journal is
 * the JSON object NightSoundJournalRestore reads; a clip is raw 16 kHz mono 16-bit PCM beside it.
 * Deleting a session leaves a tombstone, so a capture still running on it cannot write it back.
 */
class NightSoundStore(context: Context) {
    private val root = File(context.noBackupFilesDir, "night_sound")

    companion object {
        private val lock = Any()
        /** Clips not marked favorite are kept this many days. */
        const val CLIP_DAYS = 7L

        /** A stable opaque name for the owner, so no owner id is written to disk. */
        fun bucket(owner: String): String = MessageDigest.getInstance("SHA-256")
            .digest("night_sound:$owner".toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }

        fun time(ms: Long): String = Instant.ofEpochMilli(ms).toString()
    }

    fun list(owner: String): List<JSONObject> = synchronized(lock) {
        val bucket = bucket(owner)
        val now = System.currentTimeMillis()
        val files = File(root, bucket).listFiles { file -> file.name.endsWith(".json") }.orEmpty()
        files.mapNotNull { file ->
            val journal = try {
                JSONObject(file.readText())
            } catch (_: Exception) {
                return@mapNotNull null
            }
            if (journal.optBoolean("deleted", false)) return@mapNotNull null
            if (expire(bucket, journal, now)) write(bucket, journal)
            journal.put("needsSync", journal.optLong("revision", 0L) > journal.optLong("syncedRevision", 0L))
        }.sortedByDescending { it.optString("startedAt") }
    }

    /** Throws when the clip is absent or has expired. */
    fun clip(owner: String, sessionId: String, id: String): ByteArray = synchronized(lock) {
        val bucket = bucket(owner)
        val journal = journal(bucket, sessionId) ?: throw NoSuchElementException("session")
        if (expire(bucket, journal, System.currentTimeMillis())) write(bucket, journal)
        checkNotNull(journal.optJSONObject("localClips")?.optJSONObject(id)) { "clip" }
        clipFile(bucket, sessionId, id).readBytes()
    }

    /** Marks the session synced up to [revision]; a later change makes it need a sync again. */
    fun acknowledge(owner: String, sessionId: String, revision: Long) = edit(owner, sessionId) { journal ->
        val synced = minOf(revision, journal.optLong("revision", 0L))
        journal.put("syncedRevision", maxOf(synced, journal.optLong("syncedRevision", 0L)))
    }

    fun feedback(owner: String, sessionId: String, id: String, feedback: String) = edit(owner, sessionId) { journal ->
        require(feedback.isNotBlank())
        val snores = journal.optJSONArray("snores") ?: JSONArray()
        val snore = (0 until snores.length()).map(snores::getJSONObject).first { it.optString("id") == id }
        snore.put("feedback", feedback)
        journal.put("revision", journal.optLong("revision", 0L) + 1L)
    }

    /** A null tag clears the tag; a null favorite leaves it as it is. */
    fun updateClipMemory(owner: String, sessionId: String, id: String, tag: String?, favorite: Boolean?) =
        edit(owner, sessionId) { journal ->
            val clip = journal.optJSONObject("localClips")?.optJSONObject(id) ?: throw NoSuchElementException("clip")
            if (tag == null) clip.remove("tag") else clip.put("tag", tag)
            if (favorite != null) clip.put("favorite", favorite)
        }

    fun deleteClip(owner: String, sessionId: String, id: String) = edit(owner, sessionId) { journal ->
        journal.optJSONObject("localClips")?.remove(id)
        clipFile(bucket(owner), sessionId, id).delete()
    }

    fun delete(owner: String, sessionId: String) = synchronized(lock) {
        val bucket = bucket(owner)
        File(File(root, bucket), checkId(sessionId)).deleteRecursively()
        check(write(bucket, JSONObject().put("sessionId", sessionId).put("deleted", true)))
    }

    fun purge(owner: String) = synchronized(lock) {
        val folder = File(root, bucket(owner))
        check(folder.deleteRecursively() || !folder.exists())
    }

    /** The stored journal, tombstones included, or null. */
    internal fun journal(bucket: String, sessionId: String): JSONObject? = synchronized(lock) {
        val file = journalFile(bucket, sessionId)
        if (!file.exists()) null else JSONObject(file.readText())
    }

    /**
     * Writes a capture's journal; false when it was deleted meanwhile or the write failed. The
     * clips listed are the stored ones, which saveClip adds and the user edits.
     */
    internal fun save(bucket: String, journal: JSONObject): Boolean = synchronized(lock) {
        val stored = journal(bucket, journal.getString("sessionId"))
        if (stored?.optBoolean("deleted", false) == true) return false
        journal.put("syncedRevision", stored?.optLong("syncedRevision", 0L) ?: 0L)
        journal.put("localClips", stored?.optJSONObject("localClips") ?: JSONObject())
        write(bucket, journal)
    }

    /** Stores a clip's PCM and lists it in the session's stored journal under [entry]. */
    internal fun saveClip(bucket: String, sessionId: String, id: String, pcm: ByteArray, entry: JSONObject): Boolean =
        synchronized(lock) {
            try {
                val journal = journal(bucket, sessionId) ?: return false
                if (journal.optBoolean("deleted", false)) return false
                val file = clipFile(bucket, sessionId, id)
                file.parentFile?.mkdirs()
                file.writeBytes(pcm)
                val clips = journal.optJSONObject("localClips") ?: JSONObject().also { journal.put("localClips", it) }
                clips.put(id, entry)
                write(bucket, journal)
            } catch (_: Exception) {
                false
            }
        }

    private fun edit(owner: String, sessionId: String, change: (JSONObject) -> Unit) = synchronized(lock) {
        val bucket = bucket(owner)
        val journal = journal(bucket, sessionId) ?: throw NoSuchElementException("session")
        check(!journal.optBoolean("deleted", false))
        change(journal)
        check(write(bucket, journal))
    }

    /** Drops clips past their expiry unless marked favorite; true when any was dropped. */
    private fun expire(bucket: String, journal: JSONObject, now: Long): Boolean {
        val clips = journal.optJSONObject("localClips") ?: return false
        val expired = clips.keys().asSequence().toList().filter { id ->
            val clip = clips.getJSONObject(id)
            !clip.optBoolean("favorite", false) && clip.optLong("expiresAt", Long.MAX_VALUE) <= now
        }
        expired.forEach { id ->
            clips.remove(id)
            clipFile(bucket, journal.getString("sessionId"), id).delete()
        }
        return expired.isNotEmpty()
    }

    private fun write(bucket: String, journal: JSONObject): Boolean = try {
        val file = journalFile(bucket, journal.getString("sessionId"))
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeText(journal.toString())
        temp.renameTo(file)
    } catch (_: Exception) {
        false
    }

    private fun journalFile(bucket: String, sessionId: String) = File(File(root, bucket), checkId(sessionId) + ".json")

    private fun clipFile(bucket: String, sessionId: String, id: String) =
        File(File(File(root, bucket), checkId(sessionId)), checkId(id) + ".pcm")

    /** Session and clip ids are UUIDs, so no id can point outside the owner's folder. */
    private fun checkId(id: String): String = UUID.fromString(id).toString().also { require(it == id.lowercase()) }
}
