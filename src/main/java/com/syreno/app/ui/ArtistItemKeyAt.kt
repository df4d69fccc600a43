/*
 * Builds an item key from a list position and the artist stored there.
 */
package com.syreno.app.ui

import com.syreno.app.data.TopArtist

private class ArtistItemKeyAt(
    private val key: (Int, Any?) -> Any,
    private val items: List<TopArtist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
