/*
 * Carries an artist lookup result: success flag, name, picture, tracks, short albums and error.
 */
package com.syreno.app.data

data class ArtistResponse(
    val success: Boolean,
    val name: String? = null,
    val picture: String? = null,
    val tracks: List<Track>? = null,
    val albums: List<AlbumShort>? = null,
    val error: String? = null
)
