/*
 * Compose UI for managing friends and for sending a track to friends, both working from a shared
 * Friends object. FriendsSection and ShareSheet each call friends.refresh() once when they enter
 * composition. They then render directly from friends.incoming, friends.friends and
 * friends.outgoing. User actions start suspend calls in a coroutine scope tied to the composition.
 * Results come back as a message plus an error flag, shown under the controls. FriendRow,
 * SubTitle, Hint and Avatar are shared building blocks, and the public Avatar is also used for the
 * share sheet's recipient chips.
 */
package com.syreno.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syreno.app.data.Friends
import com.syreno.app.data.Track
import kotlinx.coroutines.launch

@Composable
fun FriendsSection(friends: Friends) {
    // Coroutines launched from this scope are cancelled when FriendsSection leaves composition, so
    // a call still running at that point is cut off.
    val scope = rememberCoroutineScope()
    // Only the typed nick uses rememberSaveable and survives activity recreation; feedback, adding
    // and confirmRemove use remember and reset to their defaults.
    var input by rememberSaveable { mutableStateOf("") }
    // The first value is the message text; the second is true for an error (drawn in the error
    // colour) and false for success (drawn in the primary colour).
    var feedback by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Set to true before the add coroutine starts, so the button is disabled and a second Send is
    // ignored while a request is in flight.
    var adding by remember { mutableStateOf(false) }
    // Holds the nick waiting for removal confirmation; while it is non-null the AlertDialog below
    // is shown.
    var confirmRemove by remember { mutableStateOf<String?>(null) }

    // The Unit key makes this run once each time the section enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { friends.refresh() }
    // The button and the keyboard Send action share this lambda. It ignores blank input, such as "
    // ", and ignores calls while an add is running. addFriend receives setters for adding and
    // feedback, so that call decides when the button is re-enabled and which message appears.
    val add = {
        if (input.isNotBlank() && !adding) { adding = true; scope.launch { addFriend(friends, input, {adding=it}, { feedback = it }) } }
    }

    Column(Modifier.fillMaxWidth().padding(top = 32.dp)) {
        Text("Друзья", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("Слушайте вместе", Modifier.padding(top = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Any edit clears the previous feedback, so an old result does not stay next to a new
            // nick.
            OutlinedTextField(input, { input = it; feedback = null },
                Modifier.weight(1f),
                placeholder = { Text("Ник друга") },
                leadingIcon = { Icon(Icons.Rounded.Person, contentDescription = null) },
                trailingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                singleLine = true, shape = AppShape.Pill,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { add() }))
            // The enabled condition repeats the guard in add, so the button is greyed out in
            // exactly the cases where a tap would do nothing.
            FilledIconButton(onClick = add, Modifier.padding(start = 8.dp).size(52.dp),
                enabled = input.isNotBlank() && !adding) {
                if (adding) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Icon(Icons.Rounded.PersonAdd, contentDescription = "Добавить в друзья")
            }
        }
        // Destructures the pair into the message and its error flag, which picks the text colour.
        feedback?.let { (msg, err) ->
            Text(msg, Modifier.padding(start = 16.dp, top = 6.dp),
                color = if (err) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium)
        }

        // Each group is drawn only when it has entries, always in the order incoming, friends,
        // outgoing.
        if (friends.incoming.isNotEmpty()) {
            SubTitle("Хотят дружить")
            friends.incoming.forEach { nick -> FriendRow(nick) {
                // Accept and decline keep no busy flag of their own, so each tap launches a
                // separate coroutine.
                IconButton(onClick = { scope.launch { accept(friends, nick) } }) {
                    Icon(Icons.Rounded.Check, "Принять", tint = MaterialTheme.colorScheme.primary)
                }
                IconButton(onClick = { scope.launch { decline(friends, nick) } }) {
                    Icon(Icons.Rounded.Close, "Отклонить", tint = MaterialTheme.colorScheme.error)
                }
            } }
        }
        if (friends.friends.isNotEmpty()) {
            // The header shows the current count, for example "Мои друзья · 3" for three friends.
            SubTitle("Мои друзья · ${friends.friends.size}")
            friends.friends.forEach { nick -> FriendRow(nick) {
                // Tapping does not remove the friend directly; it only records the nick, which
                // opens the confirmation dialog.
                IconButton(onClick = { confirmRemove = nick }) {
                    Icon(Icons.Rounded.Close, "Удалить", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } }
        }
        if (friends.outgoing.isNotEmpty()) {
            SubTitle("Ждут ответа")
            // muted = true draws pending outgoing requests in the dimmer onSurfaceVariant colour.
            friends.outgoing.forEach { nick -> FriendRow(nick, muted = true) {
                IconButton(onClick = { scope.launch { cancel(friends, nick) } }) {
                    Icon(Icons.Rounded.Close, "Отменить", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } }
        }
    }

    // Dismissing the dialog by tapping outside or pressing Back clears confirmRemove, just like
    // the cancel button.
    confirmRemove?.let { nick ->
        AlertDialog(
            onDismissRequest = { confirmRemove = null },
            confirmButton = { TextButton(onClick = { scope.launch { removeFriend(friends, nick) }; confirmRemove = null }) {
                Text("Удалить", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { confirmRemove = null }) { Text("Отмена") } },
            title = { Text("Удалить $nick из друзей?") },
        )
    }
}

/**
 * Section heading used above each of the three friend groups.
 */
@Composable private fun SubTitle(text: String) {
    Text(text, Modifier.padding(top = 20.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
}

/**
 * The row shows the avatar, then the name filling the remaining width through weight(1f), then the
 * caller's action buttons at the end.
 */
@Composable private fun FriendRow(nick: String, muted: Boolean = false, actions: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(nick, 40)
        Text(nick, Modifier.weight(1f).padding(horizontal = 12.dp),
            color = if (muted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium)
        actions()
    }
}

/**
 * Shows a round gradient badge with the nick's first character in upper case; an empty nick gives
 * an empty badge. The font size is 0.42 times the diameter, so 40 gives 16.8 sp and 28 gives 11.76
 * sp.
 */
@Composable fun Avatar(nick: String, sizeDp: Int) {
    Box(Modifier.size(sizeDp.dp).clip(AppShape.Pill).background(LogoGradient), contentAlignment = Alignment.Center) {
        Text(nick.take(1).uppercase(), color = Color.White,
            fontSize = (sizeDp * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}

// --- Поделиться треком друзьям -----------------------------------------------

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ShareSheet(track: Track, friends: Friends, loggedIn: Boolean, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var text by rememberSaveable { mutableStateOf("") }
    // The selection is a MutableState holding a read-only Set. Each toggle assigns a new set,
    // which is what lets Compose notice the change and recompose.
    val selected = remember { mutableStateOf(setOf<String>()) }
    var feedback by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var sending by remember { mutableStateOf(false) }

    // Refreshes once when the sheet opens, so the recipient chips come from current data.
    LaunchedEffect(Unit) { friends.refresh() }
    // skipPartiallyExpanded = true makes the sheet open fully expanded instead of stopping at a
    // half-height state.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surfaceContainer) {
        // navigationBarsPadding and imePadding keep the message field and Send button above the
        // system bar and the on-screen keyboard.
        Column(Modifier.navigationBarsPadding().imePadding().padding(horizontal = 24.dp).padding(bottom = 16.dp)) {
            Text("Поделиться", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Cover(track.cover, 48.dp)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(track.title, fontWeight = FontWeight.Medium, maxLines = 1)
                    Text(track.artist, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }

            when {
                // The login check comes first, so a logged-out user sees the login hint even when
                // friends.friends is non-empty. Only a logged-in user with no friends sees the
                // add-friends hint.
                !loggedIn -> Hint("Войдите, чтобы делиться")
                friends.friends.isEmpty() -> Hint("Добавьте друзей в профиле")
                else -> {
                    Text("Кому", Modifier.padding(top = 20.dp, bottom = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each friend is a toggle chip. on is read during composition, and a tap
                        // removes or adds that nick and clears feedback. For example, with {"a"}
                        // selected, tapping "b" gives {"a", "b"}.
                        friends.friends.forEach { f ->
                            val on = f in selected.value
                            Row(Modifier.clip(AppShape.Pill)
                                .background(if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.20f)
                                    else Color.White.copy(alpha = 0.06f))
                                .clickable { selected.value = if (on) selected.value - f else selected.value + f; feedback = null }
                                .padding(start = 4.dp, end = 14.dp, top = 4.dp, bottom = 4.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Avatar(f, 28)
                                Text(f, Modifier.padding(start = 8.dp), color = if (on) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurface,
                                    fontWeight = if (on) FontWeight.SemiBold else null)
                            }
                        }
                    }

                    // An edit that would go over 200 characters is rejected as a whole, not
                    // trimmed. Pasting 30 characters into a 180-character message leaves the text
                    // unchanged.
                    OutlinedTextField(text, { if (it.length <= 200) text = it },
                        Modifier.fillMaxWidth().padding(top = 16.dp),
                        placeholder = { Text("Сообщение (необязательно)") },
                        leadingIcon = { Icon(Icons.Rounded.Email, contentDescription = null) },
                        trailingIcon = { Icon(Icons.Rounded.Edit, contentDescription = null) },
                        singleLine = true, shape = AppShape.Pill)

                    feedback?.let { (msg, err) ->
                        Text(msg, Modifier.fillMaxWidth().padding(top = 8.dp),
                            color = if (err) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                    }
                    // sending is set before the coroutine starts, so the button is disabled at
                    // once and a quick second tap cannot send twice.
                    Button(onClick = { sending = true; scope.launch {
                        // The selected set is passed as a list, and the message is passed as
                        // typed; it may be empty because the message is optional.
                        val ok = friends.share(track, selected.value.toList(), text)
                        feedback = if (ok) "Отправлено" to false
                            else "Не удалось отправить" to true
                        // On success, clearing the selection also disables the button until a new
                        // recipient is picked. On failure, the recipients and text are kept so the
                        // user can retry.
                        if (ok) { selected.value = emptySet(); text = "" }
                        // Runs after both outcomes, so the button leaves its spinner state whether
                        // or not the share succeeded.
                        sending = false
                    } }, Modifier.fillMaxWidth().padding(top = 12.dp).height(52.dp),
                        enabled = selected.value.isNotEmpty() && !sending) {
                        if (sending) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                        else Text("Отправить")
                    }
                }
            }
        }
    }
}

/**
 * Shown instead of the recipient picker when sharing is not possible.
 */
@Composable private fun Hint(text: String) {
    Text(text, Modifier.padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
}
