/*
 * Tests how WatchSync merges local playback history with the stub server, each test as a freshly
 * registered user. Server rows are seeded with progressPush and read back with progressList, and
 * local rows go through WatchHistoryRepository. sync() forces a run and polls until it has
 * finished. The tests cover newest-wins per item, clamping of future timestamps, pushing or
 * dropping local-only rows by the last sync time, the union of watched marks, and a 250-row push.
 */
package com.dalvatec.app.data.repository

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.api.ServerClock
import com.dalvatec.app.data.api.SessionCookieJar
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.model.RemoteProgress
import com.dalvatec.app.registerNewUser
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** WatchSync against the stub server, each test as a newly registered user. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class WatchSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = WatchHistoryRepository(context)
    private val auth = AuthRepository(context)
    private val api = ApiClient.api
    /**
     * now is taken once per test instance, so the server and local timestamps in a test share one
     * base.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun register() = runBlocking {
        SessionCookieJar.init(context)
        repo.clearAll()
        registerNewUser(auth, "ws")
        // Unit makes runBlocking return Unit rather than the registered user, so the method is
        // void as JUnit requires.
        Unit
    }

    @After
    fun logout() = runBlocking { auth.logout(); repo.clearAll() }

    private fun state(id: Int, updatedAt: Long, pos: Long = 10_000, title: String = "Local $id") =
        PlaybackState(collapsId = id, movieId = id, movieTitle = title, positionMs = pos, durationMs = 3_600_000,
            updatedAt = updatedAt)

    private fun serverPush(states: List<PlaybackState>, watched: List<List<Int>> = emptyList()) = runBlocking {
        api.progressPush(Gson().toJson(states.map { RemoteProgress.from(it) }), Gson().toJson(watched))
    }

    private fun server() = runBlocking { api.progressList() }

    /** Runs a forced sync and waits until it has finished (it stamps last_sync_<user> last). */
    private fun sync() {
        val prefs = context.getSharedPreferences("watch_sync", Context.MODE_PRIVATE)
        val key = "last_sync_${auth.userFlow.value!!.id}"
        val before = prefs.getLong(key, -1)
        // The 5 ms pause lets a time-based stamp differ from the previous one even when two syncs
        // run back to back.
        Thread.sleep(5)
        WatchSync.sync(context, force = true)
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 20 ms for up to 20 seconds; a stamp that never changes fails the check with
        // its message.
        while (prefs.getLong(key, -1) == before) {
            check(System.currentTimeMillis() < deadline) { "sync did not finish" }
            Thread.sleep(20)
        }
    }

    @Test
    fun newerSideWinsAndFutureRowsAreClamped() = runBlocking {
        // Seeds: 101 is newer on the server, 102 is newer locally, 104 is only on the server, and
        // 103 is only local and dated a day ahead.
        serverPush(listOf(
            state(101, now - 1_000, pos = 50_000, title = ""),
            state(102, now - 60_000, pos = 10_000),
            state(104, now - 5_000, pos = 40_000),
        ))
        repo.saveState(state(101, now - 60_000, pos = 20_000))
        repo.saveState(state(102, now - 1_000, pos = 90_000))
        repo.saveState(state(103, now + 86_400_000))
        sync()

        val a = repo.loadState(101)!!
        assertEquals(50_000L, a.positionMs)
        assertEquals("Local 101", a.movieTitle) // blank remote metadata is filled from the local row
        assertEquals(40_000L, repo.loadState(104)!!.positionMs)
        val remote = server().items!!.associateBy { it.collapsId }
        assertEquals(90_000L, remote.getValue(102).positionMs)
        val clamped = repo.loadState(103)!!.updatedAt
        // The future row 103 is pulled back to at most the server time, and the server holds that
        // same stamp.
        assertTrue(clamped <= ServerClock.now())
        assertEquals(clamped, remote.getValue(103).updatedAt)
    }

    @Test
    fun localRowsUnknownToTheServerArePushedOrDroppedByLastSync() = runBlocking {
        sync()
        val lastSync = context.getSharedPreferences("watch_sync", Context.MODE_PRIVATE)
            .getLong("last_sync_${auth.userFlow.value!!.id}", 0)
        // Row 201 predates the last sync and is unknown to the server, so sync drops it. Row 202
        // is newer and is pushed, leaving only 202 on the server.
        repo.saveState(state(201, lastSync - 10_000))
        repo.saveState(state(202, ServerClock.now() + 1_000))
        sync()

        assertNull(repo.loadState(201))
        val ids = server().items!!.map { it.collapsId }
        assertEquals(listOf(202), ids)
    }

    @Test
    fun watchedSetsAreUnioned() = runBlocking {
        serverPush(emptyList(), listOf(listOf(301, 1, 1)))
        repo.addWatched(listOf(Triple(302, 1, 2)))
        sync()

        val both = setOf(Triple(301, 1, 1), Triple(302, 1, 2))
        assertEquals(both, repo.allWatched().toSet())
        assertEquals(both, server().watched!!.map { Triple(it[0], it[1], it[2]) }.toSet())
    }

    @Test
    fun largePushesArriveWholeInChunks() = runBlocking {
        // 250 rows with updatedAt set to now minus the id, plus 10 watched marks; every id must
        // arrive, whatever the chunk size is.
        val states = (1000 until 1250).map { state(it, now - it) }
        states.forEach { repo.saveState(it) }
        repo.addWatched((1000 until 1010).map { Triple(it, 1, 1) })
        sync()

        val remote = server()
        assertEquals(states.map { it.collapsId }.toSet(), remote.items!!.map { it.collapsId }.toSet())
        assertEquals(10, remote.watched!!.size)
    }
}
