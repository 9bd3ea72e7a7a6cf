/*
 * Keeps a SurfaceView's frame-rate request in step with whether its host is active. While active,
 * it asks for the display's highest refresh rate; when paused, it sends 0f, which means no
 * preference. Resume, pause, the surface callbacks and display changes all funnel into
 * applyPreference. appliedSurface and appliedRate cache the last request that succeeded, so
 * repeated callbacks skip redundant setFrameRate calls. Creating or destroying the surface clears
 * that cache, and dispose pauses first before detaching.
 */
package com.lormevia.app.lormevia_app

import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

internal class FlutterSurfaceFrameRatePolicy(
    private val view: SurfaceView,
    private val displayManager: DisplayManager
) : SurfaceHolder.Callback, DisplayManager.DisplayListener {
    private var active = false
    private var listening = false
    private var disposed = false
    /**
     * This field and appliedRate are reset whenever the surface is recreated or destroyed, so the
     * next apply is never skipped against a stale surface.
     */
    private var appliedSurface: Surface? = null
    private var appliedRate: Float? = null

    init {
        view.holder.addCallback(this)
    }

    fun resume() {
        if (disposed || active) return
        active = true
        if (!listening) {
            displayManager.registerDisplayListener(this, Handler(Looper.getMainLooper()))
            listening = true
        }
        applyPreference()
    }

    fun pause() {
        if (disposed || !active) return
        active = false
        // Reapplies with active false, so the surface drops to 0f before display events stop
        // arriving.
        applyPreference()
        if (listening) {
            displayManager.unregisterDisplayListener(this)
            listening = false
        }
    }

    fun dispose() {
        if (disposed) return
        // pause must run while disposed is still false; otherwise its guard returns early and the
        // listener stays registered.
        pause()
        disposed = true
        view.holder.removeCallback(this)
        appliedSurface = null
        appliedRate = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        appliedSurface = null
        appliedRate = null
        applyPreference()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        applyPreference()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        appliedSurface = null
        appliedRate = null
    }

    override fun onDisplayAdded(displayId: Int) = Unit

    override fun onDisplayChanged(displayId: Int) {
        // Ignores other displays; a null view display matches no id.
        if (view.display?.displayId == displayId) applyPreference()
    }

    override fun onDisplayRemoved(displayId: Int) = Unit

    private fun applyPreference() {
        if (disposed) return
        if (Build.VERSION.SDK_INT >= 35) {
            view.setRequestedFrameRate(
                if (active) View.REQUESTED_FRAME_RATE_CATEGORY_HIGH else View.REQUESTED_FRAME_RATE_CATEGORY_DEFAULT
            )
        }
        if (Build.VERSION.SDK_INT < 30) return
        val surface = view.holder.surface
        if (!surface.isValid) return
        val targetRate = if (active) {
            // When no maximum rate is known, the surface is left untouched.
            HighRefreshRateWindowPolicy.maximumRefreshRate(view.display) ?: return
        } else {
            0f
        }
        // This compares the surface by identity, so a new Surface object gets the request even
        // when the rate is unchanged.
        if (appliedSurface === surface && appliedRate == targetRate) return
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                surface.setFrameRate(targetRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS)
            } else {
                @Suppress("DEPRECATION")
                surface.setFrameRate(targetRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT)
            }
            appliedSurface = surface
            appliedRate = targetRate
        } catch (_: IllegalStateException) {
            Log.d("LifeRingFrameRate", "Surface changed before frame-rate preference was applied")
        } catch (_: IllegalArgumentException) {
            Log.d("LifeRingFrameRate", "Surface frame-rate preference was not accepted")
        }
    }
}
