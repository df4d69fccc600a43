/*
 * Checks the watch-history screen with three playback states written the way the player writes
 * them: saved on the device and pushed to the server. Setup clears device history, registers a new
 * user, saves and pushes the states, then polls until the server holds exactly their three
 * collapsIds, so device and server start in step. Tests then check card order and labels, that
 * remove and clear reach both stores, what the details and play buttons hand back, and where TV
 * focus moves after removals. Teardown logs out and clears the device history again.
 */
package com.dalvatec.app.ui.history

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.ComponentActivityDeclared
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.api.ServerClock
import com.dalvatec.app.data.api.SessionCookieJar
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.data.repository.WatchSync
import com.dalvatec.app.registerNewUser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** HistoryScreen with states saved the way the player saves them, as a newly registered user. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class, qualifiers = "w1280dp-h720dp")
class HistoryScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = WatchHistoryRepository(context)
    private val auth = AuthRepository(context)
    /**
     * All timestamps are offsets from this one reading, so series (−500 ms), film (−1 000 ms) and
     * old (−60 000 ms) always sort newest first in that order.
     */
    private val now = ServerClock.now()

    // Newest first: series (hidden from Continue), film, then an old film of unknown type.
    private val series = PlaybackState(movieId = 8802, collapsId = 8812, movieTitle = "Сериал Б", season = 2,
        episode = 3, positionMs = 100_000, durationMs = 2_400_000, isSeries = true, updatedAt = now - 500, hidden = true)
    /**
     * 600 000 of 3 600 000 ms watched leaves 3 000 000 ms, shown as "Осталось 50 мин".
     */
    private val film = PlaybackState(movieId = 8801, collapsId = 8811, movieTitle = "Фильм А",
        positionMs = 600_000, durationMs = 3_600_000, isSeries = false, updatedAt = now - 1_000)
    /**
     * No isSeries, season or episode is set, and only 10 seconds remain, which the first test
     * expects as "Почти досмотрено".
     */
    private val old = PlaybackState(movieId = 8803, collapsId = 8813, movieTitle = "Фильм В",
        positionMs = 3_590_000, durationMs = 3_600_000, updatedAt = now - 60_000)

    @Before
    fun registerAndWatch() = runBlocking {
        // The cookie jar gets the context before registration and the pushes send any request.
        SessionCookieJar.init(context)
        // Clears states left on the device by earlier tests, which would otherwise add cards.
        repo.clearAll()
        registerNewUser(auth, "hs")
        // As the player does on leaving: save on the device, push to the server.
        for (s in listOf(old, film, series)) {
            repo.saveState(s)
            // Nothing here waits for the push to finish, so awaitServer below confirms the server
            // copy.
            WatchSync.push(context, s)
        }
        awaitServer(setOf(8811, 8812, 8813))
    }

    @After
    fun logout() = runBlocking { auth.logout(); repo.clearAll() }

    /**
     * Polls progressList every 50 ms until its set of collapsIds equals ids exactly, so missing or
     * extra ones keep it waiting; a null list counts as empty, and after 10 seconds check fails
     * the test.
     */
    private fun awaitServer(ids: Set<Int>) {
        val deadline = System.currentTimeMillis() + 10_000
        while (runBlocking { ApiClient.api.progressList().items.orEmpty().map { it.collapsId }.toSet() } != ids) {
            check(System.currentTimeMillis() < deadline) { "server never held $ids" }
            Thread.sleep(50)
        }
    }

    /**
     * Filled by the screen's callbacks, so tests can check exactly what each button handed over.
     */
    private var resumed: PlaybackState? = null
    private var opened: Int? = null

    private fun show() {
        compose.setContent { HistoryScreen(onResume = { resumed = it }, onMovieClick = { opened = it }, onBack = {}) }
        // "Фильм В" is the oldest and last card, so its appearance means the list has loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Фильм В").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun savedStatesShowAsCardsNewestFirst() {
        show()
        // Left edges must already be in ascending order: series, then film, then old; the hidden
        // series still shows here.
        val lefts = listOf("Сериал Б", "Фильм А", "Фильм В")
            .map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }
        assertEquals(lefts.sorted(), lefts)
        compose.onNodeWithText("Сезон 2 · серия 3").assertExists()
        compose.onNodeWithText("Осталось 50 мин").assertExists()
        // No type saved and season/episode 1: a film, so the time left.
        compose.onNodeWithText("Почти досмотрено").assertExists()
    }

    @Test
    fun removeDropsOneHereAndOnTheServer() {
        show()
        // Index 1 is the film's card, the middle one of the three.
        compose.onAllNodesWithContentDescription("Удалить")[1].performClick()
        gone("Фильм А")
        awaitServer(setOf(8812, 8813))
        runBlocking { assertNull(repo.loadState(8811)) }
        compose.onNodeWithText("Сериал Б").assertExists()
    }

    @Test
    fun clearEmptiesTheListAndTheServerCopy() {
        show()
        compose.onNodeWithText("Очистить").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("История пуста").fetchSemanticsNodes().isNotEmpty() }
        awaitServer(emptySet())
        runBlocking { assertTrue(repo.allStates().isEmpty()) }
    }

    @Test
    fun detailsAndPlayHandOnTheirOwnCardsMovieAndState() {
        show()
        // Details on the second card give the film's movieId 8801, while play on the first hands
        // over the whole series state, compared by value.
        compose.onAllNodesWithContentDescription("О фильме")[1].performClick()
        assertEquals(8801, opened)
        compose.onAllNodesWithContentDescription("Смотреть")[0].performClick()
        assertEquals(series, resumed)
    }

    @Test
    fun onTvRemovalMovesFocusToTheNextCardElseThePreviousElseBack() {
        // With the leanback feature set, the test expects TV focus handling.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        show()
        val play = { i: Int -> compose.onAllNodesWithContentDescription("Смотреть")[i] }
        compose.waitUntil(10_000) { runCatching { play(0).assertIsFocused() }.isSuccess }
        compose.onAllNodesWithContentDescription("Удалить")[1].performClick()
        gone("Фильм А")
        // With the middle card gone, focus lands on the next card, now at index 1.
        compose.waitUntil(10_000) { runCatching { play(1).assertIsFocused() }.isSuccess } // Фильм В, the next
        compose.onAllNodesWithContentDescription("Удалить")[1].performClick()
        gone("Фильм В")
        // With the last card gone, focus falls back to the previous one.
        compose.waitUntil(10_000) { runCatching { play(0).assertIsFocused() }.isSuccess } // Сериал Б, the previous
        // Only one card is left, so a single-node finder is enough.
        compose.onNodeWithContentDescription("Удалить").performClick()
        gone("Сериал Б")
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithContentDescription("Назад").assertIsFocused() }.isSuccess }
    }
}
