/*
 * Pairs a display name for a scanned ring with the reason it matched.
 */
package com.lormevia.app.lormevia_app

internal data class LifeRingScanIdentity(
    val displayName: String,
    val matchReason: String,
)
