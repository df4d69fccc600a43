/*
 * Turns an index into the key of the album at that position in items.
 */
package com.syreno.app.ui

import com.syreno.app.data.AlbumShort

class AlbumsRowItemKey(private val key: (AlbumShort) -> Any, private val items: List<AlbumShort>) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])
}
