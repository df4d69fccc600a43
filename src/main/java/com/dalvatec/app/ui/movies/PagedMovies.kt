package com.dalvatec.app.ui.movies

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.Pagination

/**
 * A page-by-page movie list.
 *
 * The load is injected, so the first-load + append + dedup + stop-at-end logic (plus
 * error/retry + double-load guards) lives in a plain class. [hasMore] is the sentinel rule:
 * fetch the next page while `page < totalPages`; a failed page doesn't advance, so retry
 * refetches the same page.
 */
class PagedMovies(
    private val loadPage: suspend (page: Int) -> Result<Pair<List<MovieCard>, Pagination?>>,
) {
    var movies by mutableStateOf<List<MovieCard>>(emptyList())
        private set
    /**
     * Page 0 with totalPages 1 keeps hasMore false until page 1 loads.
     */
    var page by mutableIntStateOf(0)
        private set
    var totalPages by mutableIntStateOf(1)
        private set
    var total by mutableIntStateOf(0)
        private set
    /**
     * Starts true, so loadMore is blocked until the first load finishes.
     */
    var loading by mutableStateOf(true)
        private set
    var loadingMore by mutableStateOf(false)
        private set
    var error: Throwable? by mutableStateOf(null)
        private set
    var moreFailed by mutableStateOf(false)
        private set

    /** More pages remain while the loaded page is a valid 1-based page below totalPages. */
    val hasMore: Boolean get() = page >= 1 && page < totalPages

    /** Loads page 1 (first load, refresh, or retry after an error). */
    suspend fun loadFirst() {
        loading = true; error = null; moreFailed = false
        loadPage(1)
            .onSuccess { (items, pagination) ->
                movies = items; page = 1
                // A reported 0 or a missing count becomes 1, so a single page means nothing more
                // to fetch.
                totalPages = (pagination?.totalPages ?: 1).coerceAtLeast(1)
                total = pagination?.total ?: items.size
            }
            .onFailure { error = it }
        // Reset on failure too, and a failed refresh keeps the old movies and page.
        loading = false
    }

    /** Appends the next page, deduping by id. A no-op guard against double-loads + the end. */
    suspend fun loadMore() {
        if (loading || loadingMore || !hasMore) return
        loadingMore = true; moreFailed = false
        val next = page + 1
        loadPage(next)
            .onSuccess { (items, pagination) ->
                val seen = movies.mapTo(HashSet()) { it.id }
                // Only ids already loaded are filtered out: ids {1,2,3} plus a page of {3,4}
                // appends just 4.
                movies = movies + items.filter { it.id !in seen }
                page = next
                // Never below the page just loaded: if next is 3 and the server reports 2, hasMore
                // becomes false.
                totalPages = (pagination?.totalPages ?: totalPages).coerceAtLeast(next)
            }
            .onFailure { moreFailed = true }
        loadingMore = false
    }
}
