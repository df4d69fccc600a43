package com.dalvatec.app.ui.movies

import com.dalvatec.app.data.model.MovieCard

/**
 * Key for each row of the results grid: [key] applied to the row index and the row's cards.
 */
internal class MovieResultsPageItemKey(
  private val key: (Int, List<MovieCard>) -> Any?,
  private val items: List<List<MovieCard>>,
) : (Int) -> Any? {
  /**
   * The key depends on the row index and that row's cards. An out-of-range pi throws.
   */
  override fun invoke(pi: Int): Any? = key(pi, items[pi])
}
