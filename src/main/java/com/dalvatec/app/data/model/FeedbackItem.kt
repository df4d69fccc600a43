/*
 * Gson-mapped record of one feedback entry: the sent message with an optional title, season and
 * episode, its status and display label, and any reply with its read flag.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field typed with ? may hold null, including reply and repliedAt.
 */
data class FeedbackItem(
    @SerializedName("id") val id: Int,
    @SerializedName("category") val category: String,
    @SerializedName("message") val message: String?,
    @SerializedName("movie_title") val movieTitle: String?,
    @SerializedName("season") val season: Int?,
    @SerializedName("episode") val episode: Int?,
    @SerializedName("status") val status: String,
    @SerializedName("status_label") val statusLabel: String,
    @SerializedName("reply") val reply: String?,
    @SerializedName("replied_at") val repliedAt: Long?,
    @SerializedName("reply_read") val replyRead: Boolean,
    @SerializedName("created_at") val createdAt: Long
)
