/*
 * Provides the movie details screen's loading placeholders as composable lambda values instead of
 * functions, so callers can pass them directly as slot content. infoSkeleton stacks six
 * shimmer-filled bars in a column, and relatedRowLoadingItem wraps RelatedRowSkeleton for use
 * inside a lazy list.
 */
package com.dalvatec.app.ui.movie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvatec.app.ui.theme.shimmerBrush

object MovieDetailsSkeletons {

    // Loading placeholder for the details text block.
    internal val infoSkeleton: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Bar sizes are fixed dp values, so the placeholder keeps the same shape whatever
            // width fillMaxWidth gives the column.
            Box(Modifier.width(220.dp).height(18.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
            Box(Modifier.width(260.dp).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
            Box(Modifier.width(280.dp).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
            Box(Modifier.width(180.dp).height(28.dp).background(shimmerBrush(), RoundedCornerShape(6.dp)))
            Box(Modifier.width(200.dp).height(48.dp).background(shimmerBrush(), RoundedCornerShape(8.dp)))
            Box(Modifier.width(160.dp).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
        }
    }

    /**
     * The LazyItemScope receiver matches the content type that LazyListScope.item expects, so this
     * lambda can be handed to it unchanged.
     */
    internal val relatedRowLoadingItem: @Composable LazyItemScope.() -> Unit = {
        RelatedRowSkeleton()
    }
}
