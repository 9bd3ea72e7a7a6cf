/*
 * Immutable key, label and value strings, compared by all three fields.
 */
package com.lormevia.app.lormevia_app

data class HomeWidgetMetricRow(
    val key: String,
    val label: String,
    val value: String
)
