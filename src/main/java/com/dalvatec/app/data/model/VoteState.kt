package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/** Оценки фильма; my: 1 — нравится, -1 — не нравится, 0 — нет голоса. */
data class VoteState(
    @SerializedName("success") val success: Boolean = true,
    @SerializedName("message") val message: String? = null,
    @SerializedName("likes") val likes: Int = 0,
    @SerializedName("dislikes") val dislikes: Int = 0,
    @SerializedName("my") val my: Int = 0,
)
