/*
 * Gson shape of the reply to posting a comment: success, message and the stored comment.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class CommentAddResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?,
    @SerializedName("item") val item: Comment?,
)
