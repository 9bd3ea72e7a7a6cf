/*
 * Tests the "lormevia/background_sync_control" channel, the boot receiver and the worker engine
 * they start. signedInWithConsent stores the consent flags and a profile with userId "u1" in
 * Flutter's preferences. Each test then turns sync on, queues a backup, or replays a boot. runSync
 * plays the worker's Dart side: it waits for an engine running backgroundAutoSyncEntrypoint,
 * checks its trigger and cloudOnly configuration, reports completion and waits for that engine to
 * go away. tearDown destroys the engines and frees the operation lease, so no worker carries into
 * the next test.
 */
package com.lormevia.app.lormevia_app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.UserManager
import io.flutter.embedding.engine.FlutterEngine
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncControlTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Enabling and disabling this receiver's component shows whether boot recovery is armed.
     */
    private val bootReceiver = ComponentName(context, BackgroundAutoSyncBootReceiver::class.java)

    /** What the Dart side stores once the user has signed in and agreed to background sync. */
    @Before
    fun signedInWithConsent() {
        // A fresh process: no worker of an earlier test holds the operation lease, and no activity
        // of an earlier test left the app marked in front.
        NativeBleRuntime.releaseOperationLease()
        HealthNotificationSoundManager.setAppInForeground(false)
        // Keys use the "flutter." prefix that shared_preferences writes. The "u1" profile is what
        // sessionState later reports as userId.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.privacy.consent.accepted.v1", true)
            .putBoolean("flutter.health.guard.session_active", true)
            .putBoolean("flutter.general.background_auto_start_consent", true)
            .putString("flutter.lormevia_user_profile_json", """{"userId":"u1"}""")
            .commit()
    }

    @After
    fun tearDown() {
        // Destroys the engines engines() returns, so a worker engine a test never completed can't
        // answer in the next test.
        FlutterEngine.engines().forEach { it.destroy() }
        NativeBleRuntime.releaseOperationLease()
    }

    /** The channel as MainActivity and the sync worker register it. */
    private fun control() = FlutterEngine(context).also {
        BackgroundSyncControl.register(context, it.dartExecutor.binaryMessenger)
    }

    private fun runSync(expectedTrigger: String, cloudOnly: Boolean) {
        val worker = awaitEngine("backgroundAutoSyncEntrypoint")
        val configuration = worker.dartCall("lormevia/background_sync_worker", "configuration").value as Map<*, *>
        assertEquals(expectedTrigger, configuration["trigger"])
        assertEquals(cloudOnly, configuration["cloudOnly"])
        // Completing with status "ok" answers true. After that the worker's engine must be torn
        // down, or awaitEngineGone fails.
        assertEquals(true, worker.dartCall("lormevia/background_sync_worker", "complete", mapOf("status" to "ok")).value)
        awaitEngineGone("backgroundAutoSyncEntrypoint")
    }

    @Test
    fun settingSyncOnSchedulesTheSyncAndArmsBootRecoveryAndOffUndoesBoth() {
        val dart = control()
        assertEquals("u1", (dart.dartCall("lormevia/background_sync_control", "sessionState").value as Map<*, *>)["userId"])
        // Turning sync on answers true and enables the boot receiver component.
        assertEquals(true, dart.dartCall("lormevia/background_sync_control", "setEnabled", mapOf("enabled" to true)).value)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.packageManager.getComponentEnabledSetting(bootReceiver))
        runSync("periodic", cloudOnly = false)

        dart.dartCall("lormevia/background_sync_control", "setEnabled", mapOf("enabled" to false))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.packageManager.getComponentEnabledSetting(bootReceiver))
        // Three hours of looper time pass with no worker engine started, so turning sync off also
        // cancelled the scheduled run.
        ShadowLooper.idleMainLooper(3, TimeUnit.HOURS)
        assertNull(liveEngine("backgroundAutoSyncEntrypoint"))
    }

    @Test
    fun aQueuedCloudBackupRunsTheWorkerCloudOnly() {
        // The background auto-sync flag is already on before the backup is queued.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.general.background_auto_sync", true).commit()
        control().dartCall("lormevia/background_sync_control", "queueCloudBackup")
        // A queued backup starts the worker with trigger "cloud_retry" and cloudOnly true, not the
        // periodic configuration.
        runSync("cloud_retry", cloudOnly = true)
    }

    @Test
    fun bootRearmsTheSyncOnlyOnceTheUserIsUnlocked() {
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.general.background_auto_sync", true).commit()
        shadowOf(context.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        // A locked-boot broadcast while the user is still locked starts no worker, even after a
        // minute of looper time.
        BackgroundAutoSyncBootReceiver().onReceive(context, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        assertNull(liveEngine("backgroundAutoSyncEntrypoint"))

        shadowOf(context.getSystemService(UserManager::class.java)).setUserUnlocked(true)
        // Once the user is unlocked, USER_UNLOCKED brings back the periodic, full sync.
        BackgroundAutoSyncBootReceiver().onReceive(context, Intent(Intent.ACTION_USER_UNLOCKED))
        runSync("periodic", cloudOnly = false)
    }
}
