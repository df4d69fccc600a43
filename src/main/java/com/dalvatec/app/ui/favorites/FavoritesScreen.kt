/*
 * Shows the signed-in user's favorite movies on a results page, and a long press on a card opens a
 * confirmation dialog that removes it. A LaunchedEffect fetches the favorite ids from
 * AuthRepository and turns them into cards through MovieRepository. If the batch request fails, it
 * makes one detail request per id instead. Remembered state feeds MovieResultsPage, and
 * pendingRemove decides whether the dialog is shown. Confirming launches the removal in the
 * composition's scope and drops the card locally only when it succeeds.
 */
package com.dalvatec.app.ui.favorites

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.MovieRepository
import com.dalvatec.app.ui.common.HoldSafeConfirmDialog
import com.dalvatec.app.ui.movies.MovieResultsPage
import com.dalvatec.app.ui.theme.DalvaTecRed
import kotlinx.coroutines.launch

/**
 * Shows saved movies and allows removing one with a confirmation.
 */
@Composable
fun FavoritesScreen(
    authRepository: AuthRepository,
    onMovieClick: (MovieCard) -> Unit,
    onBack: () -> Unit,
    reloadKey: Int = 0,
    firstCardFocus: FocusRequester? = null,
    lastCardRequester: MutableState<FocusRequester?>? = null,
) {
    val repo = remember { MovieRepository() }
    var movies by remember { mutableStateOf<List<MovieCard>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var lastError by remember { mutableStateOf<Throwable?>(null) }
    // Bumped by onRetry; a change restarts the load effect, because the effect is keyed on it.
    var reloadTick by remember { mutableIntStateOf(0) }
    var pendingRemove by remember { mutableStateOf<MovieCard?>(null) }
    var removeErrorText by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs again whenever the caller's reloadKey or the internal retry counter changes, and
    // cancels any load still in progress.
    LaunchedEffect(reloadKey, reloadTick) {
        errorText = null
        lastError = null
        // Logged-out users get an empty list and a message that MovieResultsPage shows through
        // emptyText, not as an error.
        if (!authRepository.isLoggedIn()) {
            movies = emptyList()
            isLoading = false
            errorText = "Войдите, чтобы увидеть избранное"
            return@LaunchedEffect
        }
        val idsResult = authRepository.getFavorites()
        // A failed id fetch keeps the cards already shown and passes the exception to the page as
        // its error, with a retry button.
        if (idsResult.isFailure) {
            lastError = idsResult.exceptionOrNull()
            isLoading = false
            return@LaunchedEffect
        }
        val ids = idsResult.getOrDefault(emptyList())
        // Cards are fetched only on the first load or when the ids differ from the shown cards in
        // content or order. For example, ids [3, 7] with cards [3, 7] skip the request, while [7,
        // 3] refetches.
        if (isLoading || ids != movies.map { it.id }) {
            // Favorites only hold ids; resolve them with one batch request.
            val cardsResult = repo.getMoviesByIds(ids)
            if (cardsResult.isSuccess) {
                movies = cardsResult.getOrDefault(emptyList())
            } else {
                // Cards already shown are indexed by id so that only unknown ids need their own
                // request.
                val fallback = movies.associateBy { it.id }
                movies = ids.mapNotNull { movieId ->
                    // Reuse already known cards, fetch details for the rest.
                    fallback[movieId] ?: run {
                        // Ids whose detail request fails come back null and are dropped by
                        // mapNotNull. A type containing "serie" or "serial", in any case, is
                        // labelled as a series; everything else is labelled as a film.
                        repo.getMovie(movieId).getOrNull()?.let { details ->
                            MovieCard(
                                id = details.id,
                                title = details.title,
                                poster = details.poster,
                                year = details.year,
                                kpRating = details.kpRating,
                                videoType = if (details.type.contains("serie", ignoreCase = true) ||
                                    details.type.contains("serial", ignoreCase = true)
                                ) "Сериал" else "Фильм"
                            )
                        }
                    }
                }
            }
        }
        // Also reached when the refetch was skipped, so the spinner always clears.
        isLoading = false
    }

    val firstRequester = firstCardFocus ?: remember { FocusRequester() }
    // errorText is set only in the logged-out branch, so that message replaces the default
    // empty-state text.
    val emptyText = errorText ?: "Пока ничего не добавлено"
    MovieResultsPage(
        title = "Избранное",
        movies = movies,
        loading = isLoading,
        onBack = onBack,
        onMovieClick = onMovieClick,
        lastCardRequester = lastCardRequester,
        emptyText = emptyText,
        titleIcon = Icons.Filled.Favorite,
        titleIconTint = DalvaTecRed,
        firstCardFocus = firstRequester,
        error = lastError,
        onRetry = {
            isLoading = true
            reloadTick++
        },
        onMovieLongClick = { pendingRemove = it }
    )

    // Copied into a local val so the null check smart-casts it and the lambdas capture a fixed
    // card.
    val toRemove = pendingRemove
    if (toRemove != null) {
        // After a failed removal, the dialog stays open and shows the error in place of the
        // prompt, so confirming again retries.
        val message = removeErrorText
            ?: "«${toRemove.title}» пропадёт из избранного. Вернуть можно сердечком в карточке фильма."
        HoldSafeConfirmDialog(
            title = "Убрать из избранного?",
            text = message,
            confirmText = "Убрать",
            onConfirm = {
                scope.launch {
                    // The dialog closes only on success. The card is filtered out locally, so the
                    // id list and the cards still match on the next load.
                    authRepository.removeFavorite(toRemove.id)
                        .onSuccess {
                            movies = movies.filterNot { it.id == toRemove.id }
                            pendingRemove = null
                            removeErrorText = null
                        }
                        .onFailure {
                            removeErrorText = "Не получилось убрать — проверьте интернет и попробуйте ещё раз"
                        }
                }
            },
            onDismiss = {
                pendingRemove = null
                removeErrorText = null
            }
        )
    }
}
