package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/** Состояние комнаты: что и где играет у ведущего (position_ms на момент updated_at) и участники. */
data class RoomState(
    @SerializedName("room_id") val roomId: Int,
    @SerializedName("collaps_id") val collapsId: Int,
    @SerializedName("movie_id") val movieId: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("poster") val poster: String = "",
    @SerializedName("season") val season: Int = 1,
    @SerializedName("episode") val episode: Int = 1,
    @SerializedName("position_ms") val positionMs: Long = 0L,
    @SerializedName("playing") val playing: Boolean = false,
    @SerializedName("updated_at") val updatedAt: Long = 0L,
    @SerializedName("members") val members: List<RoomMember> = emptyList(),
)
