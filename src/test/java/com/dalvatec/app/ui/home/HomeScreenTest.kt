/*
 * Tests the home screen's rows against the stub's catalogue, with the Continue row read from
 * device history and rows cached through HomeCache. Device history is cleared before each test,
 * and some tests save one series state first so Continue has a card. While a FakeHost(503) is open
 * it answers every request with a 503, and closing it at the end of use restores the normal route.
 * That shows cached rows surviving a failure and Retry loading the rows once requests succeed
 * again. The last test calls continueItems directly to pin down its filtering rules.
 */
package com.dalvatec.app.ui.home

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.ComponentActivityDeclared
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.HomeCache
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.testutil.FakeHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** HomeScreen against the stub's catalogue, with the Continue row read from the device's history. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp")
class HomeScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val history = WatchHistoryRepository(context)
    /**
     * A series with a poster, season 2 and episode 3, later read back by its collapsId 5201.
     */
    private val watching = PlaybackState(movieId = 201, collapsId = 5201, movieTitle = "Мой сериал",
        moviePoster = "https://cinema-api.example/posters/201.png", season = 2, episode = 3, isSeries = true)

    @Before fun clean() = runBlocking { history.clearAll() }

    private fun show() = compose.setContent {
        HomeScreen(onMovieClick = {}, onSeeAllMovies = {}, onSeeAllSeries = {}, onSeeAllFilms = {},
            onSeeAllCollections = {}, onCollectionClick = {}, continueEnabled = true)
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun rowsShowTheCatalogueAndTheContinueRowAndAreCached() {
        runBlocking { history.saveState(watching) }
        show()
        waitFor("Экспедиция")
        for (row in listOf("Продолжить просмотр", "Новинки", "Популярное", "Фильмы", "Сериалы")) {
            compose.onAllNodesWithText(row).fetchSemanticsNodes().isNotEmpty().let { assertTrue(row, it) }
        }
        compose.onNodeWithText("Мой сериал").assertExists()
        compose.onNodeWithText("Сезон 2 · серия 3").assertExists()
        compose.onNodeWithText("КОСМОС").assertExists()
        // The cache is polled because nothing here waits for the screen to write it.
        compose.waitUntil(10_000) { runBlocking { HomeCache.load(context) } != null }
        val cached = runBlocking { HomeCache.load(context) }!!
        // The stub's series row holds exactly these two titles, in this order, and six collections
        // are cached.
        assertEquals(listOf("Город огней", "Экспедиция"), cached.series.map { it.title })
        assertEquals(6, cached.collections.size)
    }

    @Test
    fun cachedRowsStayWhenTheNetworkFails() {
        // The seeded cache holds a single card, so any row showing "Из кэша" came from it and not
        // from the network.
        runBlocking { HomeCache.save(context, HomeCache.Rows(newMovies = listOf(MovieCard(9901, "Из кэша")))) }
        FakeHost(503).use {
            show()
            waitFor("Из кэша")
            // At least four requests with "api_tubus" in them must reach the fake host and fail;
            // after idling there must still be no Retry, since the cached rows stand in.
            compose.waitUntil(10_000) { it.requests.count { r -> "api_tubus" in r } >= 4 }
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("Повторить").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun withoutCacheAFailureShowsRetryWhichLoadsTheRows() {
        FakeHost(503).use {
            show()
            waitFor("Повторить")
        }
        // Clicked after the fake host is closed, so the retry reaches the stub and fills the rows.
        compose.onNodeWithText("Повторить").performClick()
        waitFor("Экспедиция")
    }

    @Test
    fun hidingFromContinueKeepsTheTitleInHistory() {
        runBlocking { history.saveState(watching) }
        show()
        waitFor("Экспедиция")
        compose.onNodeWithContentDescription("Мой сериал").performTouchInput { longClick() }
        waitFor("Убрать из «Продолжить просмотр»?")
        compose.onNodeWithText("Убрать").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Мой сериал").fetchSemanticsNodes().isEmpty() }
        // The state stays in history with hidden set, rather than being deleted.
        assertTrue(runBlocking { history.loadState(5201) }!!.hidden)
    }

    @Test
    fun continueKeepsStartedFilmsAndAllSeries() {
        val p = "https://cinema-api.example/posters/1.png"
        // Builds a one-hour film with a poster at position pos, so only the argument under test
        // varies.
        fun film(id: Int, pos: Long, hidden: Boolean = false, poster: String = p) = PlaybackState(collapsId = id,
            moviePoster = poster, positionMs = pos, durationMs = 3_600_000, isSeries = false, hidden = hidden)
        val kept = continueItems(listOf(
            film(1, 30_000), // under a minute
            film(2, 600_000),
            film(3, 3_580_000), // near the end
            film(4, 600_000, hidden = true),
            film(5, 600_000, poster = ""),
            PlaybackState(collapsId = 6, moviePoster = p, season = 2), // no type, season 2: a series
            PlaybackState(collapsId = 7, moviePoster = p, isSeries = true, positionMs = 3_599_000, durationMs = 3_600_000),
        ) + (10..30).map { film(it, 600_000) })
        // Dropped: 1 (under a minute), 3 (20 seconds left), 4 (hidden) and 5 (empty poster). Kept:
        // 2, 6 as a series at position 0, and 7 as a series near its end. Of the 21 films 10..30
        // only 10..21 remain, so the result stops at 15 items.
        assertEquals(listOf(2, 6, 7) + (10..21), kept.map { it.collapsId })
    }
}
