package com.dalvatec.app.ui.movies

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.ink
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

const val CATALOG_PAGE_SIZE = 60
@Composable
fun LoadMoreEffect(listState: LazyListState, enabled: Boolean, threshold: Int = 3, onLoadMore: () -> Unit) {
    // rememberUpdatedState stops the effects tearing down + re-subscribing on every fetch.
    val currentOnLoadMore by rememberUpdatedState(onLoadMore)
    val currentEnabled by rememberUpdatedState(enabled)
    // This is keyed only on listState, so changes to enabled or onLoadMore never restart the
    // collector.
    LaunchedEffect(listState) {
        // distinctUntilChanged means a call fires once per entry into the end zone. It fires again
        // only after new items push the end away and the list is scrolled back to it.
        snapshotFlow {
            val info = listState.layoutInfo
            // Nothing visible gives -1, which stays short of the threshold for any non-empty list.
            val lastIndex = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // With 60 items and threshold 3, this turns true once the last visible index reaches
            // 56. An empty list never counts as near the end.
            info.totalItemsCount > 0 && lastIndex >= info.totalItemsCount - 1 - threshold
        }
            .distinctUntilChanged()
            .filter { it }
            .collect { if (currentEnabled) currentOnLoadMore() }
    }

    // Re-checks when `enabled` changes, in case the list already sits near the end and no
    // further scroll would trigger the flow above.
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        val info = listState.layoutInfo
        val lastIndex = info.visibleItemsInfo.lastOrNull()?.index ?: -1
        val nearEnd = info.totalItemsCount > 0 && lastIndex >= info.totalItemsCount - 1 - threshold
        if (nearEnd) currentOnLoadMore()
    }
}

@Composable
fun LoadMoreFooter(loading: Boolean, failed: Boolean, onRetry: () -> Unit) {
    if (!loading && !failed) return

    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When both flags are set, loading wins over failed.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                strokeWidth = 3.dp,
                color = ink.content.copy(0.7f),
            )
        } else {
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.colors(
                    containerColor = ink.card,
                    contentColor = ink.content,
                ),
            ) { Text("Retry") }
        }
    }
}
