/*
 * Shows a modal comment editor that takes input only through TvKeyboard. The dialog holds the
 * text, the busy flag and the error as state, and one remembered send action serves both the
 * keyboard's submit key and the send button. commentDialogSend works on those same holders: it
 * refuses blank text, blocks repeat sends and puts a failure's message into the error line. While
 * busy is true, back presses, outside taps and Отмена cannot close the dialog.
 */
package com.dalvatec.app.ui.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.Comment
import com.dalvatec.app.ui.auth.TvKeyboard
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Writes a comment or a reply on the app's keyboard. [onSend] posts the text; [onSent] receives
 * the stored comment. A failure stays in the dialog as an error line.
 */
@Composable
fun CommentDialog(
    title: String,
    onSend: suspend (String) -> Result<Comment>,
    onSent: (Comment) -> Unit,
    onDismiss: () -> Unit,
) {
    // Sends launched here belong to this scope, so they are cancelled when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    // These are MutableState holders rather than delegated vars, so the send action can read and
    // write them; shift and russian are only used locally.
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var shift by remember { mutableStateOf(false) }
    var russian by remember { mutableStateOf(true) }
    // Rebuilt only when onSend or onSent change; the same instance is used by the keyboard submit
    // and the send button.
    val send = remember(onSend, onSent) { CommentDialogSendAction(scope, busy, text, error, onSend, onSent) }

    // Focus the keyboard's first key once the dialog has been drawn.
    val keyboardFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Waiting one frame lets the requester attach to the first key; requestFocus throws if it
        // is not attached, hence runCatching.
        withFrameNanos { }
        runCatching { keyboardFocus.requestFocus() }
    }

    // Back presses and outside taps are ignored while the comment is being sent.
    Dialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The fixed 640dp width works only because usePlatformDefaultWidth is off; content taller
        // than 520dp scrolls as a whole.
        Column(
            modifier = Modifier.width(640.dp).heightIn(max = 520.dp)
                .background(ink.surface, RoundedCornerShape(16.dp))
                .verticalScroll(rememberScrollState())
                .padding(28.dp)
        ) {
            Text(title, color = ink.content, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            // The text box grows with the typed text and is at least 56dp tall.
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                    .background(ink.card, RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // The placeholder is dimmed and is never part of the sent text.
                Text(
                    text = text.value.ifEmpty { "Ваш комментарий…" },
                    color = if (text.value.isEmpty()) ink.content.copy(alpha = 0.4f) else ink.content,
                    fontSize = 16.sp,
                    lineHeight = 22.sp
                )
            }
            // Shown only while error is set; a new send clears it.
            error.value?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = DalvaTecRed, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(12.dp))
            // Any typed character turns shift back off.
            TvKeyboard(
                shift = shift,
                isRussian = russian,
                onChar = { c ->
                    text.value += c
                    if (shift) shift = false
                },
                onBackspace = { text.value = text.value.dropLast(1) },
                onSpace = { text.value += " " },
                onShiftToggle = { shift = !shift },
                onLayoutToggle = { russian = !russian; shift = false },
                onSubmit = send,
                firstKeyFocus = keyboardFocus
            )
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DialogButton(text = if (busy.value) "Отправляем…" else "Отправить", primary = true, onClick = send)
                // Both buttons stay enabled during a send; Отмена checks busy itself, the same way
                // onDismissRequest does.
                DialogButton(text = "Отмена", primary = false, onClick = { if (!busy.value) onDismiss() })
            }
        }
    }
}

/**
 * Sends the dialog's text: a blank text is refused here, a second press waits for the first, and
 * a failure shows the server's reason.
 */
internal fun commentDialogSend(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    text: MutableState<String>,
    error: MutableState<String?>,
    onSend: suspend (String) -> Result<Comment>,
    onSent: (Comment) -> Unit,
) {
    // Returns while a send is in flight, so repeated presses do not post the text twice.
    if (busy.value) return
    // Whitespace-only text, such as three spaces, gets the error line and nothing is sent.
    if (text.value.isBlank()) {
        error.value = "Напишите комментарий"
        return
    }
    // busy is set before launching, so a press that arrives before the coroutine runs is already
    // refused.
    busy.value = true
    error.value = null
    scope.launch {
        // onSend gets the text as it stands when the coroutine runs; a failure with a null message
        // falls back to «Не удалось отправить».
        onSend(text.value)
            .onSuccess(onSent)
            .onFailure { error.value = it.message ?: "Не удалось отправить" }
        // Reset after either outcome so the user can retry; the text is not cleared here.
        busy.value = false
    }
}
