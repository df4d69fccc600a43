/*
 * Gson shape of a replies reply: a success flag and a nullable items list.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class CommentRepliesResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("items") val items: List<CommentReply>?,
)
