/*
 * Lyrics reply: a success flag, optional plain and synced text, or an error.
 */
package com.syreno.app.data

data class LyricsResponse(
    val success: Boolean,
    val plain: String? = null,
    val synced: String? = null,
    val error: String? = null
)
