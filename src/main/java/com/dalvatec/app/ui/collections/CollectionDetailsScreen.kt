/*
 * Shows a collection's movies page by page with a chosen sort, and keeps each collection's last
 * sort in a module-level map for as long as the process lives. The sort feeds a PagedMovies loader
 * keyed on collection and sort. A LaunchedEffect tied to that loader loads the first page and then
 * reports focus readiness. MovieResultsPage renders the loader's fields and calls back into it for
 * retry and load-more through the composition's coroutine scope.
 */
package com.dalvatec.app.ui.collections

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.dalvatec.app.data.repository.CollectionRepository
import com.dalvatec.app.ui.movies.CATALOG_PAGE_SIZE
import com.dalvatec.app.ui.movies.CATALOG_SORTS
import com.dalvatec.app.ui.movies.MovieResultsPage
import com.dalvatec.app.ui.movies.PagedMovies
import kotlinx.coroutines.launch

/** Запомненный выбор сортировки по коллекции. */
private val sortByCollection = mutableMapOf<String, String>()

/**
 * Детали коллекции: постраничный список её фильмов с выбором сортировки.
 */
@Composable
fun CollectionDetailsScreen(
    collectionName: String,
    onMovieClick: (movieId: Int) -> Unit,
    onBack: () -> Unit = {},
    onFocusReady: () -> Unit = {},
    modifier: Modifier = Modifier,
    lastCardRequester: MutableState<FocusRequester?>? = null,
) {
    // Remembered without keys, so one repository survives recompositions and collection changes.
    val repository = remember { CollectionRepository() }
    val scope = rememberCoroutineScope()
    // Keyed on collectionName so that switching collections re-reads the saved sort; "rating" is
    // used when none is saved.
    var sort by remember(collectionName) {
        mutableStateOf(sortByCollection[collectionName] ?: "rating")
    }
    // The lambda captures sort when it is created, so sort must be a key: a new sort or collection
    // builds a fresh loader and drops the old pages.
    val state = remember(collectionName, sort) {
        PagedMovies { page ->
            // «added» — порядок сервера по умолчанию, поэтому сортировка не передаётся.
            repository.getMoviesByCollection(
                collectionName, page, CATALOG_PAGE_SIZE, sort.takeUnless { it == "added" },
            )
        }
    }

    // Runs once per loader, and the effect for the previous loader is cancelled when state
    // changes.
    LaunchedEffect(state) {
        state.loadFirst()
        // Called only after loadFirst returns.
        onFocusReady()
    }

    // onSort updates the local state, which rebuilds the loader through its key, and the map, so
    // reopening the collection restores the choice.
    MovieResultsPage(
        title = collectionName,
        movies = state.movies,
        loading = state.loading,
        onMovieClick = { onMovieClick(it.id) },
        lastCardRequester = lastCardRequester,
        emptyText = "В подборке пока пусто",
        titleIcon = Icons.Filled.Collections,
        onBack = onBack,
        error = state.error,
        onRetry = { scope.launch { state.loadFirst() } },
        total = state.total,
        hasMore = state.hasMore,
        loadingMore = state.loadingMore,
        moreFailed = state.moreFailed,
        onLoadMore = { scope.launch { state.loadMore() } },
        sorts = CATALOG_SORTS,
        sort = sort,
        onSort = {
            sort = it
            sortByCollection[collectionName] = it
        },
    )
}
