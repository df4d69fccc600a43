package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/** Сезон плеера; у фильма — один сезон с одной серией. blocked — сезон недоступен. */
data class Season(
    @SerializedName("season") val season: Int,
    @SerializedName("blocked") val blocked: Boolean = false,
    @SerializedName("episodes") val episodes: List<Episode> = emptyList(),
)
