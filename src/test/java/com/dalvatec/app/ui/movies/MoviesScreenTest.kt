/*
 * Compose tests for MoviesScreen in a wide landscape window, covering paging, sort chips and the
 * type filter. One test serves its own 65-film catalogue through FakeHost and watches which page
 * requests go out. One test drives PagedMovies directly, with a suspend page loader that can be
 * held open mid-fetch. The sort and filter tests run against the default backend data and compare
 * texts and horizontal positions.
 */
package com.dalvatec.app.ui.movies

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.dalvatec.app.ComponentActivityDeclared
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.Pagination
import com.dalvatec.app.testutil.FakeHost
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MoviesScreen: the catalogue lists (sort chips, paging) and the filter screen. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp")
class MoviesScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * ComponentActivityDeclared is the outer rule, so it wraps the compose rule's activity launch.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    /**
     * left reads the node's left edge in root coordinates, so two films' order in a horizontal row
     * can be compared. It fails unless exactly one node matches.
     */
    private fun left(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left

    /** A catalogue of 65 films in pages of the size asked for; page 2 repeats the last film of page 1. */
    private fun catalogue(url: String): String? {
        // Only movie-list requests are answered. For every other url, null is returned.
        if ("method=movies" !in url) return null
        // The page number is required. The !! throws when the url has no page parameter.
        val page = Regex("[?&]page=(\\d+)").find(url)!!.groupValues[1].toInt()
        // Page 1 returns ids 1 to 60, and any other page returns ids 60 to 65. That is six cards,
        // with 60 repeated.
        val ids = if (page == 1) 1..60 else 60..65
        val cards = ids.joinToString(",") {
            """{"id":$it,"title":"Фильм $it","title_ru":"","description":"","poster":"","year":"2020","genres":"драма",""" +
                """"country":"Россия","quality":"","url":"","kp_rating":"7.0","imdb_rating":"7.0","video_type":"Фильм"}"""
        }
        // The pagination reports page 2 of 2, so no third page is ever requested.
        return """{"success":true,"data":[$cards],"pagination":{"page":$page,"limit":60,"total":65,"total_pages":2}}"""
    }

    @Test
    fun aListLoadsItsNextPageAtTheEnd() {
        FakeHost(200, ::catalogue).use { host ->
            compose.setContent { MoviesScreen(onMovieClick = {}, initialSort = "date", sortable = true) }
            waitFor("Фильм 1")
            // At start, only the first page has been requested.
            assertTrue(host.requests.none { "page=2" in it })
            // Scrolling to item 12 of the first 60 is enough for the screen to ask for page 2, and
            // the request must carry the chosen sort.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(12)
            compose.waitUntil(10_000) { host.requests.any { "page=2" in it && "sort=date" in it } }
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Фильм 65"))
            // Film 60 comes in both pages but appears only once in the list.
            assertEquals(1, compose.onAllNodesWithText("Фильм 60").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun aPageFetchCancelledMidwayDoesNotBlockTheNextOne() = runBlocking {
        val asked = mutableListOf<Int>()
        val held = CompletableDeferred<Unit>()
        // Page n yields one card with id n, out of 3 pages in total.
        val paged = PagedMovies { page ->
            asked += page
            // Only the first page-2 call suspends on held. held is never completed, so that fetch
            // hangs until it is cancelled.
            if (asked == listOf(1, 2)) held.await()
            Result.success(listOf(MovieCard(id = page, title = "Фильм $page")) to Pagination(total = 3, totalPages = 3))
        }
        paged.loadFirst()
        val fetch = launch { paged.loadMore() }
        // yield lets the launched loadMore run on runBlocking's single thread until it reaches the
        // await.
        while (asked.size < 2) yield()
        fetch.cancelAndJoin()
        // The retried page 2 must be requested again, giving [1, 2, 2]. The list ends as [1, 2],
        // so the cancelled fetch added nothing.
        paged.loadMore()
        assertEquals(listOf(1, 2, 2), asked)
        assertEquals(listOf(1, 2), paged.movies.map { it.id })
    }

    @Test
    fun sortChipsReorderTheList() {
        compose.setContent { MoviesScreen(onMovieClick = {}, initialSort = "rating", categories = listOf(2), sortable = true) }
        waitFor("Экспедиция")
        // Under the rating sort, "Город огней" comes before "Экспедиция" in the row.
        assertTrue(left("Город огней") < left("Экспедиция"))
        compose.onNodeWithText("Новинки").performClick()
        // Both conditions are polled because the list reloads after the chip press, and
        // "Экспедиция" may briefly be absent.
        compose.waitUntil(10_000) { shown("Экспедиция") && left("Экспедиция") < left("Город огней") }
    }

    @Test
    fun aFilterNarrowsTheListAndAllClearsIt() {
        compose.setContent { MoviesScreen(onMovieClick = {}, filterable = true) }
        waitFor("Орбита")
        compose.onNodeWithText("Тип").performClick()
        compose.onNodeWithText("Сериалы").performClick()
        // The series filter must remove "Орбита" and keep the series. The next line checks that
        // "Экспедиция" stays too.
        compose.waitUntil(10_000) { !shown("Орбита") && shown("Город огней") }
        assertTrue(shown("Экспедиция"))
        // Pressing "Сериалы" again and then "Все" clears the type filter, which brings "Орбита"
        // back.
        compose.onNodeWithText("Сериалы").performClick()
        compose.onNodeWithText("Все").performClick()
        waitFor("Орбита")
    }
}
