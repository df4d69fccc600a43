/*
 * Stops RIGHT focus from moving past the end of a grid row, while other cards keep default right
 * navigation.
 */
package com.dalvatec.app.ui.history

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

// Grid cards → RIGHT (at last col): cancel.
internal class FocusRightLinker(private val isLastInRow: Boolean) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        if (isLastInRow) properties.right = FocusRequester.Cancel
    }
}
