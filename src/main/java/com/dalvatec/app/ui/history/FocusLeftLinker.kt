/*
 * The receiver of leftEdgeAction becomes the LEFT target, and cards in any column other than 0
 * keep default left navigation.
 */
package com.dalvatec.app.ui.history

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

// Grid col 0 → LEFT: backFocus
private class FocusLeftLinker(
    private val col: Int,
    private val backFocus: FocusRequester,
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        // A col of 3, for example, leaves left unset.
        if (col == 0) properties.left = backFocus
    }
}

internal fun FocusRequester.leftEdgeAction(col: Int): (FocusProperties) -> Unit = FocusLeftLinker(col, this)
