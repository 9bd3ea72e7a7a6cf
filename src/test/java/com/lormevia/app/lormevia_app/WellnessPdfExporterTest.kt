package com.lormevia.app.lormevia_app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Robolectric has no PdfDocument backend (its native document never opens), so only the limits
// that are checked before drawing run here.
@RunWith(RobolectricTestRunner::class)
class WellnessPdfExporterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test(expected = IllegalArgumentException::class)
    fun tooManyLinesAreRefused() {
        WellnessPdfExporter.export(context, List(10_001) { "" })
    }

    @Test(expected = IllegalArgumentException::class)
    fun tooMuchTextIsRefused() {
        WellnessPdfExporter.export(context, List(2) { "x".repeat(500_001) })
    }
}
