package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/** Заявка на регистрацию: токен, выбранный способ и ссылка на бота для Telegram. */
data class RegisterStartResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?,
    @SerializedName("token") val token: String?,
    @SerializedName("method") val method: String?,
    @SerializedName("tg_link") val tgLink: String?,
)
