/*
 * Shows a full-size, centered error state for one AppError: an icon picked by the private icon()
 * mapping, the error's title and hint, and a Retry button that calls onRetry. One remembered
 * FocusRequester links the focus effect to the button. The effect is keyed on the error, so each
 * new error value moves D-pad focus back onto Retry.
 */
package com.dalvatec.app.ui.error

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

import com.dalvatec.app.R
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.DalvaTecRedPressed
import com.dalvatec.app.util.AppError

/**
 * The one reusable error screen — a centered icon + plain-language title + hint and a single
 * Retry button.
 */
@Composable
fun ErrorScreen(
    error: AppError,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    /**
     * Move D-pad focus onto Retry on mount. Pass false for an inline error inside a focused
     * region so focus isn't taken away from the content above it.
     */
    requestFocus: Boolean = true,
) {
    // The requester is remembered so the same instance survives recomposition. It only works once
    // focusRequester below has attached it to the Button, which is why the effect waits a frame.
    val retryFocus = remember { FocusRequester() }

    // Park focus on Retry so the D-pad is usable here. Wait one frame so the button is placed
    // before requesting focus; a failed request is ignored.
    LaunchedEffect(error) {
        // The effect relaunches only when the error changes. Changing requestFocus alone while the
        // same error is shown does not rerun it, so focus is neither taken nor given back at that
        // point.
        if (requestFocus) {
            withFrameNanos { }
            runCatching { retryFocus.requestFocus() }
        }
    }

    // The caller's modifier comes first, then fillMaxSize and Center. The column therefore sits in
    // the middle of whatever space the caller grants.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The 560 dp cap keeps a long hint wrapping into short centered lines on wide TV screens.
        // spacedBy(0.dp) leaves the explicit Spacers as the only source of vertical gaps.
        Column(
            Modifier.widthIn(max = 560.dp).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With a null content description, accessibility services announce only the title and
            // hint text. The icon is drawn at half the content alpha, so it reads as secondary to
            // the title.
            Icon(error.icon(), contentDescription = null, modifier = Modifier.size(72.dp), tint = ink.content.copy(alpha = 0.5f))
            Spacer(Modifier.height(20.dp))
            Text(error.title, color = ink.content, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            // The hint uses 0.6 alpha, between the icon's 0.5 and the title's full opacity, giving
            // three steps of emphasis.
            Text(error.hint, color = ink.content.copy(alpha = 0.6f), fontSize = 16.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(28.dp))
            // Retry is the only focusable element on the screen, so it is the sole D-pad target.
            Button(
                onClick = onRetry,
                modifier = Modifier.height(48.dp).focusRequester(retryFocus),
                // 1.0 focused scale: the button doesn't grow on focus.
                scale = ButtonDefaults.scale(focusedScale = 1.0f, pressedScale = 0.95f),
                shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                // dalvaTec red when focused or pressed, with white content.
                colors = ButtonDefaults.colors(
                    containerColor = ink.card,
                    contentColor = ink.content,
                    focusedContainerColor = DalvaTecRed,
                    focusedContentColor = Color.White,
                    pressedContainerColor = DalvaTecRedPressed,
                    pressedContentColor = Color.White,
                ),
                contentPadding = PaddingValues(horizontal = 24.dp),
            ) { Text(stringResource(R.string.error_retry)) }
        }
    }
}

/**
 * The when has no else branch, so each AppError value needs its own icon. Adding a new value fails
 * compilation until it is mapped here. UNKNOWN falls back to the generic ErrorOutline icon.
 */
private fun AppError.icon(): ImageVector = when (this) {
    AppError.NO_INTERNET -> Icons.Filled.WifiOff
    AppError.TIMEOUT -> Icons.Filled.HourglassEmpty
    AppError.SERVER -> Icons.Filled.CloudOff
    AppError.SECURE -> Icons.Filled.Lock
    AppError.NOT_FOUND -> Icons.Filled.SearchOff
    AppError.UNKNOWN -> Icons.Filled.ErrorOutline
}
