/*
 * Keeps two kinds of data in one SQLite database: history receipts that stay stored until they are
 * completed, and a log of raw uplink frames trimmed to the current local day. Receipts enter
 * through persist under a caller-supplied id (receiptId gives a stable one). pending reads them
 * back oldest first, noteDeliveryAttempt stamps a delivery time that pending can filter on, and
 * complete deletes them. Raw frames go in through appendRawUplink and come out as text lines from
 * todayRawUplinks, and both methods purge rows from before local midnight. Each public instance
 * method is @Synchronized on the store, and most of them turn failures into a default return
 * value.
 */
package com.lormevia.app.lormevia_app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * The helper is built on the application context, so the store does not hold on to whatever
 * context is passed in.
 */
class F01HistoryInboxStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "f01_history_inbox.db"
        /**
         * Version 2 added the raw_uplinks table and version 3 added the device/metric index. A
         * bump here needs a matching guarded step in onUpgrade.
         */
        private const val DATABASE_VERSION = 3
        private const val TABLE_RECEIPTS = "history_receipts"
        private const val TABLE_RAW_UPLINKS = "raw_uplinks"
        // Rows delivered within this window are skipped by pending(onlyUndelivered = true).
        private const val REDELIVERY_GRACE_MS = 30 * 1000L
        /**
         * Counts every try, including the first, so persist retries a lock failure once at most,
         * after one PERSIST_RETRY_DELAY_MS sleep.
         */
        private const val MAX_PERSIST_ATTEMPTS = 2
        private const val PERSIST_RETRY_DELAY_MS = 80L
        // Upper bound on stored receipts; persist fails once it is reached.
        private const val MAX_PENDING_RECEIPTS = 20_000L

        // Stable key: the same device, command and payload always hash to the same id.
        fun receiptId(deviceId: String, command: String, rawPayload: String): String {
            // The command is upper-cased, so "sync" and "SYNC" give the same id. Device id and
            // payload are used as given, so their case still matters.
            val material = "$deviceId|${command.uppercase()}|$rawPayload"
            val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
            // SHA-256 yields 32 bytes, which become 64 lowercase hex characters.
            return digest.joinToString("") { byte -> "%02x".format(byte) }
        }
    }

    init {
        // Write-ahead logging lets reads in pending run next to a write. It is set in init so it
        // is in place before the first database open.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            db.execPerConnectionSQL("PRAGMA synchronous=FULL", null)
        } else {
            db.rawQuery("PRAGMA synchronous=FULL", null).use { cursor -> cursor.moveToFirst() }
            db.rawQuery("PRAGMA busy_timeout=1500", null).use { cursor -> cursor.moveToFirst() }
        }
    }

    /**
     * Builds the full current schema, so a fresh install at version 3 never goes through
     * onUpgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_RECEIPTS (
              receipt_id TEXT PRIMARY KEY NOT NULL,
              device_id TEXT NOT NULL,
              session_id INTEGER NOT NULL,
              command TEXT NOT NULL,
              metric TEXT NOT NULL,
              raw_payload TEXT NOT NULL,
              events_json TEXT NOT NULL,
              created_at_ms INTEGER NOT NULL,
              delivery_attempts INTEGER NOT NULL DEFAULT 0,
              last_delivery_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX idx_f01_history_inbox_created ON $TABLE_RECEIPTS(created_at_ms)")
        createMetricDeliveryIndex(db)
        createRawUplinkTable(db)
    }

    /**
     * Each step is guarded by oldVersion, so a version 1 database runs both steps. IF NOT EXISTS
     * makes running a step again harmless.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            createRawUplinkTable(db)
        }
        if (oldVersion < 3) {
            createMetricDeliveryIndex(db)
        }
    }

    /**
     * The column order matches the correlated subquery in pending(metricHeadsOnly), which looks up
     * older rows by device, metric and time.
     */
    private fun createMetricDeliveryIndex(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_f01_history_metric_head ON $TABLE_RECEIPTS(device_id,metric,created_at_ms)")
    }

    private fun createRawUplinkTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_RAW_UPLINKS (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              device_id TEXT NOT NULL,
              session_id INTEGER NOT NULL,
              source TEXT NOT NULL,
              phase TEXT NOT NULL,
              raw_frame TEXT NOT NULL,
              created_at_ms INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_f01_raw_uplinks_created ON $TABLE_RAW_UPLINKS(created_at_ms)")
    }

    // Cached start-of-today epoch ms. Refreshed only when the clock leaves the cached
    // day, so most calls skip the Calendar work.
    @Volatile private var cachedStartOfTodayMs: Long = 0L
    /**
     * Exclusive end of the cached day. Both fields start at 0, so the first call fails the now <
     * nextDay check and fills the cache.
     */
    @Volatile private var cachedNextDayMidnightMs: Long = 0L
    /**
     * Day start of the last raw-uplink purge in this process. Its starting 0 makes the first
     * append after launch purge old rows.
     */
    @Volatile private var lastCleanupDayStartMs: Long = 0L

    /**
     * Returns local midnight for now. For example, a now of 15:30 local gives today 00:00 and
     * caches the following midnight as the end of the range.
     */
    private fun startOfTodayEpochMs(now: Long): Long {
        val start = cachedStartOfTodayMs
        val nextDay = cachedNextDayMidnightMs
        if (start <= now && now < nextDay) return start
        val cal = java.util.Calendar.getInstance()
        cal.timeInMillis = now
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        val freshStart = cal.timeInMillis
        // The day is added through Calendar rather than as a fixed 86,400,000 ms, so days with a
        // clock shift get their real length.
        cal.add(java.util.Calendar.DAY_OF_YEAR, 1)
        cachedStartOfTodayMs = freshStart
        cachedNextDayMidnightMs = cal.timeInMillis
        return freshStart
    }

    /**
     * Purge and insert share one transaction. Any exception, including one from insertOrThrow,
     * rolls the transaction back and comes out as false.
     */
    @Synchronized
    fun appendRawUplink(
        deviceId: String,
        sessionId: Long,
        source: String,
        phase: String,
        rawFrame: String,
    ): Boolean {
        return runCatching {
            val now = System.currentTimeMillis()
            val startOfToday = startOfTodayEpochMs(now)
            val db = writableDatabase
            db.beginTransaction()
            try {
                // Old frames are purged at most once per local day here. todayRawUplinks purges on
                // each call.
                if (lastCleanupDayStartMs != startOfToday) {
                    db.delete(
                        TABLE_RAW_UPLINKS,
                        "created_at_ms<?",
                        arrayOf(startOfToday.toString()),
                    )
                    lastCleanupDayStartMs = startOfToday
                }
                db.insertOrThrow(TABLE_RAW_UPLINKS, null, ContentValues().apply {
                    put("device_id", deviceId)
                    put("session_id", sessionId)
                    put("source", source)
                    put("phase", phase)
                    put("raw_frame", rawFrame)
                    put("created_at_ms", now)
                })
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }.isSuccess
    }

    /**
     * Returns an empty list on any failure. It uses the writable database because it deletes
     * frames from before today before reading.
     */
    @Synchronized
    fun todayRawUplinks(): List<String> {
        return runCatching {
            val now = System.currentTimeMillis()
            val startOfToday = startOfTodayEpochMs(now)
            val db = writableDatabase
            db.delete(
                TABLE_RAW_UPLINKS,
                "created_at_ms<?",
                arrayOf(startOfToday.toString()),
            )
            lastCleanupDayStartMs = startOfToday
            // Frames with the same millisecond are tie-broken by id, so they come back in insert
            // order.
            db.query(
                TABLE_RAW_UPLINKS,
                arrayOf("created_at_ms", "device_id", "session_id", "source", "phase", "raw_frame"),
                "created_at_ms>=?",
                arrayOf(startOfToday.toString()),
                null,
                null,
                "created_at_ms ASC, id ASC",
            ).use { cursor ->
                val lines = mutableListOf<String>()
                while (cursor.moveToNext()) {
                    // Each line has the form "<created_at_ms> | F01_UPLINK device=A session=7
                    // source=S phase=P raw=R".
                    lines.add(
                        "${cursor.getLong(0)} | F01_UPLINK device=${cursor.getString(1)} session=${cursor.getLong(2)} source=${cursor.getString(3)} phase=${cursor.getString(4)} raw=${cursor.getString(5)}"
                    )
                }
                lines
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Events are serialized once, before the retry loop. Inside a transaction, an id that is
     * already stored counts as success. A new id is rejected when the table holds
     * MAX_PENDING_RECEIPTS rows. Only lock failures are retried.
     */
    @Synchronized
    fun persist(
        receiptId: String,
        deviceId: String,
        sessionId: Long,
        command: String,
        metric: String,
        rawPayload: String,
        events: List<Map<String, Any?>>,
    ): F01HistoryInboxPersistResult {
        val eventsJson =
            try {
                eventsToJson(events)
            } catch (error: Throwable) {
                // An attempts value of 0 tells the caller the database was never touched.
                return F01HistoryInboxPersistResult(
                    persisted = false,
                    attempts = 0,
                    failureReason = describeFailure(error),
                )
            }

        var attempt = 1
        var lastFailure: Throwable? = null
        while (true) {
            try {
                val db = writableDatabase
                db.beginTransaction()
                try {
                    // When the id is already stored, the old row and its delivery_attempts stay as
                    // they are. The result is still persisted = true, so a repeat persist never
                    // overwrites a receipt.
                    val exists = db.rawQuery(
                        "SELECT 1 FROM $TABLE_RECEIPTS WHERE receipt_id=? LIMIT 1",
                        arrayOf(receiptId),
                    ).use { it.moveToFirst() }
                    if (!exists) {
                        // Bound storage: reject new receipts once the cap is reached.
                        val pending = db.rawQuery(
                            "SELECT COUNT(*) FROM $TABLE_RECEIPTS",
                            null,
                        ).use { if (it.moveToFirst()) it.getLong(0) else 0L }
                        // The throw skips setTransactionSuccessful, so the transaction rolls back.
                        // A full inbox is not a lock failure, so it is never retried, and the
                        // reason reads "IllegalStateException:F01 history inbox is full".
                        if (pending >= MAX_PENDING_RECEIPTS) {
                            throw IllegalStateException("F01 history inbox is full")
                        }
                        db.insertOrThrow(
                            TABLE_RECEIPTS,
                            null,
                            ContentValues().apply {
                                put("receipt_id", receiptId)
                                put("device_id", deviceId)
                                put("session_id", sessionId)
                                put("command", command)
                                put("metric", metric)
                                put("raw_payload", rawPayload)
                                put("events_json", eventsJson)
                                // The insert time decides where the receipt falls in pending's
                                // oldest-first order.
                                put("created_at_ms", System.currentTimeMillis())
                            },
                        )
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                return F01HistoryInboxPersistResult(
                    persisted = true,
                    attempts = attempt,
                )
            } catch (error: Throwable) {
                lastFailure = error
                // Example: a lock failure on try 1 sleeps 80 ms and moves to attempt 2. A second
                // failure breaks out with attempts = 2. Any other error breaks out at once.
                if (attempt >= MAX_PERSIST_ATTEMPTS || !isDatabaseLockFailure(error)) break
                try {
                    Thread.sleep(PERSIST_RETRY_DELAY_MS)
                    attempt += 1
                } catch (interrupted: InterruptedException) {
                    // Restoring the interrupt flag lets callers see the interrupt. The failure
                    // reason becomes InterruptedException.
                    Thread.currentThread().interrupt()
                    lastFailure = interrupted
                    break
                }
            }
        }

        return F01HistoryInboxPersistResult(
            persisted = false,
            attempts = attempt,
            failureReason = lastFailure?.let(::describeFailure) ?: "unknown",
        )
    }

    /**
     * Walks the whole cause chain, so a lock exception wrapped inside another exception still
     * counts.
     */
    private fun isDatabaseLockFailure(error: Throwable?): Boolean {
        var cursor = error
        while (cursor != null) {
            if (cursor is SQLiteDatabaseLockedException) return true
            cursor = cursor.cause
        }
        return false
    }

    private fun describeFailure(error: Throwable): String {
        // Only the root cause is described. Newlines become spaces and the message is cut to 160
        // characters. With no message the result is just the class name.
        val root = generateSequence(error) { it.cause }.last()
        val message =
            root.message
                ?.replace('\n', ' ')
                ?.take(160)
                .orEmpty()
        val className = root.javaClass.simpleName
        return if (message.isEmpty()) className else "$className:$message"
    }

    // Returns stored receipts, oldest first. With [onlyUndelivered] rows delivered within
    // REDELIVERY_GRACE_MS are skipped; with [metricHeadsOnly] only the oldest receipt per
    // device/metric is returned.
    @Synchronized
    fun pending(
        limit: Int = 256,
        onlyUndelivered: Boolean = false,
        metricHeadsOnly: Boolean = false,
    ): List<F01HistoryInboxDelivery> {
        // A query or parse failure returns an empty list, the same as an empty inbox.
        return runCatching {
            val db = readableDatabase
            val columns = arrayOf("receipt_id", "command", "metric", "raw_payload", "events_json")
            // Both filters are ANDed on the same row. If a metric's head receipt was delivered
            // within the grace window, that metric returns nothing, because the next row is not a
            // head. The rowid tie-break leaves exactly one head per device/metric.
            val selectionParts =
                listOfNotNull(
                    if (onlyUndelivered) "(last_delivery_at_ms=0 OR last_delivery_at_ms<?)" else null,
                    if (metricHeadsOnly) {
                        // Keep a row only if no older receipt exists for the same device/metric.
                        "NOT EXISTS (" +
                            "SELECT 1 FROM $TABLE_RECEIPTS older " +
                            "WHERE older.device_id=$TABLE_RECEIPTS.device_id " +
                            "AND older.metric=$TABLE_RECEIPTS.metric " +
                            "AND (" +
                            "older.created_at_ms<$TABLE_RECEIPTS.created_at_ms " +
                            "OR (older.created_at_ms=$TABLE_RECEIPTS.created_at_ms " +
                            "AND older.rowid<$TABLE_RECEIPTS.rowid)" +
                            "))"
                    } else {
                        null
                    },
                )
            // With neither flag set the selection is null and every row qualifies.
            val selection = selectionParts.takeIf { it.isNotEmpty() }?.joinToString(" AND ")
            val selectionArgs =
                if (onlyUndelivered) {
                    // Example: at now = 100,000 the cutoff is 70,000. A row last delivered at
                    // 80,000 is skipped, one delivered at 60,000 is returned, and 0 means it was
                    // never attempted.
                    arrayOf((System.currentTimeMillis() - REDELIVERY_GRACE_MS).toString())
                } else {
                    null
                }
            // The limit is clamped to the range 1 to 1000, so 0 becomes 1 and 5000 becomes 1000.
            db.query(
                TABLE_RECEIPTS,
                columns,
                selection,
                selectionArgs,
                null,
                null,
                "created_at_ms ASC, rowid ASC",
                limit.coerceIn(1, 1000).toString(),
            ).use { cursor ->
                val out = mutableListOf<F01HistoryInboxDelivery>()
                while (cursor.moveToNext()) {
                    val cmd = cursor.getString(1)
                    out.add(
                        F01HistoryInboxDelivery(
                            receiptId = cursor.getString(0),
                            command = cmd,
                            metric = cursor.getString(2),
                            rawPayload = cursor.getString(3),
                            events = eventsFromJson(cursor.getString(4)),
                            replayed = true,
                        ),
                    )
                }
                out
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The NOCASE match counts rows whose device id differs only in case. COUNT always yields a
     * row, so null only means the query failed. Delivered and undelivered receipts are both
     * counted.
     */
    @Synchronized
    fun pendingCountForDevice(deviceId: String): Int? {
        return runCatching {
            readableDatabase.rawQuery(
                "SELECT COUNT(*) FROM $TABLE_RECEIPTS WHERE device_id=? COLLATE NOCASE",
                arrayOf(deviceId),
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else null
            }
        }.getOrNull()
    }

    /**
     * Errors are ignored, and an unknown id updates nothing. The timestamp set here is what
     * pending(onlyUndelivered) compares against the grace cutoff.
     */
    @Synchronized
    fun noteDeliveryAttempt(receiptId: String) {
        runCatching {
            writableDatabase.execSQL(
                "UPDATE $TABLE_RECEIPTS SET delivery_attempts=delivery_attempts+1,last_delivery_at_ms=? WHERE receipt_id=?",
                arrayOf<Any?>(System.currentTimeMillis(), receiptId),
            )
        }
    }

    // Removes the receipt; returns true if a row was deleted.
    @Synchronized
    fun complete(receiptId: String): Boolean {
        // Returns false both for an unknown id and for a database error.
        return runCatching {
            writableDatabase.delete(TABLE_RECEIPTS, "receipt_id=?", arrayOf(receiptId)) > 0
        }.getOrDefault(false)
    }

    /**
     * org.json converts nested maps and lists while building each object. Anything it rejects
     * throws, and persist reports that with zero attempts.
     */
    private fun eventsToJson(events: List<Map<String, Any?>>): String {
        val arr = JSONArray()
        for (event in events) {
            arr.put(JSONObject(event))
        }
        return arr.toString()
    }

    /**
     * Reverses eventsToJson. Numeric values come back as the types the JSON parser picks, which
     * may differ from the types that were stored.
     */
    private fun eventsFromJson(raw: String): List<Map<String, Any?>> {
        val arr = JSONArray(raw)
        val out = ArrayList<Map<String, Any?>>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            out.add(jsonObjectToMap(obj))
        }
        return out
    }

    private fun jsonObjectToMap(value: JSONObject): Map<String, Any?> {
        val out = mutableMapOf<String, Any?>()
        val keys = value.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            out[key] = jsonValue(value.opt(key))
        }
        return out
    }

    private fun jsonValue(value: Any?): Any? {
        return when (value) {
            // The JSONObject.NULL sentinel is turned back into a Kotlin null.
            null, JSONObject.NULL -> null
            is JSONObject -> jsonObjectToMap(value)
            is JSONArray ->
                ArrayList<Any?>(value.length()).also { list ->
                    for (index in 0 until value.length()) {
                        // Recurses, so arrays and objects nested to any depth become lists and
                        // maps.
                        list.add(jsonValue(value.opt(index)))
                    }
                }
            else -> value
        }
    }
}
