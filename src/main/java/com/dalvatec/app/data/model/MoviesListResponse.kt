/*
 * Gson shape of a movie list page: success, the cards under data and optional pagination totals.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class MoviesListResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: List<MovieCard> = emptyList(),
    @SerializedName("pagination") val pagination: Pagination? = null,
)
