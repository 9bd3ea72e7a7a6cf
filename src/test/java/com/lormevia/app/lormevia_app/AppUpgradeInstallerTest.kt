/*
 * Routes "installApk" on a method channel to AppUpgradeInstaller.install and checks both of its
 * answers. While the app can't request package installs, the call answers "permission_required" at
 * once. Once it can, the installer launches a package-archive view intent and holds the reply
 * until onPause, which answers "started". onResume is called before any install, so the later
 * onPause follows a resumed state.
 */
package com.lormevia.app.lormevia_app

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppUpgradeInstallerTest {
    @Test
    fun installHandsTheApkToThePackageInstallerAndAnswersStartedOnPause() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val installer = AppUpgradeInstaller(activity)
        installer.onResume()
        val engine = FlutterEngine(activity)
        // As MainActivity's upgrade channel hands installApk on.
        MethodChannel(engine.dartExecutor.binaryMessenger, "lormevia/app_upgrade").setMethodCallHandler { call, result ->
            when (call.method) {
                "installApk" -> installer.install(call.argument<String>("path").orEmpty(), result)
                else -> result.notImplemented()
            }
        }
        // A real file in the cache dir, since the intent's content URI is checked against this
        // path.
        val apk = File(activity.cacheDir, "upgrade.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        assertEquals(
            mapOf("status" to "permission_required"),
            engine.dartCall("lormevia/app_upgrade", "installApk", mapOf("path" to apk.path)).value,
        )

        // Only after this grant does install start an activity instead of answering at once.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val reply = engine.dartCall("lormevia/app_upgrade", "installApk", mapOf("path" to apk.path))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.caltetro.lifering.fileprovider/data/cache/upgrade.apk", intent.data.toString())
        // The reply is still open after the intent is launched; the answer waits for the pause.
        assertEquals(false, reply.answered)

        installer.onPause()
        assertEquals(mapOf("status" to "started"), reply.value)
    }
}
