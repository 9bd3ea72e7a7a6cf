/*
 * Uses the 4x1 bar layout as this steps widget's default size.
 */
package com.lormevia.app.lormevia_app

class LormeViaStepsWidgetProviderBar : LormeViaStepsWidgetProvider() {
    override fun defaultSizeClass(): WidgetSizeClass = WidgetSizeClass.BAR_4X1
}
