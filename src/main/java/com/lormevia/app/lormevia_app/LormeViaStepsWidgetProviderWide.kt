/*
 * Uses the wide 4x2 layout as this steps widget's default size.
 */
package com.lormevia.app.lormevia_app

class LormeViaStepsWidgetProviderWide : LormeViaStepsWidgetProvider() {
    override fun defaultSizeClass(): WidgetSizeClass = WidgetSizeClass.WIDE_4X2
}
