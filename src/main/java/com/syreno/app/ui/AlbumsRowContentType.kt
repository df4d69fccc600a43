/*
 * Maps a lazy-row index to a content type by applying contentType to items[index].
 */
package com.syreno.app.ui

import com.syreno.app.data.AlbumShort

class AlbumsRowContentType(private val contentType: (AlbumShort) -> Any?, private val items: List<AlbumShort>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
