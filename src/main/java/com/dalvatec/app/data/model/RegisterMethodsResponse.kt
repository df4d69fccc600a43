package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/** Способы регистрации: "email", "telegram". */
data class RegisterMethodsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("methods") val methods: List<String>?,
)
