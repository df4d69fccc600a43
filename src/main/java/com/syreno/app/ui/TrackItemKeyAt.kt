/*
 * Builds an item key from a list position and the track stored there.
 */
package com.syreno.app.ui

import com.syreno.app.data.Track

private class TrackItemKeyAt(
    private val key: (Int, Any?) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
