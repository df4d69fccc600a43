package com.dalvatec.app.ui.comments

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dalvatec.app.data.comments.CommentsRepository
import com.dalvatec.app.data.model.Comment

/**
 * Loads the next page of comments and appends the ones not shown yet.
 * On failure the page counter stays untouched; only the `loading`
 * flag is cleared.
 */
internal suspend fun loadMoreComments(
    repo: CommentsRepository,
    movieId: Int,
    page: MutableIntState,
    items: MutableState<List<Comment>>,
    total: MutableIntState,
    totalAll: MutableIntState,
    loadingMore: MutableState<Boolean>,
) {
    val next = page.intValue + 1
    repo.list(movieId, next).onSuccess { p ->
        val seen = items.value.mapTo(HashSet()) { it.id }
        items.value = items.value + p.items.filter { it.id !in seen }
        total.intValue = p.total
        totalAll.intValue = p.totalAll
        // Advanced only on success, so after a failure the next call retries the same page.
        page.intValue = page.intValue + 1
    }
    // Cleared on success and on failure alike.
    loadingMore.value = false
}
