/*
 * Holds a favorites reply: a success flag, an optional message and a possibly null list of ids.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class FavoritesResponse(
    @SerializedName("success")   val success: Boolean,
    @SerializedName("message")   val message: String?,
    @SerializedName("favorites") val favorites: List<Int>? = emptyList()
)
