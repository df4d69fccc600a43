/*
 * Tests WatchHistoryRepository on the Robolectric app context. Records saved by collapsId must
 * read back field for field, and hiding must keep a record's data. clearAll must empty the states,
 * the watched marks and the allStates flow. Each test starts from clearAll.
 */
package com.dalvatec.app.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.data.model.PlaybackState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class WatchHistoryRepositoryTest {
    private val repo = WatchHistoryRepository(ApplicationProvider.getApplicationContext())

    /**
     * Every field is filled in, so a column lost on save or load fails the equality check.
     */
    private val full = PlaybackState(
        movieId = 42, collapsId = 7001, movieTitle = "Фильм", moviePoster = "https://cinema-api.example/posters/42.png",
        season = 2, episode = 5, episodeTitle = "Серия 5", positionMs = 123_456, durationMs = 2_400_000,
        qualityId = "720", audioIndex = 1, isSeries = true, updatedAt = 1_700_000_000_123, hidden = false,
    )

    @Before
    fun clean() = runBlocking { repo.clearAll() }

    @Test
    fun storedRecordIsReadBackWhole() = runBlocking {
        repo.saveState(full)
        // Records are keyed by collapsId 7001, not by movieId 42.
        assertEquals(full, repo.loadState(7001))
        // Unknown series flag stays unknown rather than turning into a film.
        repo.saveState(full.copy(collapsId = 7002, isSeries = null))
        assertNull(repo.loadState(7002)!!.isSeries)
        assertEquals(setOf(full, full.copy(collapsId = 7002, isSeries = null)), repo.allStates().toSet())
    }

    @Test
    fun hiddenItemKeepsItsDataAndComparesNewer() = runBlocking {
        repo.saveState(full)
        val hidden = repo.hideFromContinue(7001)!!
        // Hiding raises updatedAt by exactly 1 ms, from 1_700_000_000_123 to 1_700_000_000_124, so
        // the hidden row compares newer; all other fields stay the same.
        assertEquals(full.copy(hidden = true, updatedAt = full.updatedAt + 1), hidden)
        assertEquals(hidden, repo.loadState(7001))
        // Hiding an unknown collapsId yields null.
        assertNull(repo.hideFromContinue(9999))
    }

    @Test
    fun clearAllRemovesStatesAndWatchedMarks() = runBlocking {
        repo.saveState(full)
        repo.markWatched(7001, 1, 1)
        repo.addWatched(listOf(Triple(7003, 1, 2)))
        // One mark comes from markWatched and one from addWatched, two in total.
        assertEquals(2, repo.allWatched().size)
        repo.clearAll()
        assertTrue(repo.allStates().isEmpty())
        assertTrue(repo.allWatched().isEmpty())
        assertTrue(repo.allStates.first().isEmpty())
    }
}
