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

/** Content of the exit confirmation dialog. */
@Composable
private fun ExitConfirmDialogContent(requester: FocusRequester, onStay: () -> Unit, onExit: () -> Unit) {
    // Modifier order matters: the first padding is an outer margin outside the rounded surface,
    // and the second pads the content inside it.
    Column(
        modifier = Modifier.padding(16.dp).widthIn(max = 480.dp)
            .background(ink.surface, RoundedCornerShape(16.dp))
            .padding(28.dp),
    ) {
        Text("Выйти из Syreno?", color = ink.content, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the stay button gets the requester, so requesting focus lands on staying rather
            // than exiting.
            DialogButton("Остаться", true, Modifier.focusRequester(requester), onStay); DialogButton("Выйти", false, onClick = onExit)
        }
    }
}

@Composable
private fun SessionExpiredDialog(onLogin: () -> Unit, onDismiss: () -> Unit) {
    // Remembered so the effect, launched once, targets the same requester across recompositions.
    val requester = remember { FocusRequester() }
    // Focus is requested after the first frame has been produced.
    LaunchedEffect(Unit) { withFrameNanos {}; runCatching { requester.requestFocus() } }

    // Platform default width is off so the content sets its own width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        SessionExpiredDialogContent(requester, onLogin, onDismiss)
    }
}
