/*
 * Requests up to 20 movies from the repository, sorted by rating.
 */
package com.dalvatec.app.ui.home

import com.dalvatec.app.data.repository.MovieRepository

suspend fun fetchPopular(repo: MovieRepository) = repo.getMovies(sort = "rating", limit = 20)
