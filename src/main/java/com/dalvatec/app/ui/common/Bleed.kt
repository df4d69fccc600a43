package com.dalvatec.app.ui.common

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainWidth

/**
 * Measures the content [bleed] wider on each side while reporting the
 * un-bled width to the parent, so the item juts out equally on the left
 * and right.
 */
fun Modifier.bleedHorizontal(bleed: Dp): Modifier = this.layout { measurable, constraints ->
    val bleedPx = bleed.roundToPx()
    // An unbounded max width stays unbounded; adding to the Infinity sentinel would overflow.
    val wider = constraints.copy(
        minWidth = constraints.minWidth + 2 * bleedPx,
        maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth + 2 * bleedPx
                   else constraints.maxWidth,
    )
    val placeable = measurable.measure(wider)

    // Report the natural (un-bled) width to the parent so layout flow is
    // unchanged; place the item starting -bleed px so it overflows equally
    // on both sides.
    val reportedWidth = constraints.constrainWidth(placeable.width - 2 * bleedPx)
    layout(reportedWidth, placeable.height) { placeable.place(-bleedPx, 0) }
}
