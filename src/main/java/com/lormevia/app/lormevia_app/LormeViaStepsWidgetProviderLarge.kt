/*
 * Uses the large 4x4 layout as this steps widget's default size.
 */
package com.lormevia.app.lormevia_app

class LormeViaStepsWidgetProviderLarge : LormeViaStepsWidgetProvider() {
    override fun defaultSizeClass(): WidgetSizeClass = WidgetSizeClass.LARGE_4X4
}
