package com.dalvatec.app.ui.auth

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Размеры клавиш экранной клавиатуры.
 */
private class KeyMetrics(
    val height: Dp,
    val gap: Dp,
    val font: TextUnit,
    val icon: Dp,
)
