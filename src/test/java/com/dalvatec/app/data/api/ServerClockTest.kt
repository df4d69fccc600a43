/*
 * Seeds a stored clock offset of one hour and checks that ServerClock reports it after init. It
 * then makes one ordinary API call and checks that both the live offset and the stored one are
 * within 2 seconds of zero.
 */
package com.dalvatec.app.data.api

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.abs

/** The stub's Date header follows this machine's clock, so a measured offset is near zero. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class ServerClockTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun anOrdinaryApiCallMovesAStoredOffsetToTheServerClock() = runBlocking {
        val prefs = context.getSharedPreferences("server_clock", Context.MODE_PRIVATE)
        prefs.edit().putLong("offset", 3_600_000L).commit()
        ServerClock.init(context)
        assertTrue(ServerClock.now() - System.currentTimeMillis() > 3_000_000L)

        // No ServerClock method is called here, so the offset can only change through the response
        // to this request.
        ApiClient.api.getMovies()

        assertTrue(abs(ServerClock.now() - System.currentTimeMillis()) < 2_000L)
        assertTrue(abs(prefs.getLong("offset", 3_600_000L)) < 2_000L)
    }
}
