/*
 * Sends JPush broadcasts to LormeviaJPushReceiver and checks where each message ends up. A general
 * push goes straight to Dart over lormevia/push_event when the app is marked in front and Dart
 * answers. Otherwise it waits as the current pending push until acknowledged by its message id.
 * Measurement, family sync and registration broadcasts start a background FlutterEngine on a named
 * entrypoint, which each test drives through that engine's channels until it completes and is
 * gone. The lease, foreground flags and runtime are reached through types, so setUp and tearDown
 * reset them around every test.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LormeviaJPushReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        // A fresh process: no worker of an earlier test holds the operation lease, and no activity
        // of an earlier test left the app marked in front.
        NativeBleRuntime.releaseOperationLease()
        HealthNotificationSoundManager.setAppInForeground(false)
        LormeviaJPushReceiver.setAppInForeground(false)
        // User u1 with companion commands on; the registration test later passes credentials for
        // this user.
        LifeCompanionNativeRuntime.configure(
            contextValue = context,
            enabled = true,
            companionEnabled = true,
            baseUrl = "",
            userId = "u1",
            generation = 1L,
            accessToken = "",
        )
    }

    @After
    fun tearDown() {
        LormeviaJPushReceiver.setAppInForeground(false)
        LormeviaJPushReceiver.setPushEventChannel(null)
        // Destroys every engine, including worker engines the receiver started, so none outlives
        // its test.
        FlutterEngine.engines().forEach { it.destroy() }
        // Released again in case a destroyed worker still held it.
        NativeBleRuntime.releaseOperationLease()
    }

    /** A pass-through JPush message, sent as the broadcast the receiver is declared for. */
    private fun push(messageId: String, json: String) {
        // setPackage makes the broadcast explicit to this app.
        context.sendBroadcast(
            Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .setPackage(context.packageName)
                .putExtra(JPushInterface.EXTRA_MSG_ID, messageId)
                .putExtra(JPushInterface.EXTRA_MESSAGE, json),
        )
        // Runs the receiver's work posted to the main looper before the test checks anything.
        idleMain()
    }

    @Test
    fun aPushReachesDartWhenInFrontAndWaitsForAcknowledgementWhenNot() {
        // The push_event channel as MainActivity wires it.
        val engine = FlutterEngine(context)
        LormeviaJPushReceiver.setPushEventChannel(MethodChannel(engine.dartExecutor.binaryMessenger, "lormevia/push_event"))
        val received = mutableListOf<Map<*, *>>()
        engine.dartExecutor.dartMessenger.setDartHandler { channel, call, _ ->
            if (channel == "lormevia/push_event") received += call.arguments as Map<*, *>
        }
        LormeviaJPushReceiver.setAppInForeground(true)
        // In front with a listener, the push is delivered at once with its message id as push_id,
        // and nothing is left pending.
        push("p1", """{"type":"FAMILY_MEMBER_JOINED","memberName":"Ann"}""")
        assertEquals("FAMILY_MEMBER_JOINED", received.single()["type"])
        assertEquals("p1", received.single()["push_id"])
        assertNull(LormeviaJPushReceiver.peekCurrent(context))

        LormeviaJPushReceiver.setAppInForeground(false)
        // In the back, Dart gets nothing more and the push waits.
        push("p2", """{"type":"FAMILY_MEMBER_JOINED","memberName":"Bo"}""")
        assertEquals(1, received.size)
        val pending = LormeviaJPushReceiver.peekCurrent(context)!!
        assertEquals("Bo", pending["memberName"])
        // Acknowledging another id leaves it pending; only p2 clears it.
        assertFalse(LormeviaJPushReceiver.acknowledgeCurrent(context, "p1"))
        assertTrue(LormeviaJPushReceiver.acknowledgeCurrent(context, "p2"))
        assertNull(LormeviaJPushReceiver.peekCurrent(context))
    }

    @Test
    fun aPushInFrontBeforeDartListensWaitsForIt() {
        val engine = FlutterEngine(context)
        LormeviaJPushReceiver.setPushEventChannel(MethodChannel(engine.dartExecutor.binaryMessenger, "lormevia/push_event"))
        LormeviaJPushReceiver.setAppInForeground(true)
        // Dart is not listening on push_event yet: the call answers not implemented.
        push("p3", """{"type":"FAMILY_MEMBER_JOINED","memberName":"Cy"}""")
        // Dart did not take it, so it waits as pending even though the app is in front.
        assertEquals("Cy", LormeviaJPushReceiver.peekCurrent(context)!!["memberName"])
    }

    @Test
    fun aMeasurementPushRunsTheWorkerUntilDartCompletesIt() {
        // Measurement pushes need companion commands on.
        LifeCompanionNativeRuntime.setCompanionCommandsEnabled(context, true)
        push("m1", """{"type":"LIFE_COMPANION_MEASURE_REQUEST","metricType":"STEPS"}""")
        val engine = awaitEngine("remoteMeasurementEntrypoint")
        val command = engine.dartCall("lormevia/life_companion_runtime", "getPendingMeasurement").value as Map<*, *>
        assertEquals("STEPS", command["metricType"])
        // eventId is the push's message id.
        assertEquals(true, engine.dartCall("lormevia/life_companion_runtime", "acknowledgePendingMeasurement", mapOf("eventId" to "m1")).value)
        // Completing the worker ends its run, after which its engine is destroyed.
        assertEquals(true, engine.dartCall("lormevia/remote_measurement_worker", "complete", mapOf("status" to "terminal")).value)
        awaitEngineGone("remoteMeasurementEntrypoint")
        assertNull(LormeviaJPushReceiver.peekCurrentMeasurement(context))
        // Success ends the work: no later run starts another engine.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS)
        assertNull(liveEngine("remoteMeasurementEntrypoint"))
    }

    @Test
    fun aMeasurementWorkerThatDartNeverCompletesGivesUpOnItsBudgetAndRetries() {
        LifeCompanionNativeRuntime.setCompanionCommandsEnabled(context, true)
        push("m2", """{"type":"LIFE_COMPANION_MEASURE_REQUEST","metricType":"SLEEP"}""")
        val first = awaitEngine("remoteMeasurementEntrypoint")
        // The engine outlives 59 seconds and is torn down once the 60th passes.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS)
        assertTrue(first in FlutterEngine.engines())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Teardown ends off the main thread, so this waits up to about a second in 10 ms steps.
        repeat(100) { if (first in FlutterEngine.engines()) { Thread.sleep(10); idleMain() } }
        assertFalse(first in FlutterEngine.engines())
        // The measurement stays queued for the retry.
        assertNotNull(LormeviaJPushReceiver.peekCurrentMeasurement(context))
        var retry: FlutterEngine? = null
        // Each round advances 20 virtual seconds, up to 300 rounds, until a retry engine appears;
        // it must not be the first engine.
        repeat(300) {
            if (retry == null) {
                Thread.sleep(10)
                ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
                retry = liveEngine("remoteMeasurementEntrypoint")
            }
        }
        assertTrue(retry != null && retry !== first)
    }

    @Test
    fun aFamilySyncPushRunsTheFamilySyncWorkerUntilItsQueueIsDone() {
        push("f1", """{"type":"FAMILY_SYNC_NOW"}""")
        val engine = awaitEngine("familySyncEntrypoint")
        // The pending family sync carries message id f1 as its eventId.
        val pending = engine.dartCall("lormevia/family_sync_runtime", "getPendingFamilySync").value as Map<*, *>
        assertEquals("f1", pending["eventId"])
        assertEquals(true, engine.dartCall("lormevia/family_sync_runtime", "acknowledgePendingFamilySync", mapOf("eventId" to "f1")).value)
        // A terminal completion ends the worker once its acknowledged item is gone from the queue.
        engine.dartCall("lormevia/family_sync_worker", "complete", mapOf("status" to "terminal"))
        awaitEngineGone("familySyncEntrypoint")
        assertNull(LormeviaJPushReceiver.peekCurrentFamilySync(context))
    }

    @Test
    fun aMeasurementPushIsDroppedWhileCompanionCommandsAreOff() {
        LifeCompanionNativeRuntime.setCompanionCommandsEnabled(context, false)
        push("m3", """{"type":"LIFE_COMPANION_MEASURE_REQUEST","metricType":"HRV"}""")
        // After a virtual minute nothing is queued and no engine runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        assertNull(LormeviaJPushReceiver.peekCurrentMeasurement(context))
        assertNull(liveEngine("remoteMeasurementEntrypoint"))
    }

    @Test
    fun anAcknowledgedAppUpgradeIsNotOfferedAgain() {
        push("u1", """{"type":"APP_UPGRADE_AVAILABLE","releaseId":"r7","versionCode":70}""")
        // An upgrade is kept apart from the current pending push.
        assertEquals("r7", LormeviaJPushReceiver.peekPendingAppUpgrade(context)!!["releaseId"])
        assertNull(LormeviaJPushReceiver.peekCurrent(context))
        assertTrue(LormeviaJPushReceiver.acknowledgePendingAppUpgrade(context, "u1"))
        // With release r7 acknowledged, a second push for r7 under a lowercase type leaves nothing
        // pending.
        push("u2", """{"type":"app_upgrade_available","releaseId":"r7","versionCode":70}""")
        assertNull(LormeviaJPushReceiver.peekPendingAppUpgrade(context))
    }

    @Test
    fun aNewRegistrationIdIsCachedAndRefreshesThePushCredentials() {
        // The registration id is stored under jpush_registration_id in lormevia_push_prefs, and
        // pushCredentialRefreshEntrypoint starts.
        context.sendBroadcast(
            Intent(JPushInterface.ACTION_REGISTRATION_ID)
                .setPackage(context.packageName)
                .putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "rid-1"),
        )
        val engine = awaitEngine("pushCredentialRefreshEntrypoint")
        assertEquals(
            "rid-1",
            context.getSharedPreferences("lormevia_push_prefs", Context.MODE_PRIVATE).getString("jpush_registration_id", null),
        )
        // Credentials for u1, the user configured in signIn, are accepted without error.
        val update = engine.dartCall("lormevia/push_credential_worker", "updateCredentials", mapOf("userId" to "u1", "accessToken" to "t"))
        assertNull(update.errorCode)
        engine.dartCall("lormevia/push_credential_worker", "complete", mapOf("status" to "success"))
        awaitEngineGone("pushCredentialRefreshEntrypoint")
    }
}
