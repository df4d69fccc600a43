/*
 * Shows a modal dialog saying the session has expired and letting the user log in or dismiss it. A
 * focus requester is made here and passed to the content composable. After one frame it is asked
 * for focus, and any exception from that request is swallowed.
 */
package com.dalvatec.app.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.theme.ink

/**
 * Private, so only code in this file shows it; onDismiss serves both the dialog's own dismiss
 * request and the content.
 */
@Composable
private fun SessionExpiredDialog(onLogin: () -> Unit, onDismiss: () -> Unit) {
    // remember keeps one FocusRequester across recompositions, so the effect and the content share
    // it.
    val requester = remember { FocusRequester() }
    // Focus is requested after the first frame has been produced.
    LaunchedEffect(Unit) { withFrameNanos {}; runCatching { requester.requestFocus() } }

    // With usePlatformDefaultWidth off, the content sets its own width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        SessionExpiredDialogContent(requester, onLogin, onDismiss)
    }
}
