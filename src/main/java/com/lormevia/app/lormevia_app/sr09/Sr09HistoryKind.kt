/*
 * Categories of history data that a sync plan can request.
 */
package com.lormevia.app.lormevia_app.sr09

enum class Sr09HistoryKind {
    ACTIVITY,
    HEART_RATE,
    TEMPERATURE,
    SPO2
}
