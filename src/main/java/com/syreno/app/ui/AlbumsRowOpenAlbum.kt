/*
 * Click handler that passes its stored album to onOpen on each call.
 */
package com.syreno.app.ui

import com.syreno.app.data.AlbumShort

internal class AlbumsRowOpenAlbum(private val onOpen: (AlbumShort) -> Unit, private val album: AlbumShort) : Function0<Unit> {
  override operator fun invoke() {
    onOpen(album)
  }
}
