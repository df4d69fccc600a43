package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/** Статус заявки; при confirmed приходит вошедший пользователь. */
data class RegisterStatusResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?,
    @SerializedName("confirmed") val confirmed: Boolean,
    @SerializedName("user") val user: AuthUser?,
)
