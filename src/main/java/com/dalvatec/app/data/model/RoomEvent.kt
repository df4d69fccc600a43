package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/** Событие комнаты. */
data class RoomEvent(
    @SerializedName("id") val id: Int,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("kind") val kind: String,
)
