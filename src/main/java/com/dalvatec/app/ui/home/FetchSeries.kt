/*
 * Requests up to 20 rating-sorted movies filtered to category 2 only.
 */
package com.dalvatec.app.ui.home

import com.dalvatec.app.data.repository.MovieRepository

suspend fun fetchSeries(repo: MovieRepository) = repo.getMoviesByFilter(
    categories = listOf(2), limit = 20, sort = "rating"
)
