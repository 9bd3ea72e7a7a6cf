/*
 * Starts MainActivity under Robolectric the way the app launches it, then checks what the platform
 * channels it registers answer when called from the Dart side. Each test first stores the
 * privacy-consent flag, because the start helper builds and sets up the activity with whatever
 * consent is stored. The call extension then sends a method call through the engine's messenger
 * and passes idleMainUntil a check on the reply being done. After every test the process-wide
 * foreground flags are set back to false, so no test depends on the order the tests run in.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.content.Intent
import android.os.Looper
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainActivity as the app starts it, and the jobs its own channels answer. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @org.junit.After
    fun leaveTheAppInTheBackground() {
        // The activity marks the app in front process-wide; later tests start with it in the back.
        HealthNotificationSoundManager.setAppInForeground(false)
        LormeviaJPushReceiver.setAppInForeground(false)
    }

    /**
     * Writes to the FlutterSharedPreferences file under the flutter. prefix, which is where
     * Flutter's shared_preferences plugin keeps Dart's values on Android. commit() writes
     * synchronously, so the flag is stored before the activity is built.
     */
    private fun consent(accepted: Boolean) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.privacy.consent.accepted.v1", accepted).commit()
    }

    /**
     * With no intent, Robolectric builds the activity's default launch intent. setup() drives it
     * through create, start and resume, so the channels are registered by the time this returns.
     */
    private fun start(intent: Intent? = null): MainActivity =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()

    /**
     * Returns the reply holder rather than its value, so callers can check the value, the
     * errorCode or whether the reply finished at all.
     */
    private fun MainActivity.call(channel: String, method: String, args: Any? = null): DartReply {
        val reply = DartReply()
        flutterEngine!!.dartExecutor.dartMessenger.call(channel, method, args, reply)
        idleMainUntil { reply.done }
        return reply
    }

    @Test
    fun theResidentBleServiceStartsOnlyAfterPrivacyConsent() {
        // Both Bluetooth permissions are granted, so the stored consent flag is the only thing
        // that differs between the two starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        consent(false)
        start()
        // generateSequence keeps taking nextStartedService until it returns null, which drains the
        // shadow's queue. The check at 86 therefore sees only services started by the second
        // start.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component?.className?.endsWith("SampleBleService") == true })
        consent(true)
        start()
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className?.endsWith("SampleBleService") == true })
    }

    @Test
    fun everyChannelMainActivityRegistersAnswers() {
        consent(true)
        val activity = start()
        // Every channel the messenger knows is called, not just the five listed. An unknown method
        // must still get a reply, which may be an error or not-implemented; the channel name is
        // the assertion message, so a handler that drops the call is named when it fails.
        val channels = activity.flutterEngine!!.dartExecutor.dartMessenger.methodChannels()
        assertTrue(channels.containsAll(listOf("sxr_ble", "rw_ble", "sr09_ble", "life_companion_ble", "lormevia/night_sound")))
        for (channel in channels) {
            val reply = activity.call(channel, "noSuchMethod")
            assertTrue(channel, reply.done)
        }
    }

    @Test
    fun zoneIdWidgetSnapshotAndBluetoothHelpersAnswer() {
        consent(true)
        val activity = start()
        // zoneId answers the JVM's default zone id. updateSnapshot answers true and the steps
        // value is persisted, so HomeWidgetStore reads 4321 back from the app context.
        assertEquals(TimeZone.getDefault().id, activity.call("lormevia/timezone", "zoneId").value)
        assertEquals(true, activity.call("lormevia/home_widget", "updateSnapshot", mapOf("steps" to 4321)).value)
        assertEquals(4321, HomeWidgetStore.loadSnapshot(app)!!.steps)
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertEquals(true, activity.call("lormevia/bluetooth", "isBluetoothEnabled").value)
        // connect on lormevia/bluetooth answers with the error code RW_LEGACY_RETIRED instead of
        // starting a connection.
        assertEquals("RW_LEGACY_RETIRED", activity.call("lormevia/bluetooth", "connect").errorCode)
    }

    @Test
    fun aWakeUpPushInTheLaunchIntentWaitsAsThePendingPush() {
        consent(true)
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("remote_measurement_wakeup", true)
            .putExtra("pending_push_type", "HEALTH_ALERT")
            .putExtra("pending_push_payload", """{"type":"HEALTH_ALERT","eventId":"e1"}""")
        // The receiver's foreground flag is cleared before start, so the launch with the wake-up
        // extras begins from the background state.
        LormeviaJPushReceiver.setAppInForeground(false)
        val activity = start(intent)
        val pending = activity.call("lormevia/account_scope", "getPendingPush").value as Map<*, *>?
        assertNotNull(pending)
        assertEquals("HEALTH_ALERT", pending!!["type"])
    }

    @Test
    fun authenticateAnswersFalseWithoutASecureLockScreen() {
        consent(true)
        val activity = start()
        // No secure lock screen is set up in this environment, and authenticate answers false
        // rather than failing the call.
        assertEquals(false, activity.call("lormevia/womens_health_privacy", "authenticate").value)
    }

    @Test
    fun aGallerySaveCopiesTheFileIntoItsMediaStoreEntry() {
        consent(true)
        val activity = start()
        val image = java.io.File(app.cacheDir, "meal.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val reply = activity.call("lormevia/media", "saveImageToGallery", mapOf("path" to image.path, "displayName" to "my meal:1"))
        assertEquals(true, reply.value)
        val resolver = shadowOf(app.contentResolver)
        // Worked example: the display name "my meal:1" is stored as "my_meal_1.png". The space and
        // the colon both become underscores, and the extension of the source file is appended.
        // Exactly one insert is expected.
        assertEquals("my_meal_1.png", resolver.insertStatements.single().contentValues.getAsString("_display_name"))
        // The entry's MediaStore uri holds the file, and is no longer pending.
        val entry = resolver.updateStatements.single()
        // The entry gets id 1 because it is the first row inserted into the shadow resolver during
        // this test.
        assertEquals("content://media/external/images/media/1", entry.uri.toString())
        assertEquals(0, entry.contentValues.getAsInteger("is_pending"))
        // Reading the entry's uri back yields the four bytes written to the cache file.
        assertEquals(listOf<Byte>(1, 2, 3, 4), app.contentResolver.openInputStream(entry.uri)!!.readBytes().toList())
    }
}
