/*
 * Pairs a track title with its Int duration value.
 */
package com.syreno.app.data

data class MissingTrack(
    val title: String,
    val duration: Int
)
