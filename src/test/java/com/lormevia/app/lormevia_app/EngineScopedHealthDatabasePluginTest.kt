/*
 * Exercises EngineScopedHealthDatabasePlugin through sqflite's "com.tekartik.sqflite" channel.
 * Each engine() registers the generated plugins and then installs the scoped plugin, so two
 * engines in one process can both open the same health_history_v1.db. The helpers wrap dartCall:
 * healthPath builds the file path from getDatabasesPath, and open returns the database id from the
 * reply map. The tests cover a write from one engine waiting on another engine's transaction, an
 * open that arrives after the engine is destroyed, and deleteDatabase closing every engine's
 * handle.
 */
package com.lormevia.app.lormevia_app

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineScopedHealthDatabasePluginTest {
    private val context = RuntimeEnvironment.getApplication()

    /** An engine set up as the workers and MainActivity set theirs up. */
    private fun engine() = FlutterEngine(context).also {
        GeneratedPluginRegistrant.registerWith(it)
        EngineScopedHealthDatabasePlugin.install(it)
    }

    private fun FlutterEngine.sqflite(method: String, args: Map<String, Any?>) =
        dartCall("com.tekartik.sqflite", method, args)

    private fun healthPath(engine: FlutterEngine) =
        "${engine.sqflite("getDatabasesPath", emptyMap()).value}/health_history_v1.db"

    private fun FlutterEngine.open(path: String) =
        ((sqflite("openDatabase", mapOf("path" to path, "singleInstance" to true)).value as Map<*, *>)["id"] as Number).toInt()

    @Test
    fun writesFromTwoEnginesWaitForTheOpenTransactionAndBothReadTheRows() {
        val app = engine()
        val worker = engine()
        val path = healthPath(app)
        val appId = app.open(path)
        val workerId = worker.open(path)
        // The same path opened with singleInstance still gives each engine its own id.
        assertNotEquals(appId, workerId)

        app.sqflite("execute", mapOf("id" to appId, "sql" to "CREATE TABLE hr (ts INTEGER, bpm INTEGER)"))
        // BEGIN IMMEDIATE takes SQLite's write lock at once, and inTransaction marks the app's
        // handle as holding it.
        app.sqflite("execute", mapOf("id" to appId, "sql" to "BEGIN IMMEDIATE", "inTransaction" to true))
        val queued = worker.sqflite(
            "insert",
            mapOf("id" to workerId, "sql" to "INSERT INTO hr VALUES (?, ?)", "arguments" to listOf(2, 70)),
        )
        // The worker's insert is held unanswered while the app's transaction is open.
        assertFalse(queued.answered)
        val inTransaction = app.sqflite(
            "insert",
            mapOf("id" to appId, "sql" to "INSERT INTO hr VALUES (?, ?)", "arguments" to listOf(1, 64)),
        )
        // The app's own insert inside its transaction answers at once, with row id 1.
        assertEquals(1L, inTransaction.value)
        app.sqflite("execute", mapOf("id" to appId, "sql" to "COMMIT", "inTransaction" to false))
        // After COMMIT, idling the main looper lets the held insert run, and it answers with row
        // id 2.
        idleMain()
        assertEquals(2L, queued.value)

        val rows = worker.sqflite(
            "query",
            mapOf("id" to workerId, "sql" to "SELECT ts, bpm FROM hr WHERE bpm > ? ORDER BY ts", "arguments" to listOf(60)),
        ).value as Map<*, *>
        assertEquals(listOf("ts", "bpm"), rows["columns"])
        // The worker reads both rows, the app's as well as its own, with integers returned as
        // Long.
        assertEquals(listOf(listOf(1L, 64L), listOf(2L, 70L)), rows["rows"])
        assertTrue(app.sqflite("closeDatabase", mapOf("id" to appId)).answered)
        assertEquals(null, worker.sqflite("closeDatabase", mapOf("id" to workerId)).errorCode)
        app.destroy()
        worker.destroy()
    }

    @Test
    fun anOpenThatLandsAfterTheEngineDetachedIsAnsweredWithAnError() {
        val engine = engine()
        val path = healthPath(engine)
        // The plugin is fetched before destroy, so its handler can still be called once the engine
        // is gone.
        val plugin = engine.plugins.get(EngineScopedHealthDatabasePlugin::class.java) as EngineScopedHealthDatabasePlugin
        engine.destroy()
        val reply = Reply()
        plugin.onMethodCall(MethodCall("openDatabase", mapOf("path" to path)), reply)
        idleMain()
        // The late open is answered with the error code "sqlite_error".
        assertEquals("sqlite_error", reply.errorCode)
    }

    @Test
    fun deletingTheHealthDatabaseClosesEveryEnginesHandleFirst() {
        val app = engine()
        val worker = engine()
        val path = healthPath(app)
        val appId = app.open(path)
        val workerId = worker.open(path)
        app.sqflite("execute", mapOf("id" to appId, "sql" to "CREATE TABLE t (v TEXT)"))

        // The delete answers while the worker still holds a handle, and the file is gone
        // afterwards.
        assertTrue(app.sqflite("deleteDatabase", mapOf("path" to path)).answered)
        assertFalse(java.io.File(path).exists())
        // The worker's closed handle now fails its queries with "sqlite_error".
        assertEquals("sqlite_error", worker.sqflite("query", mapOf("id" to workerId, "sql" to "SELECT 1")).errorCode)
        app.destroy()
        worker.destroy()
    }
}
