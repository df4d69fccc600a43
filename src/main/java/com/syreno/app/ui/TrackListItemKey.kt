package com.syreno.app.ui

import com.syreno.app.data.Track

// Clé stable employée par itemsIndexed, calculée par la fonction fournie.
class TrackListItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    /**
     * Index must lie within items; key receives both the position and the track.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
