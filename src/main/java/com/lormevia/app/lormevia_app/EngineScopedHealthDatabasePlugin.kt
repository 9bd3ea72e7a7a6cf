/*
 * Wraps the sqflite plugin so that handles opened on health database paths are tracked per engine
 * in a lease, while every other call goes straight to the base plugin. Writes on owned handles
 * pass through one write gate shared by all instances and then run on the main thread. The gate is
 * told whether each write finished and whenever a handle is closed. Opening an owned path claims
 * the returned id. Deleting an owned path first closes the owned handles of every attached engine,
 * and detaching closes whatever the lease still holds.
 */
package com.lormevia.app.lormevia_app

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tekartik.sqflite.SqflitePlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicInteger

/**
 * Sqflite plugin that tracks health database handles per engine, serializes writes
 * to them and closes them when the engine detaches or the database is deleted.
 */
class EngineScopedHealthDatabasePlugin : SqflitePlugin() {
    private val lease = HealthDatabaseEngineLease()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        super.onAttachedToEngine(binding)
        synchronized(owners) { owners.add(this) }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The id is read only from map arguments and goes through Number, so Int and Long ids both
        // match; other argument shapes give null and fall through to the later branches.
        val id = (call.arguments as? Map<*, *>)?.get("id")
            ?.let { (it as? Number)?.toInt() }
        if (id != null && lease.owns(id)) {
            // Closing an owned handle goes through closeOwnedHandle so the write gate hears about
            // it.
            if (call.method == "closeDatabase") {
                lease.forget(id)
                return closeOwnedHandle(id, result)
            }
            val writeOperation = call.method in setOf("execute", "insert", "update", "batch") ||
                (
                    call.method == "query" &&
                        call.argument<String>("sql")?.trim().orEmpty()
                            .let { it.startsWith("PRAGMA", ignoreCase = true) && it.contains('=') }
                    )
            if (writeOperation) {
                // The first lambda replies with the closed-handle error when the gate invokes it.
                // The second receives finish, and each of its paths calls finish once with whether
                // the write succeeded.
                writeGate.submit(
                    id,
                    call.argument<Boolean>("inTransaction"),
                    {
                        mainHandler.post {
                            result.error("sqlite_error", "Health database handle closed", null)
                        }
                    },
                ) { finish ->
                    mainHandler.post {
                        // The lease may have dropped the id while the write waited, through
                        // closeDatabase, detach or delete, so ownership is checked again on the
                        // main thread.
                        if (!lease.owns(id)) {
                            finish(false)
                            return@post result.error(
                                "sqlite_error",
                                "Health database handle closed",
                                null,
                            )
                        }
                        // The admitted call goes straight to the base plugin, so it is not routed
                        // or gated a second time.
                        executeAdmitted(
                            call,
                            object : MethodChannel.Result {
                                override fun success(value: Any?) {
                                    finish(true)
                                    result.success(value)
                                }

                                override fun error(
                                    code: String,
                                    message: String?,
                                    details: Any?,
                                ) {
                                    finish(false)
                                    result.error(code, message, details)
                                }

                                override fun notImplemented() {
                                    finish(false)
                                    result.notImplemented()
                                }
                            },
                        )
                    }
                }
                return
            }
        }
        if (call.method == "deleteDatabase" && HealthDatabaseEngineLease.ownsPath(call.argument<String>("path"))) {
            // Handles are released from all owners under the owners lock. With none open, the
            // delete runs at once.
            val handles = synchronized(owners) {
                owners.flatMap { owner -> owner.lease.releaseHandles().map { owner to it.toInt() } }
            }
            if (handles.isEmpty()) return super.onMethodCall(call, result)
            // Delete only after every engine's handle on this database has closed.
            val remaining = AtomicInteger(handles.size)
            handles.forEach { (owner, handleId) ->
                owner.closeOwnedHandle(handleId, null) {
                    if (remaining.decrementAndGet() == 0) deleteAfterClose(call, result)
                }
            }
            return
        }
        if (call.method == "openDatabase" && HealthDatabaseEngineLease.ownsPath(call.argument<String>("path"))) {
            // A copy of the arguments is made with singleInstance forced to false before it is
            // forwarded.
            val reusableOptions = (call.arguments as Map<*, *>).entries
                .associate { (key, value) -> key.toString() to value }
                .toMutableMap()
                .apply { put("singleInstance", false) }
            return super.onMethodCall(
                MethodCall(call.method, reusableOptions),
                object : MethodChannel.Result {
                    override fun success(value: Any?) {
                        // The opened id is accepted either as the map's "id" entry or as a bare
                        // number.
                        val openedId = ((value as? Map<*, *>)?.get("id") as? Number)
                            ?: (value as? Number)
                        openedId?.toInt()?.let { handleId ->
                            if (!lease.claim(handleId)) {
                                return closeOwnedHandle(handleId, null) {
                                    result.error("sqlite_error", "Health database handle closed", null)
                                }
                            }
                        }
                        result.success(value)
                    }

                    override fun error(code: String, message: String?, details: Any?) =
                        result.error(code, message, details)

                    override fun notImplemented() = result.notImplemented()
                },
            )
        }
        // An id the lease does not own is still forgotten before the base plugin closes it.
        if (call.method == "closeDatabase") {
            call.argument<Number>("id")?.let { lease.forget(it.toInt()) }
        }
        super.onMethodCall(call, result)
    }

    /**
     * Forwards to the base plugin, skipping this class's routing.
     */
    private fun deleteAfterClose(call: MethodCall, result: MethodChannel.Result) {
        super.onMethodCall(call, result)
    }

    /**
     * Forwards to the base plugin, skipping this class's routing and the write gate.
     */
    private fun executeAdmitted(call: MethodCall, result: MethodChannel.Result) {
        super.onMethodCall(call, result)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The instance leaves owners first, so a delete running at the same time no longer
        // collects its handles. Those handles are then closed before the base plugin tears down.
        synchronized(owners) { owners.remove(this) }
        lease.detach().forEach { closeOwnedHandle(it.toInt(), null) }
        super.onDetachedFromEngine(binding)
    }

    private fun closeOwnedHandle(
        id: Int,
        result: MethodChannel.Result?,
        didClose: () -> Unit = {},
    ) {
        // Each outcome of the base close notifies the write gate, logs, runs didClose and only
        // then replies to result, if one was given.
        super.onMethodCall(
            MethodCall("closeDatabase", mapOf("id" to id)),
            object : MethodChannel.Result {
                override fun success(value: Any?) {
                    writeGate.closed(id)
                    Log.i(TAG, "engine_detach_closed healthHandle=$id")
                    didClose()
                    result?.success(value)
                }

                override fun error(code: String, message: String?, details: Any?) {
                    writeGate.closed(id)
                    Log.w(TAG, "engine_detach_close_failed healthHandle=$id code=$code")
                    didClose()
                    result?.error(code, message, details)
                }

                override fun notImplemented() {
                    writeGate.closed(id)
                    Log.w(TAG, "engine_detach_close_unavailable healthHandle=$id")
                    didClose()
                    result?.notImplemented()
                }
            },
        )
    }

    companion object {
        private const val TAG = "HealthDatabaseOwner"
        /**
         * Shared across engines and only touched inside synchronized(owners).
         */
        private val owners = linkedSetOf<EngineScopedHealthDatabasePlugin>()
        internal val writeGate = HealthDatabaseWriteGate()

        /**
         * Replaces the engine's default SqflitePlugin, and does nothing if this plugin is already
         * registered.
         */
        fun install(engine: FlutterEngine) {
            if (engine.plugins.has(EngineScopedHealthDatabasePlugin::class.java)) return
            engine.plugins.remove(SqflitePlugin::class.java)
            engine.plugins.add(EngineScopedHealthDatabasePlugin())
        }
    }
}
