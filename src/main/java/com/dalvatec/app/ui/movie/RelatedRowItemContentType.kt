package com.dalvatec.app.ui.movie

import com.dalvatec.app.data.model.MovieCard

/**
 * Content-type stub for the related-row list — all items share the same
 * content type, so no per-item type discrimination is done.
 */
internal class RelatedRowItemContentType(
    private val items: List<MovieCard>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only so an out-of-range index still throws; null gives one shared type.
        items[index]
        return null
    }
}
