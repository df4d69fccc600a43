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
    val b = bleed.roundToPx()
    // An unbounded max width stays unbounded; adding to the Infinity sentinel would overflow.
    val wider = constraints.copy(
        minWidth = constraints.minWidth + 2 * b,
        maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth + 2 * b
                   else constraints.maxWidth,
    )
    val p = measurable.measure(wider)

    // Report the natural (un-bled) width to the parent so layout flow is
    // unchanged; place the item starting -bleed px so it overflows equally
    // on both sides.
    val reportedWidth = constraints.constrainWidth(p.width - 2 * b)
    layout(reportedWidth, p.height) { p.place(-b, 0) }
}
