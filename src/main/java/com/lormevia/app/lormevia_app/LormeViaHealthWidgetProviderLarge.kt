/*
 * Health widget variant that renders identically but reports the 4x4 large layout as its default
 * size.
 */
package com.lormevia.app.lormevia_app

import com.lormevia.app.lormevia_app.LormeViaBaseWidgetProvider.WidgetSizeClass

class LormeViaHealthWidgetProviderLarge : LormeViaHealthWidgetProvider() {
    override fun defaultSizeClass() = WidgetSizeClass.LARGE_4X4
}
