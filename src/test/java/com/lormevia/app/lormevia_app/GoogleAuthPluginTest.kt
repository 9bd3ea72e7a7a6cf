/*
 * Plays the Dart side of GoogleAuthPlugin's signIn on lormevia/google_auth and checks the error
 * code of two calls in a row. The plugin is attached to an activity, and a Play services package
 * is visible to the package manager.
 */
package com.lormevia.app.lormevia_app

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleAuthPluginTest {
    @Test
    fun signInWithNoCredentialAnswersNoCredentialAndBadConfigIsRefusedFirst() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "com.google.android.gms"
                applicationInfo = ApplicationInfo().apply {
                    packageName = "com.google.android.gms"
                    enabled = true
                }
            },
        )
        val engine = FlutterEngine(activity)
        engine.plugins.add(GoogleAuthPlugin())
        engine.plugins.attachToActivity(activity)
        // A 32-character nonce gets past the config check, since only the later call with the
        // five-character nonce is refused as GOOGLE_CONFIG_INVALID.
        val args = mapOf("serverClientId" to "client.apps.googleusercontent.com", "nonce" to "n".repeat(32))

        // No credential is available here, so sign-in ends with GOOGLE_NO_CREDENTIAL.
        assertEquals("GOOGLE_NO_CREDENTIAL", engine.dartCall("lormevia/google_auth", "signIn", args).errorCode)
        // The sign-in above is no longer pending, so the next call reaches the config rule.
        assertEquals(
            "GOOGLE_CONFIG_INVALID",
            engine.dartCall("lormevia/google_auth", "signIn", args + ("nonce" to "short")).errorCode,
        )
    }
}
