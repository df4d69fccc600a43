package com.dalvatec.app.ui.comments

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.dalvatec.app.data.comments.CommentsRepository
import com.dalvatec.app.data.model.Comment

/**
 * Deletes [comment] and updates the local list and counters. A
 * top-level comment takes its replies out of [totalAll] as well; a
 * reply only changes [totalAll], since [total] counts top-level
 * comments.
 */
internal suspend fun deleteComment(
    repo: CommentsRepository,
    comment: Comment,
    items: MutableState<List<Comment>>,
    total: MutableIntState,
    totalAll: MutableIntState,
    toDelete: MutableState<Comment?>,
    focusAfterDelete: FocusRequester,
) {
    repo.delete(comment.id).onSuccess {
        if (comment.parentId == null) {
            // Read before removal so its replies can be subtracted too. If it isn't listed, only
            // one is taken off.
            val freed = items.value.firstOrNull { it.id == comment.id }
            items.value = items.value.filterNot { it.id == comment.id }
            // Clamped so a stale counter never goes negative.
            total.intValue = (total.intValue - 1).coerceAtLeast(0)
            totalAll.intValue = (totalAll.intValue - 1 - (freed?.replies?.size ?: 0)).coerceAtLeast(0)
        } else {
            items.value = items.value.map {
                // A null reply list is treated as empty.
                if (it.id == comment.parentId) it.copy(replies = (it.replies ?: emptyList()).filterNot { r -> r.id == comment.id }) else it
            }
            totalAll.intValue = (totalAll.intValue - 1).coerceAtLeast(0)
        }
    }
    // Runs whether or not the delete succeeded.
    toDelete.value = null
    // Any exception from requestFocus is swallowed here.
    runCatching { focusAfterDelete.requestFocus() }
}
