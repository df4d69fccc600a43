/*
 * Shows a watch-together invite dialog for the signed-in user. While the screen is resumed, it
 * polls the room repository every fifteen seconds and keeps the first invite in Compose state. The
 * invite, busy and error states are shared by the polling loop and the dialog callbacks. A
 * non-null invite both shows the dialog and pauses the search. Accepting answers the invite, loads
 * the player's seasons and starts PlayerActivity in the room. Declining or dismissing sends a
 * refusal without waiting for it and clears the invite.
 */
package com.dalvatec.app.ui.room

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.dalvatec.app.data.model.RoomInvite
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.PlayerRepository
import com.dalvatec.app.data.room.RoomRepository
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.player.PlayerActivity
import com.dalvatec.app.ui.theme.ink
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 15000 ms is 15 seconds between polls. The delay runs after each fetch, so the first fetch
 * happens as soon as the screen resumes.
 */
private const val POLL_MS = 15000L

// Фоновый опрашиватель приглашений совместного просмотра.
// Пока экран открыт (RESUMED), запрашивает приглашения раз в [POLL_MS], а когда
// друг пригласил на фильм — показывает диалог с принятием/отклонением.
// При принятии сама открывает плеер в комнате.
@Composable
fun RoomInviteHost() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val authRepo = remember { AuthRepository(context) }
    val member by authRepo.userFlow.collectAsState()
    val repo = remember { RoomRepository() }
    val scope = rememberCoroutineScope()
    // A null value hides the dialog and lets the polling loop fetch again. The dialog and the loop
    // both read this state.
    var invite by remember { mutableStateOf<RoomInvite?>(null) }
    // Set while an accept request and the player lookup are running. It blocks repeated taps and
    // changes the button label.
    var busy by remember { mutableStateOf(false) }
    // Cleared on each new accept attempt and on decline or dismiss.
    var error by remember { mutableStateOf<String?>(null) }

    // Без входа в аккаунт не опрашиваем вовсе.
    LaunchedEffect(member?.id) {
        if (member == null) {
            invite = null
            return@LaunchedEffect
        }
        // repeatOnLifecycle cancels this block when the lifecycle drops below RESUMED and restarts
        // it on resume. The endless loop therefore stops while the screen is paused.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // Пока диалог уже открыт — новых приглашений не ищем, ждём ответа.
                if (invite == null) {
                    // Failures are ignored and the next poll tries again. An empty list leaves the
                    // invite null, and only the first invite of a non-empty list is shown.
                    repo.invites().onSuccess { list -> invite = list.firstOrNull() }
                }
                delay(POLL_MS)
            }
        }
    }

    // When there is no invite, the composable emits nothing. current is a non-null snapshot that
    // the callbacks below capture.
    val current = invite ?: return
    Dialog(
        onDismissRequest = {
            scope.launch { repo.respond(current.id, false) }
            invite = null; error = null
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val focusRequester = remember { FocusRequester() }
        // Фокус на «Присоединиться» просим после первого кадра, когда окно диалога уже присоединено.
        LaunchedEffect(current.id) {
            withFrameNanos { }
            // runCatching swallows the exception requestFocus throws if the requester is not yet
            // attached to a node.
            runCatching { focusRequester.requestFocus() }
        }
        Row(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .background(ink.surface, RoundedCornerShape(16.dp))
                .padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // No poster image is drawn for a blank poster string. The URL is rewritten from http
            // to https before loading.
            if (current.poster.isNotBlank()) {
                AsyncImage(
                    model = current.poster.replace("http://", "https://"),
                    contentDescription = null,
                    modifier = Modifier.width(110.dp).height(165.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Groups, contentDescription = null, modifier = Modifier.size(26.dp), tint = ink.content)
                    Spacer(Modifier.width(10.dp))
                    Text("${current.fromName} зовёт смотреть вместе", color = ink.content, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                Text(current.title, color = ink.content, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                // The line appears only if either number is above 1. Season 1, episode 1 shows
                // nothing, while season 1, episode 3 shows the line.
                if (current.season > 1 || current.episode > 1) {
                    Text("Сезон ${current.season}, серия ${current.episode}", color = ink.content.copy(alpha = 0.6f), fontSize = 15.sp)
                }
                error?.let { msg -> Text(msg, color = Color(0xFFFF5252), fontSize = 14.sp) }
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    DialogButton(
                        text = if (busy) "Подключаемся…" else "Присоединиться",
                        primary = true,
                        modifier = Modifier.focusRequester(focusRequester),
                        onClick = {
                            if (busy) return@DialogButton
                            busy = true; error = null
                            scope.launch {
                                // On success the joined value may still be null, and the code
                                // below handles that case.
                                repo.respond(current.id, true).fold(
                                    onSuccess = { joined ->
                                        // Открываем плеер в комнате (room_id) ровно с сезона/серии
                                        // из состояния комнаты (explicit_episode).
                                        val seasons = joined?.let {
                                            // A failed player lookup or a null joined value gives
                                            // an empty season list, which leads to the error
                                            // branch.
                                            PlayerRepository().getPlayer(it.collapsId).getOrNull()?.seasons
                                        }.orEmpty()
                                        busy = false
                                        if (joined != null && seasons.isNotEmpty()) {
                                            // The invite is cleared only here. On any error the
                                            // dialog stays open so the user can retry or decline.
                                            invite = null
                                            context.startActivity(Intent(context, PlayerActivity::class.java).apply {
                                                // The season list is passed to the player as a JSON
                                                // string built by Gson.
                                                putExtra(PlayerActivity.EXTRA_SEASONS_JSON, Gson().toJson(seasons))
                                                putExtra(PlayerActivity.EXTRA_START_SEASON, joined.season)
                                                putExtra(PlayerActivity.EXTRA_START_EPISODE, joined.episode)
                                                putExtra(PlayerActivity.EXTRA_EXPLICIT_EPISODE, true)
                                                putExtra(PlayerActivity.EXTRA_COLLAPS_ID, joined.collapsId)
                                                putExtra(PlayerActivity.EXTRA_MOVIE_TITLE, joined.title)
                                                putExtra(PlayerActivity.EXTRA_MOVIE_POSTER, joined.poster)
                                                putExtra(PlayerActivity.EXTRA_MOVIE_ID, joined.movieId)
                                                putExtra(PlayerActivity.EXTRA_ROOM_ID, joined.roomId)
                                                // Marks this device as not the room's host.
                                                putExtra(PlayerActivity.EXTRA_ROOM_HOST, false)
                                            })
                                        } else {
                                            error = "Не удалось открыть видео"
                                        }
                                    },
                                    onFailure = { e -> error = e.message ?: "Не удалось присоединиться"; busy = false },
                                )
                            }
                        },
                    )
                    // Behaves exactly like dismissing the dialog.
                    DialogButton(
                        text = "Отказаться",
                        primary = false,
                        onClick = {
                            scope.launch { repo.respond(current.id, false) }
                            invite = null; error = null
                        },
                    )
                }
            }
        }
    }
}
