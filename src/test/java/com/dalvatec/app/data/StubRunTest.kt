/*
 * Runs the app's repositories in one test, in a fixed order, against the stub server: login,
 * sorted and paged movies, a favorite, a comment, a room invite, feedback and an update check.
 * Later steps reuse the session from the login and the movie id taken from page 2, so the steps
 * cannot be reordered. Each failed Result throws through getOrThrow and ends the test.
 */
package com.dalvatec.app.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.StubAdmin
import com.dalvatec.app.data.api.SessionCookieJar
import com.dalvatec.app.data.comments.CommentsRepository
import com.dalvatec.app.data.feedback.FeedbackCategory
import com.dalvatec.app.data.feedback.FeedbackContext
import com.dalvatec.app.data.feedback.FeedbackRepository
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.MovieRepository
import com.dalvatec.app.data.room.RoomRepository
import com.dalvatec.app.data.update.UpdateManager
import com.dalvatec.app.data.update.UpdateState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's own repositories against the stub server: the answers are computed from its data. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StubRunTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun repositoriesGetAnswersFromTheStub() = runBlocking {
        // The cookie jar is initialised before the first login, so the login's session is there
        // for the calls that follow.
        SessionCookieJar.init(context)
        val auth = AuthRepository(context)
        // A wrong password gives a failed Result whose message is the server's Russian error text.
        assertEquals("Неверный логин или пароль", auth.login("demo", "wrong").exceptionOrNull()?.message)
        assertEquals("demo", auth.login("demo", "demo123").getOrThrow().name)

        val movies = MovieRepository()
        val byTitle = movies.getMovies(sort = "title").getOrThrow().map { it.title }
        // Sorting is checked by comparing the titles with their own case-insensitive sort, so the
        // exact set of titles does not matter.
        assertEquals(byTitle.sortedWith(String.CASE_INSENSITIVE_ORDER), byTitle)
        // Page 2 with limit 5 must come back full, so the stub needs at least 10 movies, and
        // paging must be non-null.
        val (page, paging) = movies.getMoviesPage(page = 2, limit = 5).getOrThrow()
        assertEquals(5, page.size)
        assertTrue(paging!!.totalPages >= 2)
        val movieId = page.first().id

        auth.addFavorite(movieId).getOrThrow()
        assertTrue(movieId in auth.getFavorites().getOrThrow())
        auth.removeFavorite(movieId).getOrThrow()

        val comments = CommentsRepository()
        val added = comments.add(movieId, "Проверка стаба").getOrThrow()
        assertTrue(comments.list(movieId).getOrThrow().items.any { it.id == added.id })
        comments.delete(added.id).getOrThrow()

        val room = RoomRepository().create(5101, movieId, "Комната", "", 1, 1, 0, false).getOrThrow()
        RoomRepository().invite(room.roomId, "friend").getOrThrow()
        // The invite is read as user friend through the operator call, because the current session
        // belongs to the room's creator.
        val invites = StubAdmin.asUser("friend", "api_room.php?action=invites").getJSONObject("answer").getJSONArray("invites")
        assertTrue((0 until invites.length()).any { invites.getJSONObject(it).getInt("room_id") == room.roomId })
        RoomRepository().leave(room.roomId).getOrThrow()

        val feedback = FeedbackRepository(context)
        feedback.send(FeedbackCategory.values().first(), "Стаб, приём", FeedbackContext(movieId = movieId)).getOrThrow()
        assertTrue(feedback.list().getOrThrow().any { it.message == "Стаб, приём" })

        // The check runs in the background; the test waits up to 10 seconds for state to reach
        // Available and expects version code 28.
        UpdateManager.check(context, manual = true)
        val state = withTimeout(10_000) { UpdateManager.state.first { it is UpdateState.Available } }
        assertEquals(28, (state as UpdateState.Available).info.versionCode)
        auth.logout().getOrThrow()
    }
}
