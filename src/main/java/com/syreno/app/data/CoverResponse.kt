/*
 * Gson-mapped reply holding a success flag and an optional cover_big string.
 */
package com.syreno.app.data

import com.google.gson.annotations.SerializedName

data class CoverResponse(
    val success: Boolean,
    @SerializedName("cover_big") val coverBig: String? = null,
)
