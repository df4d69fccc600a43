/*
 * Shows a modal confirm/cancel dialog that, on TV, ignores key input until it is armed, so a key
 * still held from the previous screen cannot confirm. It arms when a confirm key is released
 * inside the dialog or, if no key event arrived, 600 ms after the first frame. When isTv reports
 * false the dialog starts armed and behaves as a plain dialog. The launched effect and the key
 * filter share the two state flags, and initial focus goes to the confirm button.
 */
package com.dalvatec.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.isTv
import kotlinx.coroutines.delay

@Composable
fun HoldSafeConfirmDialog(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val confirmFocus = remember { FocusRequester() }
    val context = LocalContext.current
    // Starts armed when isTv reports false, which turns the key guard off from the first event.
    val confirmArmed = remember { mutableStateOf(!isTv(context)) }
    // Set by the key filter for any event arriving while unarmed, which leaves arming to the
    // key-release path alone.
    val sawKeyEvent = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Waits one frame so the focus requester is attached to the confirm button before focus is
        // requested; runCatching absorbs a failure if it still is not.
        withFrameNanos {}
        runCatching { confirmFocus.requestFocus() }
        delay(600)
        // If any key, even a non-confirm one, arrived within the 600 ms, the dialog stays unarmed
        // until a confirm key is released.
        if (!sawKeyEvent.value) confirmArmed.value = true
    }

    // Platform default width is off, so the width comes from the 480 dp cap below.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                // Until armed, swallow key events so a held confirm key from the previous
                // screen cannot trigger the dialog; a confirm key release arms it.
                .onPreviewKeyEvent { keyEvent ->
                    if (!confirmArmed.value) {
                        sawKeyEvent.value = true
                        if (
                            keyEvent.type == KeyEventType.KeyUp &&
                            (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter)
                        ) {
                            confirmArmed.value = true
                        }
                        // Consuming the event, including the arming release itself, keeps it from
                        // reaching either button, so that release does not click confirm.
                        true
                    } else {
                        false
                    }
                }
                .padding(16.dp)
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .background(ink.surface, RoundedCornerShape(16.dp))
                .padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = title, color = ink.content, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(text = text, color = ink.content.copy(alpha = 0.7f), fontSize = 15.sp)
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                DialogButton(text = confirmText, primary = true, onClick = onConfirm, modifier = Modifier.focusRequester(confirmFocus))
                DialogButton(text = "Отмена", primary = false, onClick = onDismiss)
            }
        }
    }
}
