/*
 * Carries one server page of comments with a success flag, optional message and counts.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both items and totalAll may be null, so callers must check them.
 */
data class CommentsListResponse(
    @SerializedName("success")   val success: Boolean,
    @SerializedName("message")   val message: String?,
    @SerializedName("items")     val items: List<Comment>? = emptyList(),
    @SerializedName("total")     val total: Int = 0,
    // Общее число комментариев
    @SerializedName("total_all") val totalAll: Int? = null
)
