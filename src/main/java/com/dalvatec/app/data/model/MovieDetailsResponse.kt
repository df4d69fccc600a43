/*
 * Gson shape of one movie's reply, with its details under data, possibly null.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class MovieDetailsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: MovieDetails?,
)
