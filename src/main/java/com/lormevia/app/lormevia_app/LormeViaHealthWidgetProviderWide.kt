/*
 * Health widget variant that renders identically but reports the 4x2 wide layout as its default
 * size.
 */
package com.lormevia.app.lormevia_app

import com.lormevia.app.lormevia_app.LormeViaBaseWidgetProvider.WidgetSizeClass

class LormeViaHealthWidgetProviderWide : LormeViaHealthWidgetProvider() {
    override fun defaultSizeClass() = WidgetSizeClass.WIDE_4X2
}
