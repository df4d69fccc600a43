/*
 * Gson shape of a reply that carries only success and an optional message.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class SimpleResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?,
)
