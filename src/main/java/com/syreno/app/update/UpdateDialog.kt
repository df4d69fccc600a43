/*
 * Shows a modal update prompt driven by Updates.state, and shows nothing while that state is Idle.
 * Each of the other states carries an UpdateInfo, whose versionName becomes the title. The body,
 * the confirm button and the dismiss button each branch on the state. The buttons call
 * Updates.start, Updates.dismiss or Updates.openPermissionSettings.
 */
package com.syreno.app.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

@Composable
fun UpdateDialog() {
    val context = LocalContext.current
    val state = Updates.state
    // Only the four non-idle states reach the dialog, and each one supplies the info used for the
    // title and for the start call.
    if (state == UpdateState.Idle) return
    val info: UpdateInfo = when (state) {
        is UpdateState.Available -> state.info
        is UpdateState.Downloading -> state.info
        is UpdateState.NeedPermission -> state.info
        is UpdateState.Failed -> state.info
    }

    AlertDialog(
        onDismissRequest = { if (state !is UpdateState.Downloading) Updates.dismiss() },
        modifier = Modifier.fillMaxWidth(0.9f).widthIn(max = 560.dp),
        icon = { Icon(Icons.Outlined.Sync, contentDescription = null) },
        title = { Text("Обновление ${info.versionName}") },
        text = {
            Column {
                when (state) {
                    is UpdateState.Downloading -> {
                        // Progress is treated as a fraction, and toInt truncates, so a progress of
                        // 0.375 shows as 37%.
                        val pct = (state.progress * 100).toInt()
                        Text("Загрузка… $pct%")
                        LinearProgressIndicator(
                            progress = { state.progress },
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        )
                    }
                    is UpdateState.NeedPermission -> {
                        Text("Разрешите установку в настройках и вернитесь")
                    }
                    is UpdateState.Failed -> {
                        Text(state.message, color = MaterialTheme.colorScheme.error)
                    }
                    else -> {
                        // Null, empty or whitespace-only notes fall back to a generic "new
                        // version" message.
                        val notes = info.notes?.takeIf { it.isNotBlank() } ?: "Есть свежая версия"
                        Text(notes)
                    }
                }
            }
        },
        confirmButton = {
            when (state) {
                is UpdateState.NeedPermission -> {
                    TextButton(onClick = { Updates.openPermissionSettings(context) }) {
                        Text("Открыть настройки")
                    }
                }
                is UpdateState.Downloading -> {}
                else -> {
                    // Available and Failed both call start with the same info. Only the label
                    // differs: retry after a failure, update otherwise.
                    TextButton(onClick = { Updates.start(context, info) }) {
                        Text(if (state is UpdateState.Failed) "Повторить" else "Обновить")
                    }
                }
            }
        },
        dismissButton = {
            if (state !is UpdateState.Downloading) {
                TextButton(onClick = Updates::dismiss) { Text("Позже") }
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}
