package com.dalvatec.app.ui.movie

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.focus.FocusRequester
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.repository.AuthRepository

// Small no-op callbacks, state readers and the composable body that chooses between
// the skeleton placeholder and the loaded movie content.
private fun readDetails(state: MutableState<MovieDetails?>): MovieDetails? = state.value

private fun readError(state: MutableState<Throwable?>): Throwable? = state.value

/**
 * intValue reads the counter as a primitive Int, avoiding the boxing that the generic value
 * property would need.
 */
private fun readCounter(state: MutableIntState): Int = state.intValue

private fun writeCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun ignoreMovieDetails(ignored: com.dalvatec.app.data.model.MovieDetails) {}

private fun ignoreInt(ignored: Int) {}

private fun noOpFirst() {}

private fun noOpSecond() {}

private fun noOpThird() {}

/**
 * Runs the callback at once on the caller's thread; anything it throws reaches the caller.
 */
private fun invokeCallback(function: () -> Unit) {
    function()
}

// Bumps the counter by one.
private fun incrementCounter(state: MutableIntState) {
    writeCounter(state, readCounter(state) + 1)
}

@Composable
private fun movieDetailsBody(
    repository: AuthRepository,
    onAction: (MovieDetails, Int, Int) -> Unit,
    onSelect: (Int) -> Unit,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onToggleFavorite: () -> Unit,
    primaryAction: FocusRequester,
    favoriteAction: FocusRequester,
    details: MovieDetails?,
) {
    // A null value means details are not loaded yet, so the skeleton shows until the state holds a
    // movie.
    when (details) {
        null -> MovieDetailsSkeleton()
        // Keyed by movie id so the content state is not reused across movies.
        else -> key(details.id) {
            MovieContent(
                details,
                repository,
                onAction,
                onSelect,
                onBack, onShare, onToggleFavorite,
                primaryAction, favoriteAction,
            )
        }
    }
}
