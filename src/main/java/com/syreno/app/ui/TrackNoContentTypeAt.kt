package com.syreno.app.ui

import com.syreno.app.data.Track

/**
 * A valid index always yields null, so all tracks share one type.
 */
private class TrackNoContentTypeAt(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Item is read only for the bounds check; there is no content type.
        items[index]
        return null
    }
}
