/*
 * Sleep widget variant that renders identically but reports the 4x1 bar as its default size.
 */
package com.lormevia.app.lormevia_app

import com.lormevia.app.lormevia_app.LormeViaBaseWidgetProvider.WidgetSizeClass

class LormeViaSleepWidgetProviderBar : LormeViaSleepWidgetProvider() {
    override fun defaultSizeClass() = WidgetSizeClass.BAR_4X1
}
