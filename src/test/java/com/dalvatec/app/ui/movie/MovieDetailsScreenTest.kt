/*
 * Robolectric Compose tests that drive MovieDetailsScreen against the stub server through the real
 * repositories. open() sets the content and waits for the title, and waitFor and scrollTo then
 * wait on semantics nodes or bring lazy-list items into composition by key. Two pieces of state
 * outlive a test: the local watch history, which is cleared before each test, and the auth
 * session, which is logged out after each one. Assertions check both what the screen shows and
 * what the repositories or StubAdmin read back from the server.
 */
package com.dalvatec.app.ui.movie

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.ComponentActivityDeclared
import com.dalvatec.app.StubAdmin
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.MovieRepository
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.registerNewUser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The details overlay against the stub: info, series episodes, favourite, vote, report, sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w480dp-h1600dp")
class MovieDetailsScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * RuleChain runs ComponentActivityDeclared outside the compose rule, so its setup happens
     * before the ComponentActivity is launched and its teardown after the activity is gone.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The same AuthRepository is handed to the screen and used by the test's own checks, so
     * favourites and votes are read back through the session the screen used.
     */
    private val auth = AuthRepository(context)

    /**
     * Registers a new user through the shared auth. The returned id is only needed where a server
     * record has to be matched to this user.
     */
    private fun register(): Int = registerNewUser(auth, "md").id

    /** The details screen opens a series at its last watched season: no history from other tests. */
    @Before fun clean() = runBlocking { WatchHistoryRepository(context).clearAll() }

    /**
     * The trailing Unit makes runBlocking return Unit rather than the logout result, because a
     * JUnit method must return void.
     */
    @After fun logout() = runBlocking { auth.logout(); Unit }

    /**
     * Both callbacks default to no-ops. Waiting for the title means the screen has left its
     * loading state before any assertion runs.
     */
    private fun open(movieId: Int, title: String, onPlay: (MovieDetails, Int, Int) -> Unit = { _, _, _ -> }, onLogin: () -> Unit = {}) {
        compose.setContent { MovieDetailsScreen(movieId, auth, onPlayClick = onPlay, onRequireLogin = onLogin) }
        waitFor(hasText(title))
    }

    /**
     * With present = false, it waits for the matcher to match nothing instead. waitUntil throws
     * once the 10 s have passed.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    /** Items appear as their data loads (comments once related is in), so the scroll is retried. */
    private fun scrollTo(key: String) = compose.waitUntil(10_000) {
        // runCatching turns the failure on a not-yet-known key into false, so waitUntil polls
        // again. [0] takes the first node that supports scroll-to-key.
        runCatching { compose.onAllNodes(hasScrollToKeyAction())[0].performScrollToKey(key) }.isSuccess
    }

    @Test
    fun detailsShowInfoRatingsAndRelated() {
        // The first related title is read from the repository, so the test follows whatever the
        // stub returns for film 101.
        val firstRelated = runBlocking { MovieRepository().getRelated(101).getOrThrow() }.first().title
        open(101, "Северный ветер")
        // Each string must match a whole text node exactly, so the ratings and duration have to be
        // rendered as separate texts in this form.
        listOf("North Wind", "PG-13", "КП", "7.8", "IMDb", "7.1", "112 мин", "Режиссёр: Анна Лебедева").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // The related row lies below the header in the lazy list, so it must be scrolled into
        // composition before it can be found.
        scrollTo("related")
        compose.onNodeWithText("Похожие").assertExists()
        waitFor(hasText(firstRelated))
    }

    @Test
    fun seriesShowsSeasonsAndEpisodesWithWatchedMarks() {
        // A single watched episode in season 1 makes exactly one ✓ appear, and it makes season 1
        // the season the screen opens on.
        runBlocking { WatchHistoryRepository(context).markWatched(5201, 1, 2) }
        var played: Triple<Int, Int, Int>? = null
        open(201, "Город огней", onPlay = { d, s, e -> played = Triple(d.id, s, e) })
        scrollTo("episodes")
        // Only season 1 has a fourth episode, so "Серия 4" confirms that season 1 is listed first.
        waitFor(hasText("Серия 4"))
        compose.onNodeWithText("Сезон 2").assertExists()
        assertEquals(1, compose.onAllNodesWithText("✓").fetchSemanticsNodes().size)
        // Season 2 has three episodes, none watched; its third starts that episode.
        compose.onNodeWithText("Сезон 2").performClick()
        // Waiting for "Серия 4" to vanish confirms that the list was swapped to season 2 before
        // the ✓ count is checked.
        waitFor(hasText("Серия 4"), present = false)
        assertEquals(0, compose.onAllNodesWithText("✓").fetchSemanticsNodes().size)
        compose.onNodeWithText("Серия 3").performClick()
        // onPlay received the details together with the season and episode numbers, recorded here
        // as (movie id, season, episode).
        assertEquals(Triple(201, 2, 3), played)
    }

    @Test
    fun aShortFilmTakesItsDurationFromHistory() {
        // The catalogue's "8 мин" counts as too short, so the saved player duration is shown.
        runBlocking { WatchHistoryRepository(context).saveState(PlaybackState(collapsId = 5109, durationMs = 5_400_000)) }
        open(109, "Короткая встреча")
        // The saved duration of 5 400 000 ms is 90 minutes, which the screen formats as "1 ч 30
        // мин".
        waitFor(hasText("1 ч 30 мин"))
        compose.onNodeWithText("8 мин").assertDoesNotExist()
    }

    @Test
    fun favouriteOnAndOff() {
        register()
        open(105, "Двойная игра")
        // The related item comes after the favourite state has loaded, which would replace an earlier press.
        scrollTo("related")
        // Scrolling back to the header recomposes the favourite button so that it can be clicked.
        scrollTo("header")
        compose.onNodeWithContentDescription("В избранное").performClick()
        waitFor(hasContentDescription("Убрать из избранного"))
        // getFavorites reads the server's list of favourite movie ids for this user.
        assertEquals(listOf(105), runBlocking { auth.getFavorites() }.getOrThrow())
        compose.onNodeWithContentDescription("Убрать из избранного").performClick()
        waitFor(hasContentDescription("В избранное"))
        assertEquals(emptyList<Int>(), runBlocking { auth.getFavorites() }.getOrThrow())
    }

    @Test
    fun aLikeIsCountedAndTakenBack() {
        register()
        // A like from the second user makes the count show once the screen's own vote load is in;
        // a press before that load returns would be overwritten by it.
        StubAdmin.asUser("friend", "api_auth.php?action=vote", mapOf("movie_id" to "106", "vote" to "1"))
        // likes is the server count after the friend's vote, read before the screen opens. The
        // screen must show the same number.
        val likes = runBlocking { auth.voteState(106) }.getOrThrow().likes
        open(106, "Тёмный лес")
        waitFor(hasContentDescription("Нравится") and hasText("$likes"))
        compose.onNodeWithContentDescription("Нравится").performClick()
        waitFor(hasContentDescription("Нравится") and hasText("${likes + 1}"))
        // my is this user's own vote, which is 1 after a like.
        runBlocking { auth.voteState(106) }.getOrThrow().let { assertEquals(1, it.my); assertEquals(likes + 1, it.likes) }
        compose.onNodeWithContentDescription("Нравится").performClick()
        // The count shown would go back to a number already on screen, so the un-vote is confirmed
        // by polling the server until my is 0.
        compose.waitUntil(10_000) { runBlocking { auth.voteState(106) }.getOrThrow().my == 0 }
        assertEquals(likes, runBlocking { auth.voteState(106) }.getOrThrow().likes)
    }

    @Test
    fun signedOutActionsAskToLogIn() {
        var asked = 0
        // No user is registered here, and the previous test logged out, so every action runs
        // signed out.
        open(104, "Орбита", onLogin = { asked++ })
        compose.onNodeWithContentDescription("В избранное").performClick()
        compose.onNodeWithContentDescription("Не нравится").performClick()
        scrollTo("comments")
        compose.onNodeWithText("Написать").performClick()
        // Favourite, dislike and write-comment each call onLogin once, and nothing else does.
        assertEquals(3, asked)
        // The button still has its "add" description, so the signed-out press changed nothing.
        compose.onNodeWithContentDescription("В избранное").assertExists()
    }

    @Test
    fun reportSendsFeedbackWithTheMovie() {
        val userId = register()
        open(103, "Сад камней")
        compose.onNodeWithContentDescription("Сообщить о проблеме").performClick()
        compose.onNodeWithText("Не запускается видео").performClick()
        // performScrollTo brings the send button into view first, because a click is a gesture on
        // the node's on-screen bounds.
        compose.onNodeWithText("Отправить").performScrollTo().performClick()
        compose.waitUntil(10_000) {
            // Polls the stub's feedback list until an entry links this user, film 103 and the
            // category for the chosen reason.
            val items = StubAdmin.call("feedback").getJSONArray("items")
            (0 until items.length()).map { items.getJSONObject(it) }.any {
                it.optInt("user_id") == userId && it.optInt("movie_id") == 103 && it.getString("category") == "video_not_playing"
            }
        }
    }
}
