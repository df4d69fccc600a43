package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/** Участник комнаты. */
data class RoomMember(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("host") val host: Boolean = false,
    @SerializedName("online") val online: Boolean = false,
)
