/*
 * Gson reply listing room invites, where invites may be null and success defaults to false.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class RoomInvitesResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("invites") val invites: List<RoomInvite>? = null,
)
