/*
 * Holds two ready-made composable lambdas for the search screen: a loading placeholder row for a
 * lazy list and the centred icon content for the voice search button. The placeholder ignores its
 * item index, so every skeleton row it draws looks the same. Each block inside it is painted with
 * shimmerBrush, and each block's size is set so the placeholder keeps the layout of real result
 * rows.
 */
package com.dalvatec.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import com.dalvatec.app.ui.theme.shimmerBrush

// Shimmer placeholder row of five poster cards.
internal val searchSkeletonRow: @Composable LazyItemScope.(Int) -> Unit =
    { _ ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The five cards share the row width equally through weight(1f), after the four 16dp
            // gaps are taken out.
            repeat(5) {
                Column(Modifier.weight(1f)) {
                    // Poster block at a 2:3 width-to-height ratio, so a card 150dp wide gets a
                    // poster 225dp tall.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f / 3f)
                            .background(shimmerBrush(), RoundedCornerShape(12.dp)),
                    )
                    Spacer(Modifier.height(10.dp))
                    // Title bar spans 85% of the card width, with a fixed 16dp height.
                    Box(
                        Modifier
                            .fillMaxWidth(0.85f)
                            .height(16.dp)
                            .background(shimmerBrush(), RoundedCornerShape(4.dp)),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Subtitle bar is narrower at 60% and shorter at 14dp, so the two text lines
                    // are easy to tell apart.
                    Box(
                        Modifier
                            .fillMaxWidth(0.6f)
                            .height(14.dp)
                            .background(shimmerBrush(), RoundedCornerShape(4.dp)),
                    )
                }
            }
        }
    }

// Content of the voice search button.
internal val voiceButtonContent: @Composable RowScope.() -> Unit =
    {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The 28dp icon is centred in a box that fills the button content area; the
            // description gives accessibility services a spoken label for it.
            Icon(
                Icons.Filled.Mic,
                contentDescription = "Поиск голосом",
                modifier = Modifier.size(28.dp),
            )
        }
    }
