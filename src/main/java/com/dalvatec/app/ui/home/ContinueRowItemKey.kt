/*
 * Turns a key function of index and item into the index-only key function LazyRow expects.
 */
package com.dalvatec.app.ui.home

import com.dalvatec.app.data.model.PlaybackState

/**
 * LazyRow key for an index, produced by passing the index and its item to [key].
 */
class ContinueRowItemKey(
    private val key: (Int, PlaybackState) -> Any,
    private val items: List<PlaybackState>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
