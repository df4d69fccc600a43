/*
 * Shows a modal dialog that deletes the account after the user types a password on an on-screen TV
 * keyboard. Compose state holds the password, keyboard shift and layout flags, a busy flag and an
 * error message. The keyboard callbacks edit the password, and its submit key and the primary
 * button both call the local submit function. That function launches authRepository.deleteAccount,
 * closes the dialog on success and shows an error on failure. While a request runs, back, outside
 * taps and the cancel button do not close the dialog.
 */
package com.dalvatec.app.ui.settings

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.ui.auth.TvKeyboard
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.util.AppError
import com.dalvatec.app.util.isNetworkError

import kotlinx.coroutines.launch

// Confirms permanent account deletion with the account password.
@Composable
fun DeleteAccountDialog(authRepository: AuthRepository, onDismiss: () -> Unit) {
    // This scope is tied to the composition, so a running deletion coroutine is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    // Shift and layout flags only feed TvKeyboard. A typed character or a layout switch clears
    // shift, so shift lasts for a single key.
    var shift by remember { mutableStateOf(false) }
    var russian by remember { mutableStateOf(false) }
    // Busy blocks a second submit and any dismissal until the request fails; after success it
    // stays true while onDismiss runs.
    var busy by remember { mutableStateOf(false) }
    // A null error hides the message row; submit clears it before each new request.
    var error by remember { mutableStateOf<String?>(null) }

    // An empty password sets an error without calling the repository, and a call while busy is
    // ignored, so at most one deletion request runs at a time.
    fun submit() {
        if (busy) return
        if (password.isEmpty()) { error = "Введите пароль"; return }
        busy = true; error = null
        scope.launch {
            authRepository.deleteAccount(password)
                .onSuccess { onDismiss() }
                .onFailure { e ->
                    error = if (e.isNetworkError()) AppError.from(e).title
                            else (e.message ?: "Не удалось удалить аккаунт")
                    // Busy is reset only here, so the user can correct the password and try again.
                    busy = false
                }
        }
    }

    // Focus the keyboard's first key once the dialog has been drawn.
    val dialogFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Waiting one frame lets the keyboard attach dialogFocus to its first key. runCatching
        // absorbs the exception requestFocus throws if the requester is still unattached.
        withFrameNanos { }
        runCatching { dialogFocus.requestFocus() }
    }

    // With usePlatformDefaultWidth off, the fixed 640dp width below is used instead of the
    // platform dialog width.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Height is capped at 520dp, and verticalScroll lets the content scroll when the text,
        // error and keyboard are taller than that.
        Column(
            modifier = Modifier.width(640.dp).heightIn(max = 520.dp)
                .background(ink.surface, RoundedCornerShape(16.dp))
                .verticalScroll(rememberScrollState())
                .padding(28.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Warning, contentDescription = null,
                    modifier = Modifier.size(28.dp), tint = DalvaTecRed)
                Spacer(Modifier.width(12.dp))
                Text("Удалить аккаунт", color = ink.content, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Аккаунт удалится навсегда вместе с избранным, оценками, обращениями и комментариями. " +
                "Восстановить его будет нельзя. Для подтверждения введите пароль.",
                color = ink.content.copy(alpha = 0.8f), fontSize = 15.sp, lineHeight = 21.sp
            )
            Spacer(Modifier.height(14.dp))

            // Password display (typed on the dedicated TV keyboard).
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(ink.card, RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // Masked (•) so the password isn't read off the screen.
                val shown = if (password.isEmpty()) "Пароль" else "•".repeat(password.length)
                // The placeholder is drawn at 40% alpha. A three-character password such as "abc"
                // is shown as three bullets at full colour.
                val color = if (password.isEmpty()) ink.content.copy(alpha = 0.4f) else ink.content
                Text(
                    text = shown,
                    color = color, fontSize = 18.sp
                )
            }

            // The spacer and message appear only while error is non-null, so the layout shifts
            // down by the message height on failure.
            error?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = DalvaTecRed, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(12.dp))

            // onChar stops appending once the password reaches 100 characters, and any typed
            // character turns shift back off.
            TvKeyboard(
                shift = shift,
                isRussian = russian,
                onChar = { c ->
                    if (password.length < 100) password += c
                    if (shift) shift = false
                },
                onBackspace = { password = password.dropLast(1) },
                onSpace = { password += " " },
                onShiftToggle = { shift = !shift },
                onLayoutToggle = { russian = !russian; shift = false },
                onSubmit = { submit() },
                firstKeyFocus = dialogFocus
            )

            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // While busy, the label switches to the in-progress text. Clicks still reach
                // submit, which returns at once.
                DialogButton(
                    text = if (busy) "Удаляем…" else "Удалить навсегда",
                    primary = true,
                    onClick = { submit() }
                )
                // Cancel does nothing while busy, matching the dialog's dismiss rule.
                DialogButton(
                    text = "Отмена",
                    primary = false,
                    onClick = { if (!busy) onDismiss() }
                )
            }
        }
    }
}
