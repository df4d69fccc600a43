package com.syreno.app.ui

import com.syreno.app.data.Track

// Type de contenu relayé à itemsIndexed : null quand tous les rangs se ressemblent.
class TrackListItemContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    /**
     * Indexing still throws when out of range; the result is always null.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
