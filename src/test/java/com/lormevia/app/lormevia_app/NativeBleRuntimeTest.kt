/*
 * Exercises NativeBleRuntime's static API for the shared SXR controller. The first test attaches
 * event sinks for two owners plus a UI-status sink and connects an F01 ring prepared by f01Ring.
 * It then advances the main looper by the connect timing and checks three things: every owner sees
 * the same events, a throwing sink does not stop the others, and detaching one owner stops only
 * that owner's delivery. The second test checks that the operation lease has at most one holder.
 * freshSxrRuntime runs before each test.
 */
package com.lormevia.app.lormevia_app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The process-wide F01 runtime: event and UI-status sinks of several owners, and the workers' lease. */
@RunWith(RobolectricTestRunner::class)
class NativeBleRuntimeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshSxrRuntime()

    @Test
    fun eventsReachEveryOwnerEvenWhenOneSinkThrowsAndStopAfterDetach() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val ringId = "72:6E:00:DD:EE:FF"
        f01Ring(ringId)
        val first = mutableListOf<Map<String, Any?>>()
        val second = mutableListOf<Map<String, Any?>>()
        val statuses = mutableListOf<Map<String, Any?>>()
        val ownerA = Any()
        val ownerB = Any()
        // Owner A's sink records each event and then throws. The check at 235, that owner B saw
        // the same eventIds, shows the throw does not cut off delivery to the other owner. The
        // last argument is the subscription key that hasSxrEventSubscription checks.
        NativeBleRuntime.setSxrEventSink(app, ownerA, { first.add(it); error("sink failure") }, "a")
        NativeBleRuntime.setSxrEventSink(app, ownerB, { second.add(it) }, "b")
        NativeBleRuntime.setSxrUiSink(app, ownerA) { statuses.add(it) }
        val controller = NativeBleRuntime.sxr(app)
        controller.setAppInForeground(true)

        controller.connectAsync(ringId, "F01", userInitiated = true)
        // The connect's settle, then the discovery delay (F01ConnectionTimingPolicy).
        shadowOf(Looper.getMainLooper()).idleFor(
            resolveGattConnectSettleMs(0, false) + F01ConnectionTimingPolicy.NORMAL_DISCOVERY_DELAY_MS, TimeUnit.MILLISECONDS,
        )

        assertEquals("connected", first.last { it["type"] == "connection" }["state"])
        assertEquals(first.map { it["eventId"] }, second.map { it["eventId"] })
        assertEquals(true, statuses.last()["connected"])
        assertTrue(NativeBleRuntime.hasSxrEventSubscription(ownerB, "b"))
        assertFalse(NativeBleRuntime.hasSxrEventSubscription(ownerB, "a"))

        // Passing null detaches owner B only. Owner A still receives the disconnected event
        // checked at 245.
        NativeBleRuntime.setSxrEventSink(app, ownerB, null)
        val before = second.size
        controller.disconnect(ringId)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, second.size)
        assertEquals("disconnected", first.last { it["type"] == "connection" }["state"])
        NativeBleRuntime.setSxrEventSink(app, ownerA, null)
        NativeBleRuntime.setSxrUiSink(app, ownerA, null)
    }

    @Test
    fun theOperationLeaseHasOneHolderAtATime() {
        // While the lease is held a second acquire fails, and after release it can be taken again.
        // The final release leaves it free.
        assertTrue(NativeBleRuntime.tryAcquireOperationLease())
        assertFalse(NativeBleRuntime.tryAcquireOperationLease())
        NativeBleRuntime.releaseOperationLease()
        assertTrue(NativeBleRuntime.tryAcquireOperationLease())
        NativeBleRuntime.releaseOperationLease()
    }
}
