/*
 * Draws a loading placeholder for a home-screen row while its content is missing, using the same
 * gutter and card-width defaults that content rows can share. A header line with an accent bar, an
 * icon and a title sits above a LazyRow of itemCount placeholder cards. Each card is an
 * aspect-ratio image block and one or two text bars, all filled with the brush from
 * shimmerBrush(). It holds no state of its own.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.shimmerBrush
import com.dalvatec.app.util.rowCardWidth

/**
 * Horizontally scrolling placeholder row: a section header with icon and title,
 * followed by shimmering card silhouettes.
 */
@Composable
fun SkeletonRow(
    icon: ImageVector,
    title: String,
    itemCount: Int = 10,
    cardWidth: Dp = rowCardWidth(180.dp),
    cardAspectRatio: Float = 2f / 3f,
    showMeta: Boolean = true,
    horizontalPadding: Dp = screenGutter,
    cardSpacing: Dp = 16.dp,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and fillMaxWidth is added after it, so callers can add to
    // the column but it still spans the full width.
    Column(modifier = modifier.fillMaxWidth()) {
        // Section header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = horizontalPadding, bottom = 12.dp),
        ) {
            // The 4 by 22 dp accent bar matches the 22 dp icon and the 22 sp title, so all three
            // line up on the centered row.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(22.dp)
                    .background(DalvaTecRed, RoundedCornerShape(2.dp)),
            )
            Spacer(Modifier.width(12.dp))
            // The icon has no content description because the title text right after it already
            // carries the meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = ink.content,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = title,
                color = ink.content,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Horizontal content padding equals the header's start padding, so the first card lines up
        // with the accent bar, and cards can still scroll into the padded area.
        LazyRow(
            contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(cardSpacing),
        ) {
            // Items use only their index and no keys; with an itemCount of 0 only the header
            // shows.
            items(itemCount) {
                Column(modifier = Modifier.width(cardWidth)) {
                    // With a cardWidth of 180 dp at 2/3, the outer box is 270 dp tall; the 3 dp
                    // padding leaves a 174 dp-wide inner box, whose own ratio makes it 261 dp
                    // tall, inset inside that frame.
                    Box(
                        modifier = Modifier
                            .width(cardWidth)
                            .aspectRatio(cardAspectRatio)
                            .padding(3.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(cardAspectRatio)
                                .background(shimmerBrush(), RoundedCornerShape(10.dp)),
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // The title bar takes 60 percent of the card width, which is 108 dp for a 180
                    // dp card.
                    Box(
                        modifier = Modifier
                            .width(cardWidth * 0.6f)
                            .height(16.dp)
                            .background(shimmerBrush(), RoundedCornerShape(4.dp)),
                    )
                    // Turning off showMeta drops this 2 dp spacer and the 14 dp bar, so each card
                    // is 16 dp shorter.
                    if (showMeta) {
                        Spacer(Modifier.height(2.dp))
                        // The meta bar takes 85 percent of the card width, which is 153 dp for a
                        // 180 dp card.
                        Box(
                            modifier = Modifier
                                .width(cardWidth * 0.85f)
                                .height(14.dp)
                                .background(shimmerBrush(), RoundedCornerShape(4.dp)),
                        )
                    }
                }
            }
        }
    }
}
