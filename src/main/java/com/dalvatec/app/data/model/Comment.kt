package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Комментарий. parent_id null — верхний уровень, его ответы в replies; is_mine — мой (можно удалить).
 */
data class Comment(
    @SerializedName("id") val id: Int,
    @SerializedName("parent_id") val parentId: Int? = null,
    @SerializedName("author") val author: String,
    @SerializedName("text") val text: String,
    @SerializedName("created_at") val createdAt: Long = 0L,
    @SerializedName("is_mine") val isMine: Boolean = false,
    @SerializedName("replies") val replies: List<Comment>? = null,
)
