/*
 * Feeds AndroidLogcatReader a fixed three-line source and checks that it trims to the newest lines
 * and picks out the diagnostic tags.
 */
package com.lormevia.app.lormevia_app

import org.junit.Assert.assertEquals
import org.junit.Test

class AndroidLogcatReaderTest {
    @Test
    fun readKeepsTheNewestLinesUpToTheLimitOfAtLeastOne() {
        val reader = AndroidLogcatReader { listOf("a", "b", "c") }
        assertEquals(listOf("b", "c"), reader.read(2))
        // A limit of 0 is raised to 1, so the newest line "c" still comes back. A limit of 500
        // returns all three lines.
        assertEquals(listOf("c"), reader.read(0))
        assertEquals(listOf("a", "b", "c"), reader.read(500))
    }

    @Test
    fun onlyTheAppsAndRingSdksLinesAreDiagnostic() {
        assertEquals(
            listOf(true, true, false),
            listOf("I/SXRBLE: connected", "D/flutter: frame", "I/ActivityManager: start").map(AndroidLogcatReader::isDiagnosticLine),
        )
    }
}
