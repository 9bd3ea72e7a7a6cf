/*
 * Keeps one shared instance each of the SXR, RW and SR09 BLE controllers, plus one operation lease
 * flag and, per vendor, maps of event and UI-status callbacks keyed by owner. Each time a sink is
 * attached or detached, the matching controller gets a single fan-out callback over every sink
 * registered at that moment, or null once none remain. restoreSelectedGuardian reads the stored
 * vendor choice, stops the other guardians and starts at most one. The controller getters and the
 * sink setters create their controller on first use and record the application context.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.os.UserManager
import android.util.Log
import com.lormevia.app.lormevia_app.sr09.Sr09BleController
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object NativeBleRuntime {
    private const val EVENT_TRACE_TAG = "BleEventChain"

    /**
     * Volatile so the unlocked fast path in the getters sees an instance that was published inside
     * the synchronized block.
     */
    @Volatile
    private var sxrInstance: SxrBleController? = null

    @Volatile
    private var rwInstance: RwBleController? = null

    @Volatile
    private var sr09Instance: Sr09BleController? = null

    @Volatile
    private var appContext: Context? = null

    /**
     * True while some caller holds the lease. Only a false-to-true switch succeeds, so a second
     * tryAcquireOperationLease fails until releaseOperationLease runs.
     */
    private val operationLeased = AtomicBoolean(false)
    /**
     * Insertion-ordered maps, so sinks are called in the order they were registered. Registering
     * the same owner again replaces its sink but keeps its place.
     */
    private val sxrEventSinks = linkedMapOf<Any, ((Map<String, Any?>) -> Unit)>()
    /**
     * Kept in step with sxrEventSinks by setSxrEventSink. A null id is stored as a real value.
     */
    private val sxrSubscriptionIds = linkedMapOf<Any, String?>()
    private val sxrUiSinks = linkedMapOf<Any, ((Map<String, Any?>) -> Unit)>()
    private val rwEventSinks = linkedMapOf<Any, ((Map<String, Any?>) -> Unit)>()
    private val rwUiSinks = linkedMapOf<Any, ((Map<String, Any?>) -> Unit)>()
    private val sr09EventSinks = linkedMapOf<Any, ((Map<String, Any?>) -> Unit)>()
    private val sr09UiSinks = linkedMapOf<Any, ((Map<String, Any?>) -> Unit)>()

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Double-checked creation. Only the context from the first call builds the controller;
     * contexts passed later are ignored once the instance exists.
     */
    fun sxr(context: Context): SxrBleController {
        sxrInstance?.let { return it }
        return synchronized(this) {
            sxrInstance ?: SxrBleController(context.applicationContext).also {
                appContext = context.applicationContext
                sxrInstance = it
            }
        }
    }

    fun rw(context: Context): RwBleController {
        rwInstance?.let { return it }
        return synchronized(this) {
            rwInstance ?: RwBleController(context.applicationContext).also {
                appContext = context.applicationContext
                rwInstance = it
            }
        }
    }

    fun sr09(context: Context): Sr09BleController {
        sr09Instance?.let { return it }
        return synchronized(this) {
            sr09Instance ?: Sr09BleController(context.applicationContext).also {
                appContext = context.applicationContext
                sr09Instance = it
            }
        }
    }

    fun tryAcquireOperationLease(): Boolean {
        return operationLeased.compareAndSet(false, true)
    }

    fun releaseOperationLease() {
        operationLeased.set(false)
    }

    /**
     * Returns "locked" before user unlock because SharedPreferences kept in credential-protected
     * storage cannot be read until then.
     */
    fun restoreSelectedGuardian(context: Context, reason: String): String {
        val resetContext = context.applicationContext
        if (!isUserUnlocked(resetContext)) {
            return "locked"
        }
        initialize(resetContext)
        // A missing or unrecognised stored vendor falls through to "none".
        val selected = selectedGuardianForVendor(
            resetContext
                .getSharedPreferences("lormevia_ble", Context.MODE_PRIVATE)
                .getString("active_vendor", "")
        )
        return when (selected) {
            "sr09" -> {
                sxrInstance?.stopDeviceGuardian()
                rwInstance?.stopDeviceGuardian()
                // sr09() builds the controller if needed. The stop calls use ?. so controllers
                // that don't exist yet are not created just to be stopped.
                sr09(resetContext).startDeviceGuardian()
                "sr09"
            }
            "f01" -> {
                rwInstance?.stopDeviceGuardian()
                sr09Instance?.stopDeviceGuardian()
                sxr(resetContext).startDeviceGuardian()
                "f01"
            }
            "rw" -> {
                // This case stops all three, including rw's own guardian, and starts none. It
                // reports "seltavik_plugin" as the owner.
                sxrInstance?.stopDeviceGuardian()
                sr09Instance?.stopDeviceGuardian()
                rwInstance?.stopDeviceGuardian()
                Log.i(EVENT_TRACE_TAG, "seltavik_exclusive_owner reason=${reason}")
                "seltavik_plugin"
            }
            else -> {
                sxrInstance?.stopDeviceGuardian()
                rwInstance?.stopDeviceGuardian()
                sr09Instance?.stopDeviceGuardian()
                "none"
            }
        }
    }

    fun stopGuardians() {
        sxrInstance?.stopDeviceGuardian()
        rwInstance?.stopDeviceGuardian()
        sr09Instance?.stopDeviceGuardian()
    }

    fun isUserUnlocked(context: Context): Boolean {
        // Gives false when the service is missing, as well as while the user is still locked.
        return context.getSystemService(UserManager::class.java)?.isUserUnlocked == true
    }

    /**
     * Passing a null sink detaches the owner and drops its subscription id. Any other sink
     * attaches it or replaces the one it had.
     */
    @Synchronized
    fun setSxrEventSink(
        context: Context,
        owner: Any,
        sink: ((Map<String, Any?>) -> Unit)?,
        subscriptionId: String? = null
    ) {
        updateSink(sxrEventSinks, owner, sink)
        if (sink == null) {
            sxrSubscriptionIds.remove(owner)
        } else {
            sxrSubscriptionIds[owner] = subscriptionId
        }
        logSinkLifecycle("f01", owner, sink != null, sxrEventSinks.size)
        // The controller holds one callback, so it is rebuilt on every change. It is cleared to
        // null when the last sink goes.
        sxr(context).setEventSink(
            if (sxrEventSinks.isEmpty()) {
                null
            } else {
                { event -> dispatchToSinks("f01", sxrEventSinks, event) }
            }
        )
    }

    @Synchronized
    fun hasSxrEventSubscription(owner: Any, subscriptionId: String?): Boolean {
        return sxrEventSinks.containsKey(owner) && sxrSubscriptionIds[owner] == subscriptionId
    }

    @Synchronized
    fun setSxrUiSink(context: Context, owner: Any, sink: ((Map<String, Any?>) -> Unit)?) {
        updateSink(sxrUiSinks, owner, sink)
        sxr(context).setUiStatusSink(
            if (sxrUiSinks.isEmpty()) {
                null
            } else {
                { event ->
                    val targets = synchronized(this) { sxrUiSinks.values.toList() }
                    targets.forEach { it(event) }
                }
            }
        )
    }

    @Synchronized
    fun setRwEventSink(context: Context, owner: Any, sink: ((Map<String, Any?>) -> Unit)?) {
        updateSink(rwEventSinks, owner, sink)
        rw(context).setEventSink(
            if (rwEventSinks.isEmpty()) {
                null
            } else {
                { event -> dispatchToSinks("rw", rwEventSinks, event) }
            }
        )
    }

    @Synchronized
    fun setRwUiSink(context: Context, owner: Any, sink: ((Map<String, Any?>) -> Unit)?) {
        updateSink(rwUiSinks, owner, sink)
        rw(context).setUiStatusSink(
            if (rwUiSinks.isEmpty()) {
                null
            } else {
                { event ->
                    val targets = synchronized(this) { rwUiSinks.values.toList() }
                    targets.forEach { it(event) }
                }
            }
        )
    }

    @Synchronized
    fun setSr09EventSink(context: Context, owner: Any, sink: ((Map<String, Any?>) -> Unit)?) {
        updateSink(sr09EventSinks, owner, sink)
        sr09(context).setEventSink(
            if (sr09EventSinks.isEmpty()) {
                null
            } else {
                { event -> dispatchToSinks("sr09", sr09EventSinks, event) }
            }
        )
    }

    @Synchronized
    fun setSr09UiSink(context: Context, owner: Any, sink: ((Map<String, Any?>) -> Unit)?) {
        updateSink(sr09UiSinks, owner, sink)
        sr09(context).setUiStatusSink(
            if (sr09UiSinks.isEmpty()) {
                null
            } else {
                { event ->
                    val targets = synchronized(this) { sr09UiSinks.values.toList() }
                    targets.forEach { it(event) }
                }
            }
        )
    }

    /**
     * A null sink means removal. Removing an owner that isn't present does nothing.
     */
    private fun updateSink(
        sinks: MutableMap<Any, ((Map<String, Any?>) -> Unit)>,
        owner: Any,
        sink: ((Map<String, Any?>) -> Unit)?
    ) {
        if (sink == null) {
            sinks.remove(owner)
        } else {
            sinks[owner] = sink
        }
    }

    private fun dispatchToSinks(
        vendor: String,
        sinks: Map<Any, ((Map<String, Any?>) -> Unit)>,
        event: Map<String, Any?>
    ) {
        // Snapshot under the object lock, because setters on other threads change these maps while
        // holding the same lock.
        val targets = synchronized(this) {
            sinks.entries.map { it.key to it.value }
        }
        var delivered = 0
        var failed = 0
        // Each sink is guarded on its own. With three sinks where the second throws, the first and
        // third still run, giving delivered=2 and failed=1.
        targets.forEach { (_, sink) ->
            try {
                sink(event)
                delivered += 1
            } catch (t: Throwable) {
                failed += 1
                Log.w(EVENT_TRACE_TAG, "runtime_dispatch_error vendor=${vendor} type=${event["type"]}", t)
            }
        }
        val type = event["type"]?.toString().orEmpty()
        // Delivery is traced only for events that carry an eventId and whose type
        // shouldTraceNativeBleEventDelivery accepts.
        if (event["eventId"] != null && shouldTraceNativeBleEventDelivery(type)) {
            Log.i(
                EVENT_TRACE_TAG,
                "runtime_dispatch vendor=${vendor} eventId=${event["eventId"]} eventSession=${event["eventSessionId"]} type=${type} sinks=${targets.size} delivered=${delivered} failed=${failed}"
            )
        }
    }

    /**
     * The owner is logged by identity hash, so its toString is never called and two owners that
     * are equal can still be told apart.
     */
    private fun logSinkLifecycle(vendor: String, owner: Any, attached: Boolean, sinkCount: Int) {
        Log.i(
            EVENT_TRACE_TAG,
            "runtime_sink vendor=${vendor} owner=${System.identityHashCode(owner)} state=${if (attached) "attached" else "detached"} sinkCount=${sinkCount}"
        )
    }
}

/**
 * Trims and lowercases with Locale.ROOT, so casing doesn't depend on the device locale. For
 * example, " SR09 " becomes "sr09", and null or any other value becomes "none".
 */
fun selectedGuardianForVendor(vendor: String?): String {
    return when (vendor?.trim()?.lowercase(Locale.ROOT)) {
        "rw" -> "rw"
        "sr09" -> "sr09"
        "f01" -> "f01"
        else -> "none"
    }
}
