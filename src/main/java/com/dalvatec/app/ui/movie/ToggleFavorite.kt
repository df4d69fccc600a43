/*
 * Flips a movie's favorite flag through the auth repository, choosing remove or add from the
 * flag's current value.
 */
package com.dalvatec.app.ui.movie

import androidx.compose.runtime.MutableState

import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.repository.AuthRepository

/** Добавить/убрать избранное, обновить состояние при успехе, сбросить спиннер. */
internal suspend fun toggleFavorite(
    authRepository: AuthRepository,
    movie: MovieDetails,
    isFavorite: MutableState<Boolean>,
    favoriteLoading: MutableState<Boolean>,
) {
    val result =
        if (isFavorite.value) {
            authRepository.removeFavorite(movie.id)
        } else {
            authRepository.addFavorite(movie.id)
        }
    // The spinner clears whether the call succeeded or failed; the flag flips only on success, so
    // a failed call keeps the old value.
    favoriteLoading.value = false
    if (result.isSuccess) isFavorite.value = !isFavorite.value
}
