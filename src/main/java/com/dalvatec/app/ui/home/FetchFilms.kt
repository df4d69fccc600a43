/*
 * Requests up to 20 rating-sorted movies filtered to categories 1 and 3.
 */
package com.dalvatec.app.ui.home

import com.dalvatec.app.data.repository.MovieRepository

suspend fun fetchFilms(repo: MovieRepository) = repo.getMoviesByFilter(
    categories = listOf(1, 3), limit = 20, sort = "rating"
)
