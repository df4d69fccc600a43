/*
 * Renders a TV dialog for a shared-watching room. It picks one of three layouts from loggedIn and
 * room, and hands every action back to the caller through callbacks, so it holds no room data
 * itself. A single FocusRequester made here is attached to at most one element per layout: the
 * dismiss button, the create button, the guest's close button, or the keyboard's first key inside
 * InviteBlock. MembersRow only draws the member chips. InviteBlock keeps the typed nickname and
 * last invite result locally and expects onInvite to call back with null on success or an error
 * text.
 */
package com.dalvatec.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.RoomState
import com.dalvatec.app.ui.auth.TvKeyboard
import com.dalvatec.app.ui.common.BackGuard
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.common.onBackRelease
import com.dalvatec.app.ui.theme.ink

// Максимум участников комнаты.
const val ROOM_MAX_MEMBERS = 6

/**
 * «Смотреть вместе». Три состояния:
 * 1) не авторизован → просим войти;
 * 2) комнаты нет → создание комнаты;
 * 3) комната есть → список участников + приглашение (если ты ведущий) или подсказка гостю.
 */
@Composable
fun RoomDialog(
    loggedIn: Boolean,
    room: RoomState?,
    isHost: Boolean,
    busy: Boolean,
    error: String?, // текст ошибки, показывается под описанием
    onCreate: () -> Unit,
    onInvite: (nickname: String, onResult: (error: String?) -> Unit) -> Unit,
    onLeave: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Фокус на первую кнопку состояния — после первого кадра, когда FocusRequester уже привязан;
    // runCatching на случай, если привязки нет. Ключ — наличие комнаты.
    val initialFocus = remember { FocusRequester() }
    // The key changes only when a room appears or disappears, so moving between layouts with the
    // same key, such as logging in while roomless, does not refocus. withFrameNanos waits one
    // frame so the focusRequester modifier is attached. runCatching covers the case where nothing
    // carries the requester, for example a host whose room is full.
    LaunchedEffect(room == null) {
        withFrameNanos {}
        runCatching { initialFocus.requestFocus() }
    }
    // Dismissal from outside the content closes the dialog only when BackGuard.allow() returns
    // true. Back inside the content goes through onBackRelease on the column.
    Dialog(
        onDismissRequest = { if (BackGuard.allow()) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Modifier order matters here. The outer padding leaves a margin outside the rounded
        // background. widthIn before fillMaxWidth caps the fill at 720dp. The inner padding comes
        // after verticalScroll, so it scrolls together with the content.
        Column(
            // «Назад» закрывает диалог.
            modifier = Modifier
                .onBackRelease(onDismiss)
                .padding(16.dp)
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .background(ink.surface, RoundedCornerShape(16.dp))
                // Содержимое может не поместиться по высоте — прокрутка.
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Groups, null, Modifier.size(28.dp), ink.content)
                Spacer(Modifier.width(12.dp))
                Text(
                    "Смотреть вместе",
                    color = ink.content,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            when {
                // This branch is checked first, so a logged-out user sees the sign-in prompt even
                // when a room is passed in.
                !loggedIn -> {
                    Text(
                        "Войдите в аккаунт, чтобы создать комнату и пригласить друзей по нику.",
                        color = ink.content.copy(alpha = 0.75f),
                        fontSize = 16.sp,
                    )
                    DialogButton(
                        "Понятно",
                        primary = true,
                        modifier = Modifier.focusRequester(initialFocus),
                        onClick = { onDismiss() },
                    )
                }

                room == null -> {
                    Text(
                        "Создайте комнату и пригласите друзей по нику. Они увидят приглашение у себя и будут " +
                            "смотреть с вами одновременно: пауза, перемотка и смена серии — у всех сразу.",
                        color = ink.content.copy(alpha = 0.75f),
                        fontSize = 16.sp,
                        lineHeight = 22.sp,
                    )
                    // The error parameter is drawn only in this creation layout; the other two
                    // layouts ignore it.
                    if (error != null) {
                        Text(error, color = Color(0xFFFF5252), fontSize = 15.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // While busy, the label changes and the click does nothing, so repeated
                        // presses cannot call onCreate twice; the button still keeps focus.
                        DialogButton(
                            if (busy) "Создаём…" else "Создать комнату",
                            primary = true,
                            modifier = Modifier.focusRequester(initialFocus),
                            onClick = { if (!busy) onCreate() },
                        )
                        DialogButton("Отмена", primary = false, onClick = { onDismiss() })
                    }
                }

                else -> {
                    // Участники: имена с точкой присутствия и пометкой ведущего.
                    MembersRow(room)

                    // canInvite is members.size < ROOM_MAX_MEMBERS. With 6 members it is false, so
                    // InviteBlock shows only the full-room text and no keyboard, and the initial
                    // focus request finds no target.
                    if (isHost) {
                        // Ведущий приглашает по нику прямо здесь.
                        InviteBlock(canInvite = room.members.size < ROOM_MAX_MEMBERS, cancelRequester = initialFocus, onInvite = onInvite)
                    } else {
                        // The host name comes from the first member flagged host; with no such
                        // member the generic word is shown instead.
                        Text(
                            "Управляет ${room.members.firstOrNull { it.host }?.name ?: "ведущий"}: " +
                                "пауза, перемотка и серии у вас меняются вместе с ним.",
                            color = ink.content.copy(alpha = 0.75f),
                            fontSize = 15.sp,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // У ведущего начальный фокус на клавиатуре, у гостя — на «Закрыть».
                        val firstFocus = if (!isHost) Modifier.focusRequester(initialFocus) else Modifier
                        DialogButton("Закрыть", primary = true, modifier = firstFocus, onClick = { onDismiss() })
                        // Both labels call the same onLeave; whether the room ends for everyone or
                        // only this user leaves is up to the caller.
                        DialogButton(
                            if (isHost) "Завершить для всех" else "Выйти из комнаты",
                            primary = false,
                            onClick = { onLeave() },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun MembersRow(room: RoomState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The count is the raw list size, e.g. 3 members gives "3 из 6".
        Text(
            "В комнате · ${room.members.size} из $ROOM_MAX_MEMBERS",
            color = ink.content.copy(alpha = 0.6f),
            fontSize = 14.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            room.members.forEach { m ->
                Row(
                    Modifier
                        .background(ink.card, RoundedCornerShape(20.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Online members get a green dot; offline ones get a faded content-colour dot.
                    val dot = if (m.online) Color(0xFF2E9E5B) else ink.content.copy(alpha = 0.3f)
                    Box(Modifier.size(8.dp).background(dot, CircleShape))
                    Spacer(Modifier.width(8.dp))
                    Text(m.name, color = ink.content, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    if (m.host) {
                        Spacer(Modifier.width(6.dp))
                        Text("ведущий", color = ink.content.copy(alpha = 0.55f), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun InviteBlock(
    canInvite: Boolean,
    cancelRequester: FocusRequester,
    onInvite: (String, (String?) -> Unit) -> Unit,
) {
    // These remember calls run before the early return below, so the typed nickname and status
    // stay in memory while the room is full and reappear once a slot frees up.
    var nick by remember { mutableStateOf("") }
    var caps by remember { mutableStateOf(false) }
    var symbols by remember { mutableStateOf(false) }
    // A null status hides the line; when set, the second value true means error (red) and false
    // means success (green).
    var status by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // текст и признак ошибки
    var sending by remember { mutableStateOf(false) }

    if (!canInvite) {
        Text("Комната заполнена: не больше $ROOM_MAX_MEMBERS человек.", color = ink.content.copy(alpha = 0.75f), fontSize = 15.sp)
        return
    }

    Text("Пригласить по нику", color = ink.content.copy(alpha = 0.6f), fontSize = 14.sp)
    // Поле ввода ника.
    Box(
        Modifier
            .fillMaxWidth()
            .background(ink.card, RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            nick.ifEmpty { "Ник друга" },
            color = if (nick.isEmpty()) ink.content.copy(alpha = 0.4f) else ink.content,
            fontSize = 18.sp,
        )
    }
    status?.let { (text, err) ->
        Text(text, color = if (err) Color(0xFFFF5252) else Color(0xFF2E9E5B), fontSize = 14.sp)
    }
    // Trims the nickname and ignores blank input or a send already in flight, e.g. " Ann " is sent
    // as "Ann". The callback clears sending and sets the status line. Only on success is the field
    // emptied, so after an error the user can correct the nickname and resubmit.
    fun send() {
        val n = nick.trim()
        if (n.isEmpty() || sending) return
        sending = true; status = null
        onInvite(n) { err ->
            sending = false
            status = if (err == null) "Приглашение отправлено: $n" to false else err to true
            if (err == null) nick = ""
        }
    }
    // The symbols flag is passed as isRussian, and toggling the layout also turns caps off. Spaces
    // are ignored, so a nickname cannot contain them. Typing a character clears the previous
    // status, and backspace on an empty field leaves it empty.
    TvKeyboard(
        shift = caps,
        isRussian = symbols,
        onChar = { ch -> nick += ch; status = null },
        onBackspace = { nick = nick.dropLast(1) },
        onSpace = { },
        onSubmit = { send() },
        onShiftToggle = { caps = !caps },
        onLayoutToggle = { symbols = !symbols; caps = false },
        // Первая клавиша получает начальный фокус диалога.
        firstKeyFocus = cancelRequester,
    )
    Spacer(Modifier.height(2.dp))
}
