/*
 * Defines five RowScope text labels at 16 sp in two styles: bold white, and regular in the theme's
 * ink.content color. Each lambda emits exactly one Text and holds no state.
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
 * Same styling as loginLabel: bold weight on white.
 */
internal val continueLabel: @Composable RowScope.() -> Unit = { Text(
    text = "Продолжить",
    color = Color.White,
    fontSize = 16.sp,
    fontWeight = FontWeight.Bold,
) }

internal val hasAccountLabel: @Composable RowScope.() -> Unit = { Text(
    text = "У меня есть аккаунт",
    color = ink.content,
    fontSize = 16.sp,
) }

internal val resendLabel: @Composable RowScope.() -> Unit = { Text(
    text = "Отправить ещё раз",
    color = ink.content,
    fontSize = 16.sp,
) }

/**
 * Bold white, like continueLabel; the other three labels here use ink.content without bold.
 */
internal val openTelegramLabel: @Composable RowScope.() -> Unit = { Text(
    text = "Открыть Telegram",
    color = Color.White,
    fontSize = 16.sp,
    fontWeight = FontWeight.Bold,
) }

internal val editDataLabel: @Composable RowScope.() -> Unit = { Text(
    text = "Изменить данные",
    color = ink.content,
    fontSize = 16.sp,
) }
