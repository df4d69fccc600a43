/*
 * Holds one reply to a comment with its author and text, plus the parent comment's text and the
 * movie's id, title and poster.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field after text has a default: empty strings for texts, 0 for movieId and createdAt.
 */
data class CommentReply(
    @SerializedName("id")        val id: Int,
    @SerializedName("author")    val author: String,
    @SerializedName("text")      val text: String,
    // Текст родительского комментария
    @SerializedName("parent_text") val parentText: String  = "",
    @SerializedName("movie_id")  val movieId: Int          = 0,
    @SerializedName("title")     val title: String         = "",
    @SerializedName("poster")    val poster: String        = "",
    @SerializedName("created_at") val createdAt: Long      = 0L
)
