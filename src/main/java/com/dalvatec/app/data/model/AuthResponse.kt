/*
 * Gson shape of a login reply: success flag, optional message and optional signed-in user.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?,
    @SerializedName("user") val user: AuthUser?,
)
