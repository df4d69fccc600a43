/*
 * Reports a comment through the repository and puts a user-facing result message into the shared
 * notice state for the UI to show.
 */
package com.dalvatec.app.ui.comments

import androidx.compose.runtime.MutableState

import com.dalvatec.app.data.comments.CommentsRepository
import com.dalvatec.app.data.model.Comment

/**
 * Sends a report for [comment] and shows the outcome in [notice].
 */
internal suspend fun reportComment(
    repo: CommentsRepository,
    comment: Comment,
    reason: String,
    notice: MutableState<String?>,
) {
    // Both outcomes overwrite any earlier notice; a failure shows the exception's own message, or
    // a fixed fallback text when that message is null.
    repo.report(comment.id, reason).fold(
        onSuccess = {
            notice.value = "Спасибо, жалоба отправлена — модератор посмотрит"
        },
        onFailure = { e ->
            notice.value = e.message ?: "Не удалось отправить жалобу"
        },
    )
}
