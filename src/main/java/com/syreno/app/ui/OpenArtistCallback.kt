/*
 * Click handler that passes only the artist's name to onOpen.
 */
package com.syreno.app.ui

import com.syreno.app.data.TopArtist

private class OpenArtistCallback(
    private val onOpen: (String) -> Unit,
    private val artist: TopArtist,
) : () -> Unit {
    override fun invoke() = onOpen(artist.name)
}
