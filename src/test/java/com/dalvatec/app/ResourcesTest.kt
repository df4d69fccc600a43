/*
 * Checks under Robolectric, with a plain Application, that the app's resources resolve: two
 * strings match their exact Russian texts and three bundled fonts load.
 */
package com.dalvatec.app

import android.app.Application
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The resources that ErrorScreen and CollectionCover read resolve through the app's R. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun fontsAndRetryLabelResolve() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("Повторить", ctx.getString(R.string.error_retry))
        assertEquals("Syreno TV", ctx.getString(R.string.app_name))
        // Each font id goes through ResourcesCompat.getFont, and a null typeface for any of the
        // three fails the test.
        listOf(R.font.lobster, R.font.jura_bold, R.font.unbounded_bold).forEach {
            assertNotNull(ResourcesCompat.getFont(ctx, it))
        }
    }
}
