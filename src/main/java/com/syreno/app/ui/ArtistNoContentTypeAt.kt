package com.syreno.app.ui

import com.syreno.app.data.TopArtist

/**
 * A valid index always yields null, so all artists share one type.
 */
private class ArtistNoContentTypeAt(
    private val items: List<TopArtist>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Item is read only for the bounds check; there is no content type.
        items[index]
        return null
    }
}
