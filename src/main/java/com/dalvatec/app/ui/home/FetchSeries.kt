package com.dalvatec.app.ui.home

import com.dalvatec.app.data.repository.MovieRepository

/**
 * Mirrors fetchFilms but asks only for content type 2, twenty per page.
 */
suspend fun fetchSeries(repo: MovieRepository) = repo.getMoviesByFilter(
    contentTypes = listOf(2), pageSize = 20, sortBy = "rating"
)
