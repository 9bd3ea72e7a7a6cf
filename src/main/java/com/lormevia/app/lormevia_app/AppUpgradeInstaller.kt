/*
 * Callers forward the activity's resume, pause and destroy events, and these settle launches.
 * install and openPermissionSettings answer at once when they can; otherwise launch stores the
 * single pending result, arms the timeout and starts the system screen. The first of pause
 * (started), destroy (deferred), the timeout, or a launch exception then answers it, and finish
 * clears it so it is never answered twice.
 */
package com.lormevia.app.lormevia_app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Hands an APK, or the unknown-sources settings screen, to the system and reports the outcome once.
 * A short timeout keeps a handoff that never happens from leaving the caller waiting.
 */
class AppUpgradeInstaller(private val activity: Activity) {
    private var resumed = false
    private var handoff: MethodChannel.Result? = null
    private val handler = Handler(Looper.getMainLooper())
    private val handoffTimeout = Runnable { finish("handoff_timeout") }

    fun onResume() { resumed = true }
    fun onPause() { resumed = false; finish("started") }
    fun onDestroy() { finish("deferred") }

    fun install(path: String, result: MethodChannel.Result) {
        val file = path.takeIf(String::isNotBlank)?.let(::File)
        if (file == null || !file.isFile) return reply(result, "file_missing")
        // Without install permission nothing is launched, and the caller gets permission_required.
        if (!activity.packageManager.canRequestPackageInstalls()) return reply(result, "permission_required")
        launch(result) {
            // getUriForFile runs inside launch's try, so a misconfigured provider's
            // IllegalArgumentException is reported as apk_uri_unavailable.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The clip data and the read-grant flag give the installer access to the content
                // URI.
                clipData = ClipData.newRawUri("APK", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    fun openPermissionSettings(result: MethodChannel.Result) {
        if (activity.packageManager.canRequestPackageInstalls()) return reply(result, "permission_granted")
        launch(result) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
        }
    }

    private fun launch(result: MethodChannel.Result, intent: () -> Intent) {
        // resumed stays false until onResume is first called.
        if (!resumed || activity.isFinishing || activity.isDestroyed) return reply(result, "deferred")
        if (handoff != null) return reply(result, "handoff_busy")
        handoff = result
        // The timeout is armed before startActivity, and a launch that throws goes through finish,
        // which cancels it.
        handler.postDelayed(handoffTimeout, 4_000)
        try {
            activity.startActivity(intent())
        } catch (e: ActivityNotFoundException) {
            finish("activity_not_found")
        } catch (e: SecurityException) {
            finish("activity_blocked")
        } catch (e: IllegalArgumentException) {
            finish("apk_uri_unavailable")
        }
    }

    private fun finish(status: String) {
        // With nothing pending, a later pause, destroy or timeout does nothing.
        val pending = handoff ?: return
        handoff = null
        handler.removeCallbacks(handoffTimeout)
        reply(pending, status)
    }

    private fun reply(result: MethodChannel.Result, status: String) = result.success(mapOf("status" to status))
}
