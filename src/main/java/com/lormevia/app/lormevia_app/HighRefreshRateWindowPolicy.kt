/*
 * Sets or clears a window's preferred refresh rate based on the display's supported modes. Window
 * attributes are written back only when a value actually differs.
 */
package com.lormevia.app.lormevia_app

import android.view.Display
import android.view.Window

/**
 * Requests the display's highest valid refresh rate for a window. Rates that
 * are not finite or not positive are ignored.
 */
internal object HighRefreshRateWindowPolicy {
    /**
     * The display defaults to the decor view's display, which can be null before attachment; in
     * that case no valid rate is found and the window is left untouched.
     */
    fun requestMaximum(window: Window, display: Display? = window.decorView.display) {
        val refreshRate = maximumRefreshRate(display) ?: return
        val attributes = window.attributes
        var changed = false
        if (attributes.preferredRefreshRate != refreshRate) {
            attributes.preferredRefreshRate = refreshRate
            changed = true
        }
        if (attributes.preferredDisplayModeId != 0) {
            // Zero clears any previously preferred display mode.
            attributes.preferredDisplayModeId = 0
            changed = true
        }
        // Assigning window.attributes is what applies the edits, so this is skipped when nothing
        // changed.
        if (changed) window.attributes = attributes
    }

    /**
     * Resets both preferences to zero, returning early when they are already zero.
     */
    fun clear(window: Window) {
        val attributes = window.attributes
        if (
            attributes.preferredDisplayModeId == 0 &&
            attributes.preferredRefreshRate == 0f
        ) return
        attributes.preferredDisplayModeId = 0
        attributes.preferredRefreshRate = 0f
        window.attributes = attributes
    }

    /**
     * Takes the highest valid rate among the supported modes, so 60, 90 and 120 give 120. If no
     * mode rate is valid, it falls back to the display's current rate when that is valid, and
     * otherwise returns null.
     */
    fun maximumRefreshRate(display: Display?): Float? {
        return display?.supportedModes
            ?.map { it.refreshRate }
            ?.filter { it.isFinite() && it > 0f }
            ?.maxOrNull()
            ?: display?.refreshRate?.takeIf { it.isFinite() && it > 0f }
    }
}
