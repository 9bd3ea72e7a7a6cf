/*
 * Checks that app resources load under Robolectric. app_name keeps its fixed generated id and
 * resolves to the app's label, and the package name equals the build's application id.
 */
package com.caltetro.lifering

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceApkTest {
    @Test
    fun appNameResolvesFromTheResourceApkUnderItsPinnedId() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(2131755038, R.string.app_name)
        assertEquals("LifeRing", context.getString(R.string.app_name))
        assertEquals(BuildConfig.APPLICATION_ID, context.packageName)
    }
}
