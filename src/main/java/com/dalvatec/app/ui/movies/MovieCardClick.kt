/*
 * Passes the clicked movie card unchanged to the supplied callback.
 */
package com.dalvatec.app.ui.movies

import com.dalvatec.app.data.model.MovieCard

private fun onMovieCardClick(
    onMovieClick: Function1<MovieCard, Unit>,
    movie: MovieCard,
): Unit {
    onMovieClick(movie)
}
