/*
 * Gives layout sizes that change between phone and other devices, and derives the header sizes
 * from them.
 */
package com.dalvatec.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalvatec.app.util.isPhone

val ICON_BG_PADDING = 4.dp

val screenGutter: Dp
    @Composable get() =
        if (isPhone()) 24.dp else 48.dp

val iconButtonSize: Dp
    @Composable get() =
        if (isPhone()) 48.dp * 1.35f else 48.dp

val headerHeight: Dp
    @Composable get() =
        iconButtonSize + 24.dp

val headerStartPadding: Dp
    /**
     * This is 44dp on non-phones and 20dp on phones.
     */
    @Composable get() =
        screenGutter - ICON_BG_PADDING
