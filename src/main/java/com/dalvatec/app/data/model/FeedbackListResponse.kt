/*
 * Carries a success flag, an optional message and a list of FeedbackItem entries.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * items is typed nullable even though it defaults to an empty list.
 */
data class FeedbackListResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?,
    @SerializedName("items") val items: List<FeedbackItem>? = emptyList()
)
