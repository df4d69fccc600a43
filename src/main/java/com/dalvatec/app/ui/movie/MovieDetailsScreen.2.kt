package com.dalvatec.app.ui.movie

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.MovieRepository
import com.dalvatec.app.ui.error.ErrorScreen
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.AppError

@Composable
fun MovieDetailsScreen(
    movieId: Int,
    authRepository: AuthRepository,
    onMovieLoaded: (MovieDetails) -> Unit = {},
    onPlayClick: (MovieDetails, startFrom: Int, audioTrack: Int) -> Unit,
    onRelatedClick: (movieId: Int) -> Unit = {},
    onRequireLogin: () -> Unit = {},
    onBack: () -> Unit = {},
    onFocusReady: () -> Unit = {},
    /**
     * Optional focus target handed to the details content; null when not provided.
     */
    firstFocusRequester: FocusRequester? = null,
    /**
     * Optional focus target for the menu, handed to the details content; null when not provided.
     */
    menuFocus: FocusRequester? = null,
    modifier: Modifier = Modifier,
) {
    // Created once and kept across recompositions and movieId changes.
    val repository  = remember { MovieRepository() }
    var movie     by remember { mutableStateOf<MovieDetails?>(null) }
    var loadError by remember { mutableStateOf<Throwable?>(null) }
    // This only ever increments. Each bump re-keys the effect below and restarts the fetch.
    var retryCount by remember { mutableIntStateOf(0) }
    val onBackHandler = remember(onBack) { { onBack() } }

    // Route the system back key to onBack.
    BackHandler(onBack = onBackHandler)

    // Key on retryCount too so a retry genuinely re-runs the fetch.
    LaunchedEffect(movieId, retryCount) {
        // Clearing both fields first means a retry or a new movieId shows the loading state
        // instead of the previous movie or the error screen.
        movie     = null
        loadError = null
        val result = repository.getMovie(movieId)
        if (result.isSuccess) {
            movie = result.getOrNull()
            // This fires once per successful fetch, including after retries.
            movie?.let { onMovieLoaded(it) }
        } else {
            // A failed result with no exception still gets a non-null error, so the error branch
            // is always shown on failure.
            loadError = result.exceptionOrNull() ?: Exception()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ink.bgDeep),
        contentAlignment = Alignment.TopStart,
    ) {
        // An error takes precedence over any content until a retry clears it.
        if (loadError != null) {
            ErrorScreen(
                error   = AppError.from(loadError),
                onRetry = { retryCount++ },
            )
        } else {
            // While movie is null, MovieContent receives null. Each new result fades in over 300
            // ms.
            Crossfade(
                targetState = movie,
                animationSpec = tween(300),
                label = "movie_details_loading",
            ) { state ->
                MovieContent(
                    movie               = state,
                    firstFocusRequester = firstFocusRequester,
                    menuFocus           = menuFocus,
                    onPlayClick         = onPlayClick,
                    onRelatedClick      = onRelatedClick,
                    authRepository      = authRepository,
                    onFocusReady        = onFocusReady,
                    onRequireLogin      = onRequireLogin,
                    onBack              = onBack,
                )
            }
        }
    }
}
