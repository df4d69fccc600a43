package com.dalvatec.app.ui.movie

import com.dalvatec.app.data.model.MovieCard

/**
 * Parameterized key extractor for the related-row list. Maps each index to
 * the key the provided function computes for its movie.
 */
internal class RelatedRowItemKey(
    private val key: (Int, MovieCard) -> Any,
    private val items: List<MovieCard>,
) : (Int) -> Any {
    /**
     * items[index] throws outside the list; the key function receives both position and card.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
