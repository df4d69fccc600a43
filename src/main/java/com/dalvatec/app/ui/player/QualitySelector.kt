/*
 * Turns a set of video heights into a quality picker and draws it as a full-screen overlay.
 * buildQualityOptions produces the ordered options, and QualitySelector shows them in a scrolling
 * list. Taps are reported through onQualitySelected, and dismissal goes through onClose. The row
 * whose id equals currentQualityId is marked selected and holds the focus requester, which a
 * one-time effect asks for focus once the overlay appears. When no positive height is available,
 * the composable calls onClose and draws nothing.
 */
package com.dalvatec.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * QualitySelector compares id with currentQualityId, so the highlight and the initial focus depend
 * on the ids matching exactly.
 */
data class QualityOption(
    val id: String,          // "auto", "1080p", "720p", etc.
    val label: String,       // "Авто (рекомендуемое)", "Full HD", "240p", etc.
    val height: Int          // 0 for auto, actual height for resolution
)

/**
 * Build the list of label/id pairs shown in the quality picker: "auto" first,
 * then every positive height, highest first.
 */
fun buildQualityOptions(availableHeights: Set<Int>): List<QualityOption> {
    val result = mutableListOf<QualityOption>()
    result.add(QualityOption("auto", "Авто (рекомендуемое)", 0))
    /**
     * Non-positive heights are dropped, and the Set rules out duplicates. For example, {0, 720,
     * 1080} yields auto, then 1080p, then 720p.
     */
    for (h in availableHeights.filter { it > 0 }.sortedDescending()) {
        // Thresholds are checked from the top down, so the first bound reached wins. A height of
        // 1200 gets Full HD, and 240 falls through to the plain "240p" label.
        val label = when {
            h >= 2160 -> "4K Ultra HD"
            h >= 1440 -> "2K Quad HD"
            h >= 1080 -> "Full HD"
            h >= 720 -> "HD"
            h >= 480 -> "SD"
            h >= 360 -> "Низкое"
            else -> "${h}p"
        }
        result.add(QualityOption("${h}p", label, h))
    }
    return result
}

@Composable
fun QualitySelector(
    currentQualityId: String,
    availableHeights: Set<Int>,
    onQualitySelected: (QualityOption) -> Unit,
    onClose: () -> Unit
) {
    val options = buildQualityOptions(availableHeights)

    // Nothing to choose — bail without taking focus.
    if (options.size <= 1) {
        onClose()
        return
    }

    // indexOfFirst returns -1 when currentQualityId matches no option. Coercing that to 0 starts
    // the list at the top.
    val selectedIndex = options.indexOfFirst { it.id == currentQualityId }
    // Opening the list at the selected row keeps that row composed, so the requester attached to
    // it exists when focus is requested.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex.coerceAtLeast(0))
    val focusRequester = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        // requestFocus throws when no composed row holds the requester, as happens when no option
        // is selected. The catch leaves focus where it was.
        try { focusRequester.requestFocus() } catch (_: Exception) {}
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.9f))
            .focusable()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PlayerSheetHeader("Подбирается автоматически", onClose) {
                Text("Качество видео")
            }

            Spacer(modifier = Modifier.height(24.dp))

            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(options) { option ->
                    val selected = option.id == currentQualityId
                    // The auto entry has height 0, so it gets an empty badge.
                    val dimsTag = if (option.height > 0) "${option.height}p" else ""
                    // Only the selected row carries focusRequester, which ties the initial focus
                    // to the current quality.
                    PlayerOptionRow(
                        title = option.label,
                        selected = selected,
                        onClick = { onQualitySelected(option) },
                        badge = dimsTag,
                        modifier = if (selected) Modifier.focusRequester(focusRequester) else Modifier,
                    )
                }
            }
        }
    }
}
