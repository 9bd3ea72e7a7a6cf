/*
 * Computes a density that drops with a lowered display resolution and never leaves the short side
 * narrower than 360 dp. Missing services or zero sizes fall back to the stable device density.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import kotlin.math.abs
import kotlin.math.roundToInt

object AppDisplayDensity {
    fun defaultDensity(context: Context): Int {
        val stableDensity = DisplayMetrics.DENSITY_DEVICE_STABLE
        val displayManager = context.getSystemService(DisplayManager::class.java) ?: return stableDensity
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY) ?: return stableDensity
        val physicalSize = Point()
        display.getRealSize(physicalSize)
        val physicalShort = minOf(physicalSize.x, physicalSize.y)
        val physicalLong = maxOf(physicalSize.x, physicalSize.y)
        if (physicalShort <= 0 || physicalLong <= 0) return stableDensity
        val mode = display.mode
        val modeShort = minOf(mode.physicalWidth, mode.physicalHeight)
        val modeLong = maxOf(mode.physicalWidth, mode.physicalHeight)
        // When the aspect ratios match within 0.01, the real size is taken as a scaled display
        // mode, so the mode's short side becomes the reference; otherwise the ratio is 1.
        val stableAspect = if (modeLong <= 0) {
            false
        } else {
            abs(modeShort.toDouble() / modeLong - physicalShort.toDouble() / physicalLong) < 0.01
        }
        val baseShort = if (stableAspect) modeShort else physicalShort
        // Example: stable 480, mode short side 1440 and real short side 1080 give 480 × 0.75 =
        // 360; the width cap 1080 × 160 / 360 = 480 leaves 360.
        return densityForReadableWidth(densityForResolution(stableDensity, physicalShort, baseShort), physicalShort)
    }

    fun densityForReadableWidth(defaultDensity: Int, currentShort: Int): Int =
        if (defaultDensity <= 0 || currentShort <= 0) defaultDensity
        else minOf(defaultDensity, (currentShort * 160.0 / 360.0).roundToInt().coerceAtLeast(1))

    fun densityForResolution(stable: Int, currentShort: Int, referenceShort: Int): Int =
        if (stable <= 0 || currentShort <= 0 || referenceShort <= 0) {
            stable
        } else {
            (stable * (currentShort.toDouble() / referenceShort).coerceAtMost(1.0))
                .roundToInt()
                .coerceAtLeast(1)
        }
}
