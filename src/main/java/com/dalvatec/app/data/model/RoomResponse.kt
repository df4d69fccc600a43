package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/** Ответ api_room.php: комната, новые события после after и id последнего; closed — комната закрыта. */
data class RoomResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?,
    @SerializedName("room") val room: RoomState?,
    @SerializedName("closed") val closed: Boolean = false,
    @SerializedName("events") val events: List<RoomEvent>?,
    @SerializedName("last_event") val lastEvent: Int = 0,
)
