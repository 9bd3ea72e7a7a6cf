/*
 * Builds a configuration override that pins density to AppDisplayDensity's value, font scale to 1
 * and, from Android 12, font weight adjustment to 0.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.content.res.Configuration
import android.os.Build

object AppDisplayConfiguration {
    fun overrideConfiguration(context: Context): Configuration = Configuration().apply {
        densityDpi = AppDisplayDensity.defaultDensity(context)
        fontScale = 1f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            fontWeightAdjustment = 0
        }
    }
}
