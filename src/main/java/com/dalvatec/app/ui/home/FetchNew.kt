/*
 * Requests up to 20 movies from the repository, sorted by date.
 */
package com.dalvatec.app.ui.home

import com.dalvatec.app.data.repository.MovieRepository

suspend fun fetchNew(repo: MovieRepository) = repo.getMovies(sort = "date", limit = 20)
