package com.dalvatec.app.ui.movie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvatec.app.ui.common.ICON_BG_PADDING
import com.dalvatec.app.ui.common.headerHeight
import com.dalvatec.app.ui.common.iconButtonSize
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.theme.shimmerBrush
import com.dalvatec.app.util.isPhone
import com.dalvatec.app.util.screenWidthDp

// Loading placeholder for the movie details screen: a header row followed by
// shimmer blocks for the poster, info, text lines and a row of cards.
@Composable
private fun MovieDetailsSkeleton() {
    val shape = RoundedCornerShape(8.dp)
    Column(
        Modifier.fillMaxSize()
    ) {
        // Header: icon button + title
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(headerHeight)
                .padding(start = screenGutter, end = screenGutter),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The placeholder is smaller than the icon button by ICON_BG_PADDING on each side,
            // hence the factor of two.
            Box(Modifier.size(iconButtonSize - ICON_BG_PADDING * 2).background(shimmerBrush(), shape))
            Box(Modifier.width(320.dp).height(28.dp).background(shimmerBrush(), RoundedCornerShape(6.dp)))
        }

        // Body
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = screenGutter, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Hero (poster + info); stacked vertically on narrow phones
            val isCompact = isPhone() && screenWidthDp() < 700.dp
            // Used only by the side-by-side Row; the stacked Column uses its own 20dp gap.
            val heroGap = 28.dp
            // Shared by both hero layouts and reads isCompact. In compact mode the 2:3 aspect
            // ratio matches the fixed 160×240dp poster (160 / 240 = 2/3), so only the scale
            // changes.
            val heroPosterContent: @Composable () -> Unit = {
                val base = if (isCompact) Modifier.fillMaxWidth().aspectRatio(2f/3f) else Modifier.width(160.dp).height(240.dp)
                Box(base.background(shimmerBrush(), RoundedCornerShape(12.dp)))
            }
            if (isCompact) {
                Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                    heroPosterContent()
                    MovieDetailsInfoSkeleton()
                }
            } else {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(heroGap)) {
                    heroPosterContent()
                    MovieDetailsInfoSkeleton()
                }
            }
            // Synopsis (3 lines)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Widths shrink line by line (95%, 90%, 60%) so the last line looks like a ragged
                // paragraph end.
                Box(Modifier.fillMaxWidth(0.95f).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
                Box(Modifier.fillMaxWidth(0.9f).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
                Box(Modifier.fillMaxWidth(0.6f).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
            }
            // Two text lines
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.width(320.dp).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
                Box(Modifier.fillMaxWidth(0.85f).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
            }
            // Title + cards row
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.width(120.dp).height(24.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    // Cards use the same 160×240dp size as the wide-layout poster. Five cards with
                    // four 14dp gaps need 5×160 + 4×14 = 856dp of width.
                    repeat(5) {
                        Box(
                            Modifier
                                .width(160.dp)
                                .height(240.dp)
                                .background(shimmerBrush(), RoundedCornerShape(12.dp))
                        )
                    }
                }
            }
        }
    }
}
