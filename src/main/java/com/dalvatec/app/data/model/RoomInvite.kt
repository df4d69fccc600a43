package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/** Приглашение в комнату. */
data class RoomInvite(
    @SerializedName("id") val id: Int,
    @SerializedName("room_id") val roomId: Int,
    @SerializedName("from_name") val fromName: String,
    @SerializedName("title") val title: String = "",
    @SerializedName("poster") val poster: String = "",
    @SerializedName("collaps_id") val collapsId: Int,
    @SerializedName("season") val season: Int = 1,
    @SerializedName("episode") val episode: Int = 1,
)
