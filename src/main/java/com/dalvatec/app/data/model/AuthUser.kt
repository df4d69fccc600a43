/*
 * Gson shape of a signed-in user: numeric id, name and an optional email.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class AuthUser(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("email") val email: String? = null,
)
