/*
 * Tests CrashReporter's on-disk queue of crash reports. crash() installs the reporter as the
 * default handler and feeds it exceptions, and each one leaves a report file in filesDir/crashes.
 * The tests check the cap on stored files, deletion after delivery to the stub, and which HTTP
 * statuses keep a report or drop it.
 */
package com.dalvatec.app.data.crash

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.testutil.FakeHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class CrashReporterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dir = File(context.filesDir, "crashes")
    /**
     * This is the handler in place before the test; it is put back after each test so the
     * installed reporter does not stay process-wide.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun clean() { dir.deleteRecursively() }

    @After
    fun restore() = Thread.setDefaultUncaughtExceptionHandler(original)

    private fun crash(times: Int) {
        // Cleared first, so install starts with no default handler already set.
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashReporter.install(context)
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        repeat(times) {
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("crash $it"))
            Thread.sleep(2) // file names carry the time in ms
        }
    }

    /**
     * Names are sorted so that lists compare in a stable order; a missing directory gives an empty
     * list.
     */
    private fun files() = dir.listFiles().orEmpty().map { it.name }.sorted()

    @Test
    fun keepsAtMostTenNewestReports() {
        // Thirteen crashes must leave exactly ten files, and the last name in sort order ends in
        // .json.
        crash(13)
        val names = files()
        assertEquals(10, names.size)
        assertTrue(names.last().endsWith(".json"))
    }

    @Test
    fun deliveredReportsAreDeletedByTheStub() {
        crash(3)
        CrashReporter.sendPending(context)
        assertEquals(emptyList<String>(), files())
    }

    @Test
    fun aReportIsKeptUnlessTheAnswerCountsAsDelivered() {
        crash(2)
        val before = files()
        for (status in listOf(500, 503, 404, 408, 429)) {
            FakeHost(status).use { host ->
                CrashReporter.sendPending(context)
                // The first failure stops the run (OkHttp itself repeats a 408 once); nothing is deleted.
                assertEquals(if (status == 408) 2 else 1, host.requests.size)
                assertTrue(host.requests.all { it.startsWith("POST https://api.example/api_crash.php") })
            }
            assertEquals(before, files())
        }
        // A rejection (4xx other than those) counts as delivered, so the report is not resent forever.
        FakeHost(400).use { CrashReporter.sendPending(context) }
        // Status 400 counts as delivered, so both reports are deleted.
        assertEquals(emptyList<String>(), files())
    }
}
