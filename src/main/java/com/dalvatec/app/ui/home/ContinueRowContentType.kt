/*
 * Supplies LazyRow content types, returning null for every item.
 */
package com.dalvatec.app.ui.home

import com.dalvatec.app.data.model.PlaybackState

/**
 * Default LazyRow content type: every item has none.
 */
class ContinueRowContentType(
    private val items: List<PlaybackState>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The result is discarded, but an out-of-range index still throws.
        items[index]
        return null
    }
}
