/*
 * Builds the ECG view from a Context alone, as code would, feeds two samples and draws into a 100
 * × 50 bitmap; the test passes if nothing throws.
 */
package com.meltelio.sdk.ble.keepfit.ecg

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EcgViewTest {
    @Test
    fun aViewMadeInCodeDrawsItsTrace() {
        val view = EcgView(RuntimeEnvironment.getApplication())
        view.setData(1.0)
        view.setData(2.0)
        view.draw(Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)))
    }
}
