/*
 * Carries a genres reply; genres and error both default to null.
 */
package com.syreno.app.data

data class GenresResponse(
    val success: Boolean,
    val genres: List<GenreItem>? = null,
    val error: String? = null
)
