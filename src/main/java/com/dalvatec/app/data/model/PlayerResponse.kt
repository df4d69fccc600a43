/*
 * Gson shape of the player reply: a success flag and a nullable list of seasons.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class PlayerResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("seasons") val seasons: List<Season>?,
)
