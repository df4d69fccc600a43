/*
 * Shows a titled section holding a horizontally scrolling row of movie cards, and passes focus
 * requesters down to each card. The row's own requester, the first-card requester chosen by
 * ItemFocusRestoreGroup.retainedRequester, and the chip and last requesters go to every
 * RelatedRowCard. The section's focus callback keeps a per-title flag, so the list scrolls to the
 * start only when focus moves into the row from outside.
 */
package com.dalvatec.app.ui.movie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dalvatec.app.ui.common.bleedHorizontal
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.theme.ink
import kotlinx.coroutines.launch

@Composable
private fun RelatedRow(
    title: String,
    items: List<Movie>,
    onItemClick: (Int) -> Unit,
    posterAspect: Float,
    firstRequester: FocusRequester,
    chipRequester: FocusRequester,
    lastRequester: FocusRequester,
    collapseAnchor: FocusRequester? = null,
    activeTab: DetailTab = DetailTab.Synopsis,
    collapseSections: Boolean = true,
    flattened: Boolean = false,
    restoreGroup: ItemFocusRestoreGroup? = null,
    onEnter: (rowRequester: FocusRequester) -> Unit = {},
) {
    // Returning before any remember call means an empty list shows nothing and never calls
    // onEnter.
    if (items.isEmpty()) return
    val listState = rememberLazyListState()
    // Keyed on title, so a new title gets a fresh requester, while recompositions with the same
    // title reuse the existing one.
    val rowRequester = remember(title) { FocusRequester() }
    // This runs during composition, so the parent gets the row requester again on every
    // recomposition.
    onEnter(rowRequester)
    val scope = rememberCoroutineScope()
    var isRelatedFocused by remember(title) { mutableStateOf(false) }
    // Fixed at zero, so entering the row always scrolls back to the first card, and every card
    // receives this same value.
    val focusIndex = 0
    // The result depends on the first movie, the restore group's firstId (null when there is no
    // group) and firstRequester, and every card receives it as firstRequester.
    val retainedFirst = ItemFocusRestoreGroup.retainedRequester(
        items.firstOrNull(),
        restoreGroup?.firstId,
        firstRequester
    )

    Section(
        title = title.replace("{title}", ""),
        modifier = Modifier.onFocusChanged { st ->
            // Scroll only when focus first enters the row, not on moves within it.
            val shouldScroll = st.hasFocus && !isRelatedFocused
            // Trace: entering gives hasFocus true with flag false, so it scrolls; moving between
            // cards gives true and true, so no scroll; leaving sets the flag false, so the next
            // entry scrolls again.
            isRelatedFocused = st.hasFocus
            if (shouldScroll) {
                // scrollToItem jumps without animation, and the coroutine belongs to this
                // composition's scope.
                scope.launch { listState.scrollToItem(focusIndex) }
            }
        },
    ) {
        LazyRow(
            modifier = if (flattened) Modifier.bleedHorizontal(screenGutter) else Modifier,
            state = listState,
            contentPadding = PaddingValues(horizontal = if (flattened) screenGutter else 0.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            itemsIndexed(items) { index, movie ->
                RelatedRowCard(
                    movie = movie,
                    index = index,
                    onItemClick = onItemClick,
                    firstRequester = retainedFirst,
                    secondRequester = chipRequester,
                    thirdRequester = lastRequester,
                    onEnter = onEnter,
                    focusIndex = focusIndex,
                    rowRequester = rowRequester,
                    spacing = DetailCardSpacing,
                )
            }
        }
    }
}

/**
 * Applies cleanMediaText to the receiver string.
 */
private fun String.sanitizeTagline(): String = cleanMediaText(this)
