package com.dalvatec.app.ui.movies

import com.dalvatec.app.data.model.MovieCard

/**
 * Content type for each row of the results grid; rows carry no content type.
 */
internal class MovieResultsPageContentType(
  private val items: List<List<MovieCard>>,
) : (Int) -> Any? {
  override fun invoke(pi: Int): Any? {
    // Reading the row makes an out-of-range index throw; the value is discarded.
    items[pi]
    return null
  }
}
