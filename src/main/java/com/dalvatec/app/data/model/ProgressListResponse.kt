package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/** Прогресс на сервере; watched — тройки [collaps_id, season, episode]. */
data class ProgressListResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("items") val items: List<RemoteProgress>?,
    @SerializedName("watched") val watched: List<List<Int>>?,
)
