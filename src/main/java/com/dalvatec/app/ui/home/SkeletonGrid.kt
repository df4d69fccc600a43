/*
 * Draws loading placeholders that imitate a card grid while real content is absent. SkeletonGrid
 * lays out itemCount placeholders in a fixed-column lazy grid. Each placeholder is a fixed-ratio
 * card followed by a title bar and an optional meta bar. SkeletonCardsRow draws one row of the
 * same card and title shapes and splits the width evenly, with the inset and title height fixed.
 * Every shape is painted with shimmerBrush(), with cards rounded at 10dp and bars at 4dp.
 */
package com.dalvatec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.theme.shimmerBrush

/**
 * Shimmer grid skeleton shown while a list is loading.
 *
 * Tuning knobs (`columns`, `itemCount`, etc.) let callers match the geometry
 * they render the real grid with.
 */
@Composable
fun SkeletonGrid(
    columns: Int = 5,
    itemCount: Int = 15,
    cardAspectRatio: Float = 2f / 3f,
    showMeta: Boolean = true,
    /** Horizontal gutter of the containing screen. */
    horizontalPadding: Dp = screenGutter,
    cardSpacing: Dp = 16.dp,
    rowSpacing: Dp = 20.dp,
    /** Space above the first skeleton row. */
    topPadding: Dp = 16.dp,
    /** Gap between an outer cell boundary and the card edge. */
    cardInset: Dp = 3.dp,
    /** Height of the title bar. */
    titleHeight: Dp = 16.dp,
    modifier: Modifier = Modifier
) {
    // The gutter is outer padding, so contentPadding only adds vertical space. Each cell's width
    // is (inner width − (columns − 1) × cardSpacing) / columns; for example, 5 columns in 704dp
    // with 16dp spacing gives 128dp cells.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        // Static placeholder: user scrolling is disabled.
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = horizontalPadding),
        contentPadding = PaddingValues(top = topPadding, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(rowSpacing),
        horizontalArrangement = Arrangement.spacedBy(cardSpacing),
        userScrollEnabled = false
    ) {
        // With the defaults, 15 items in 5 columns fill exactly 3 rows. An itemCount of 0 draws
        // nothing, and items past the visible height can't be reached because scrolling is off.
        items(itemCount) {
            Column(modifier = Modifier) {
                // Padding comes after aspectRatio, so the inset shrinks the shimmer inside a box
                // whose height the ratio fixes: a 128dp cell at 2:3 is 192dp tall, and its shimmer
                // is 122 × 186dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(cardAspectRatio)
                        .padding(cardInset)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                shimmerBrush(),
                                RoundedCornerShape(10.dp)
                            )
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Title line at 60% width.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(titleHeight)
                        .background(shimmerBrush(), RoundedCornerShape(4.dp))
                )
                // The meta bar is wider than the title, at 85% against 60%, and sits 2dp below it.
                if (showMeta) {
                    Spacer(Modifier.height(2.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.85f)
                            .height(14.dp)
                            .background(shimmerBrush(), RoundedCornerShape(4.dp))
                    )
                }
            }
        }
    }
}

/**
 * Single row of skeleton cards.
 */
@Composable
fun SkeletonCardsRow(
    /** Number of cards in the row. */
    columns: Int,
    cardAspectRatio: Float = 2f / 3f,
    cardSpacing: Dp = 16.dp,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(cardSpacing),
        verticalAlignment = Alignment.Top
    ) {
        // Every card has weight 1f, so the cards share whatever width is left after spacing
        // equally. A columns value of 0 yields an empty row.
        repeat(columns) {
            Column(modifier = Modifier.weight(1f)) {
                // Padding is applied before background, so the shimmer is drawn 3dp inside the
                // ratio-sized box. This matches the grid's default inset using a single Box.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(cardAspectRatio)
                        .padding(3.dp) // breathing room so the bounding box isn't a hard rectangle
                        .background(shimmerBrush(), RoundedCornerShape(10.dp))
                )
                Spacer(Modifier.height(6.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(16.dp)
                        .background(shimmerBrush(), RoundedCornerShape(4.dp))
                )
            }
        }
    }
}
