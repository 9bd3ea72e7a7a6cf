/*
 * Treats a recovery as current only while its generation still matches.
 */
package com.lormevia.app.lormevia_app

internal fun isCurrentF01ConnectionRecovery(
    expectedGeneration: Long,
    currentGeneration: Long,
): Boolean = expectedGeneration == currentGeneration
