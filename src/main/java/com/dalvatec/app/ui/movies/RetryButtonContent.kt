/*
 * Supplies a RowScope composable lambda that renders a fixed retry label at 15.sp, so it can be
 * passed straight into a button's content slot.
 */
package com.dalvatec.app.ui.movies

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Содержимое кнопки повторной загрузки.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        Text(
            text = "Не загрузилось — повторить",
            fontSize = 15.sp,
        )
    }
