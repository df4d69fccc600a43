/*
 * Tests Preroll's frequency cap through its SharedPreferences. A preroll is due before any show
 * and not due right after markShown. The rest of the test edits last_shown, interval_min and
 * enabled directly and checks the result.
 */
package com.dalvatec.app.data.promo

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class PrerollTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = context.getSharedPreferences("preroll", Context.MODE_PRIVATE)

    @Test
    fun frequencyCapHoldsUntilTheIntervalHasPassed() {
        // Expects fresh prefs: with nothing shown yet, a preroll is due.
        assertTrue(Preroll.isDue(context))
        Preroll.markShown(context)
        assertFalse(Preroll.isDue(context))
        // The server's interval (minutes) decides; 31 minutes after a show with a 30-minute cap is due.
        prefs.edit().putLong("interval_min", 30)
            .putLong("last_shown", System.currentTimeMillis() - 31 * 60_000L).commit()
        assertTrue(Preroll.isDue(context))
        // Same show 31 minutes ago with a 60-minute cap: 31 < 60, so it is not due.
        prefs.edit().putLong("interval_min", 60).commit()
        assertFalse(Preroll.isDue(context))
        // enabled set to false wins over an interval that has passed: 31 > 30 minutes, yet it is
        // not due.
        prefs.edit().putLong("interval_min", 30).putBoolean("enabled", false).commit()
        assertFalse(Preroll.isDue(context))
    }
}
