/*
 * Shows replies to the signed-in user's comments one at a time in a modal dialog. Replies are
 * loaded 4 seconds after sign-in. The dialog only appears while the update flow is idle or up to
 * date. `replies` acts as a local queue whose head is the reply on screen. Each close sends a
 * "seen" mark for that reply in the background and advances the queue. "Open movie" empties the
 * queue and hands the movie id to the caller.
 */
package com.dalvatec.app.ui.comments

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
import androidx.compose.material.icons.filled.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.dalvatec.app.data.comments.CommentsRepository
import com.dalvatec.app.data.model.CommentReply
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.update.UpdateManager
import com.dalvatec.app.data.update.UpdateState
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.theme.ink
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Показывает модалку с ответом на комментарий автора после входа.
 * Закрыть ответ = отметить просмотренным на сервере (больше не вернётся).
 */
@Composable
fun CommentRepliesHost(onOpenMovie: (Int) -> Unit) {
    val context = LocalContext.current
    // Both repositories are remembered, so recomposition reuses the same instances. `user` and
    // `update` recompose the host whenever their flows emit.
    val auth = remember { AuthRepository(context) }
    val user by auth.userFlow.collectAsState()
    val repo = remember { CommentsRepository() }
    val scope = rememberCoroutineScope()
    var replies by remember { mutableStateOf<List<CommentReply>>(emptyList()) }
    val update by UpdateManager.state.collectAsState()

    // Загрузка ответов: через 4 с после входа (или смены пользователя)
    LaunchedEffect(user?.id) {
        // The effect is keyed on the user id. Signing out clears the queue and cancels any pending
        // delay or load. Switching user restarts the 4-second wait.
        if (user == null) { replies = emptyList(); return@LaunchedEffect }
        delay(4000)
        // A failed request leaves the current list as it was.
        repo.replies().onSuccess { replies = it }
    }

    // An empty queue returns before the Dialog, so nothing is drawn.
    val current = replies.firstOrNull() ?: return
    // Показываем только когда нет активного обновления (состояние Idle или UpToDate)
    if (update !is UpdateState.Idle && update !is UpdateState.UpToDate) return

    // `next` always acts on the `current` captured in this composition. Example: with [A, B, C],
    // `next(false)` leaves [B, C], and the dialog recomposes showing B.
    fun next(openMovie: Boolean) {
        // The result of `repliesSeen` is ignored. The launch uses the host's composition scope, so
        // it is cancelled if the host leaves composition.
        scope.launch { repo.repliesSeen(current.id) }
        replies = replies.drop(1)
        // A `movieId` of 0 or less only advances the queue. When navigating, the remaining replies
        // are dropped without being marked seen here.
        if (openMovie && current.movieId > 0) {
            replies = emptyList()
            onOpenMovie(current.movieId)
        }
    }

    // Диалог без стандартной ширины платформы; фокус на «Открыть фильм».
    // Постер берём из самого ответа.
    Dialog(onDismissRequest = { next(false) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val focus = remember { FocusRequester() }
        // Keyed on `current.id`, so every new reply pulls focus back to "Open movie". Waiting one
        // frame lets the button attach its FocusRequester first. `runCatching` absorbs the
        // exception `requestFocus` throws when no node is attached.
        LaunchedEffect(current.id) {
            withFrameNanos {}
            runCatching { focus.requestFocus() }
        }
        // Постер слева, информация и текст ответа справа
        Row(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .background(ink.surface, RoundedCornerShape(16.dp))
                .padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A blank poster omits the image, and the column takes the full row. The URL is
            // upgraded from http to https before loading.
            if (current.poster.isNotBlank()) {
                AsyncImage(
                    model = current.poster.replace("http://", "https://"),
                    contentDescription = null,
                    modifier = Modifier
                        .width(100.dp).height(150.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Forum, null, tint = ink.content, modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "Ответ на ваш комментарий · ${current.author}",
                        color = ink.content, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                    )
                }
                // The title line is shown only when it is non-blank and is cut to one line.
                if (current.title.isNotBlank()) {
                    Text(current.title, color = ink.content.copy(alpha = 0.6f), fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }

                // The user's own comment is quoted in guillemets and limited to two lines.
                Text("Вы: «${current.parentText}»", color = ink.content.copy(alpha = 0.55f),
                    fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)

                // Long reply text is capped at five lines with an ellipsis.
                Text(
                    current.text,
                    color = ink.content, fontSize = 16.sp, lineHeight = 22.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ink.card, RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    maxLines = 5, overflow = TextOverflow.Ellipsis,
                )

                Spacer(Modifier.height(4.dp))

                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // This button carries the FocusRequester used by the effect above.
                    DialogButton("Открыть фильм", primary = true, modifier = Modifier.focusRequester(focus)) { next(true) }
                    // The counter excludes the reply on screen. With [A, B, C] showing A, it reads
                    // "ещё 2"; a single reply shows just "Понятно".
                    DialogButton(
                        if (replies.size > 1) "Понятно · ещё ${replies.size - 1}" else "Понятно",
                        primary = false,
                    ) { next(false) }
                }
            }
        }
    }
}
