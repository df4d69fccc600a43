/*
 * Wraps a success flag with an optional collection list and error.
 */
package com.syreno.app.data

data class CollectionsResponse(
    val success: Boolean,
    val collections: List<Collection>? = null,
    val error: String? = null
)
