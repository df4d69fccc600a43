/*
 * Carries an album lookup result with a success flag, details, tracks, missing tracks and error.
 */
package com.syreno.app.data

data class AlbumResponse(
    val success: Boolean,
    val title: String? = null,
    val artist: String? = null,
    val year: Int = 0,
    val cover: String? = null,
    val tracks: List<Track>? = null,
    val missing: List<MissingTrack>? = null,
    val error: String? = null
)
