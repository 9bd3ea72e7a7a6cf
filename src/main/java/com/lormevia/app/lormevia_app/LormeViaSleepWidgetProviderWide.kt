/*
 * Uses the wide 4x2 layout as this sleep widget's default size.
 */
package com.lormevia.app.lormevia_app

class LormeViaSleepWidgetProviderWide : LormeViaSleepWidgetProvider() {
    override fun defaultSizeClass(): WidgetSizeClass = WidgetSizeClass.WIDE_4X2
}
