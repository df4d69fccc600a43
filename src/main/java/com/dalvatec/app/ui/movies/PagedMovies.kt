package com.dalvatec.app.ui.movies

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.Pagination
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.ink
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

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
        // Reset even when the fetch is cancelled, or every later loadMore would be blocked.
        try {
            loadPage(next)
                .onSuccess { (items, pagination) ->
                    // A refresh that loaded page 1 meanwhile makes this page stale.
                    if (page + 1 != next) return@onSuccess
                    val seen = movies.mapTo(HashSet()) { it.id }
                    // Only ids already loaded are filtered out: ids {1,2,3} plus a page of {3,4}
                    // appends just 4.
                    movies = movies + items.filter { it.id !in seen }
                    page = next
                    // Never below the page just loaded: if next is 3 and the server reports 2,
                    // hasMore becomes false.
                    totalPages = (pagination?.totalPages ?: totalPages).coerceAtLeast(next)
                }
                .onFailure { moreFailed = true }
        } finally {
            loadingMore = false
        }
    }
}

const val CATALOG_PAGE_SIZE = 60
@Composable
fun LoadMoreEffect(listState: LazyListState, enabled: Boolean, threshold: Int = 3, onLoadMore: () -> Unit) {
    // rememberUpdatedState stops the effects tearing down + re-subscribing on every fetch.
    val currentOnLoadMore by rememberUpdatedState(onLoadMore)
    val currentEnabled by rememberUpdatedState(enabled)
    // This is keyed only on listState, so changes to enabled or onLoadMore never restart the
    // collector.
    LaunchedEffect(listState) {
        // distinctUntilChanged means a call fires once per entry into the end zone. It fires again
        // only after new items push the end away and the list is scrolled back to it.
        snapshotFlow {
            val info = listState.layoutInfo
            // Nothing visible gives -1, which stays short of the threshold for any non-empty list.
            val lastIndex = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // With 60 items and threshold 3, this turns true once the last visible index reaches
            // 56. An empty list never counts as near the end.
            info.totalItemsCount > 0 && lastIndex >= info.totalItemsCount - 1 - threshold
        }
            .distinctUntilChanged()
            .filter { it }
            .collect { if (currentEnabled) currentOnLoadMore() }
    }

    // Re-checks when `enabled` changes, in case the list already sits near the end and no
    // further scroll would trigger the flow above.
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        val info = listState.layoutInfo
        val lastIndex = info.visibleItemsInfo.lastOrNull()?.index ?: -1
        val nearEnd = info.totalItemsCount > 0 && lastIndex >= info.totalItemsCount - 1 - threshold
        if (nearEnd) currentOnLoadMore()
    }
}

@Composable
fun LoadMoreFooter(loading: Boolean, failed: Boolean, onRetry: () -> Unit) {
    if (!loading && !failed) return

    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When both flags are set, loading wins over failed.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                strokeWidth = 3.dp,
                color = ink.content.copy(0.7f),
            )
        } else {
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.colors(
                    containerColor = ink.card,
                    contentColor = ink.content,
                ),
                content = retryButtonContent,
            )
        }
    }
}
