package com.syreno.app.ui

import com.syreno.app.data.Library
import com.syreno.app.data.Track

// Callback mémorisé de TrackRow.onFavorite, une instance par (bibliothèque, piste) distincte.
internal class FavoriteToggle(
    private val library: Library,
    private val track: Track,
) : () -> Unit {
    /**
     * Flips the favorite flag of the captured track in the captured library.
     */
    override fun invoke() {
        library.toggleFavorite(track)
    }
}
