/*
 * Reply holding a success flag, an optional list of recommendations, or an error.
 */
package com.syreno.app.data

data class RecommendationsResponse(
    val success: Boolean,
    val items: List<Recommendation>? = null,
    val error: String? = null
)
