/*
 * Defines two RowScope text labels: a bold white one and a regular one in the theme's ink.content
 * color, both at 16 sp.
 */
package com.dalvatec.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dalvatec.app.ui.theme.ink

/**
 * The only label in this file with bold weight.
 */
internal val loginLabel: @Composable RowScope.() -> Unit = { Text(
    text = "Войти",
    color = Color.White,
    fontSize = 16.sp,
    fontWeight = FontWeight.Bold,
) }

internal val registerLabel: @Composable RowScope.() -> Unit = { Text(
    text = "Регистрация",
    color = ink.content,
    fontSize = 16.sp,
) }
