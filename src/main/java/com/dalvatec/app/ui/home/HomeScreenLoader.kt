/*
 * Loads the home screen's rows in parallel from the movie and collection repositories and writes
 * them into Compose state owned by the caller. Each row is updated only when its own request
 * succeeded, so a failed row keeps its previous value, such as one shown from the cache. The
 * merged rows are then saved through HomeCache. When a cached screen is refreshed while it has
 * focus, focus is returned to the row that held it.
 */
package com.dalvatec.app.ui.home

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.dalvatec.app.data.model.CollectionCard
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.repository.CollectionRepository
import com.dalvatec.app.data.repository.HomeCache
import com.dalvatec.app.data.repository.MovieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadHomeScreen(
    cached: HomeCache.Rows?,
    context: Context,
    repo: MovieRepository,
    collectionRepo: CollectionRepository,
    homeError: MutableState<Throwable?>,
    loading: MutableState<Boolean>,
    contentHasFocus: MutableState<Boolean>,
    lastFocusedRow: MutableIntState,
    newMovies: MutableState<List<MovieCard>>,
    collections: MutableState<List<CollectionCard>>,
    collections2: MutableState<List<CollectionCard>>,
    collections3: MutableState<List<CollectionCard>>,
    popularMovies: MutableState<List<MovieCard>>,
    films: MutableState<List<MovieCard>>,
    series: MutableState<List<MovieCard>>,
    continueFocus: FocusRequester,
    collectionsFocus: FocusRequester,
    popularFocus: FocusRequester,
    filmsFocus: FocusRequester,
    collections2Focus: FocusRequester,
    seriesFocus: FocusRequester,
    collections3Focus: FocusRequester,
    hasContinue: Boolean,
    moviesFocus: FocusRequester,
) {
    // All five requests start before any await, so they run concurrently; the await order only
    // decides when each result is read.
    val newDeferred = async { repo.getNewMovies() }
    val collectionsDeferred = async { collectionRepo.getCollections() }
    val popularDeferred = async { repo.getPopularMovies() }
    val filmsDeferred = async { repo.getFilmsByWatchCount() }
    val seriesDeferred = async { repo.getSeries() }

    val newResult = newDeferred.await()
    val collectionsResult = collectionsDeferred.await()
    val popularResult = popularDeferred.await()
    val filmsResult = filmsDeferred.await()
    val seriesResult = seriesDeferred.await()

    // The error path runs only when every request fails; a single success is enough to update the
    // screen.
    val allFailed = newResult.isFailure &&
        collectionsResult.isFailure &&
        popularResult.isFailure &&
        filmsResult.isFailure &&
        seriesResult.isFailure

    if (allFailed) {
        // When a cache exists its rows stay on screen, so the error is set only when there is
        // nothing else to show, and it carries the new-movies failure.
        if (cached == null) {
            homeError.value = newResult.exceptionOrNull()
        }
        loading.value = false
        return
    }

    // Focus state is captured before any row changes, because replacing rows can move or clear
    // focus.
    val hadFocusBeforeUpdate = contentHasFocus.value
    val rowBeforeUpdate = lastFocusedRow.intValue

    newResult.onSuccess { newMovies.value = it }
    collectionsResult.onSuccess {
        // One collection list feeds three rows of up to five each: 12 collections give rows of 5,
        // 5 and 2, and any beyond fifteen are not shown.
        collections.value = it.take(5)
        collections2.value = it.drop(5).take(5)
        collections3.value = it.drop(10).take(5)
    }
    popularResult.onSuccess { popularMovies.value = it }
    filmsResult.onSuccess { films.value = it }
    seriesResult.onSuccess { series.value = it }

    loading.value = false

    // If the collections request failed, the three current rows are joined back into one list, so
    // the cache is saved in the same shape.
    val collectionsRows =
        collectionsResult.getOrNull() ?: (collections.value + collections2.value + collections3.value)
    HomeCache.save(
        context,
        HomeCache.Rows(
            newMovies.value,
            collectionsRows,
            popularMovies.value,
            films.value,
            series.value,
        ),
    )

    if (cached != null && hadFocusBeforeUpdate) {
        // Wait two frames, then restore focus to the row that had it before the refresh.
        withFrameNanos { }
        withFrameNanos { }
        // Focus is requested only if it was lost. rowFocus uses rowBeforeUpdate to pick the
        // requester, and any exception from requestFocus is discarded.
        if (!contentHasFocus.value) {
            runCatching {
                rowFocus(
                    continueFocus,
                    collectionsFocus,
                    popularFocus,
                    filmsFocus,
                    collections2Focus,
                    seriesFocus,
                    collections3Focus,
                    hasContinue,
                    moviesFocus,
                    rowBeforeUpdate,
                ).requestFocus()
            }
        }
    }
}
