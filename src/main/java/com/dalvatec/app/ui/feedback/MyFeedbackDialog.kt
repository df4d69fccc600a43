/*
 * Shows a dialog that loads the user's feedback items once, lists them, and marks their unread
 * replies as read. A LaunchedEffect fetches the items through FeedbackRepository and writes either
 * items or error. The body reads those two states to pick one of four views: error text, loading
 * text, empty text, or one FeedbackEntry per item. A second effect inside the Dialog waits one
 * frame and then moves focus to the Close button. That button calls onDismiss, and so does a
 * dismiss request on the Dialog.
 */
package com.dalvatec.app.ui.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Forum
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.feedback.FeedbackCategory
import com.dalvatec.app.data.feedback.FeedbackRepository
import com.dalvatec.app.data.model.FeedbackItem
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.AppError
import com.dalvatec.app.util.isNetworkError

/**
 * «Мои обращения»: the user's feedback items with their status and replies, newest first as the
 * server sends them. Replies shown here are marked read, so FeedbackReplyHost does not show them
 * again.
 */
@Composable
fun MyFeedbackDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The repository is remembered, so recompositions reuse one instance rather than building a
    // new one each time.
    val repo = remember { FeedbackRepository(context) }
    // A null value means the list has not arrived yet, while an empty list means the server
    // returned no items; the body tells these two cases apart.
    var items by remember { mutableStateOf<List<FeedbackItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // The Unit key runs this fetch once each time the dialog enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        repo.list()
            .onSuccess { list ->
                items = list
                // Only items that have a non-blank reply and are not yet marked read are passed
                // on. For example, ids 5 (reply, unread), 6 (reply, read) and 7 (no reply) yield
                // [5].
                repo.markRead(list.filter { !it.reply.isNullOrBlank() && !it.replyRead }.map { it.id })
            }
            .onFailure { error = if (it.isNetworkError()) AppError.from(it).title else it.message ?: "Не удалось загрузить" }
    }

    // With the platform default width turned off, the dialog takes the 600dp width set on the
    // Column below.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val closeFocus = remember { FocusRequester() }
        LaunchedEffect(Unit) {
            // Waiting one frame lets the Close button attach closeFocus before focus is requested.
            withFrameNanos { }
            // requestFocus throws if the requester is not attached to a node yet, so runCatching
            // keeps a failed request from crashing the dialog.
            runCatching { closeFocus.requestFocus() }
        }
        Column(
            Modifier
                .width(600.dp)
                .background(ink.surface, RoundedCornerShape(16.dp))
                .padding(28.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Forum, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color(0xFF2E9E5B))
                Spacer(Modifier.width(12.dp))
                Text("Мои обращения", color = ink.content, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(14.dp))
            // The list is capped at 360dp and scrolls inside the dialog, so a long history does
            // not push the Close button off screen.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The delegated items property cannot be smart-cast, so it is copied to a local
                // val for the null and empty checks.
                val list = items
                // The error branch comes first. Only one of error and items is ever set by the
                // fetch, so error wins only after a failed load.
                when {
                    // orEmpty is needed because the delegated error property is not smart-cast by
                    // the null check above.
                    error != null -> Text(error.orEmpty(), color = DalvaTecRed, fontSize = 16.sp)
                    list == null -> Text("Загрузка…", color = ink.content.copy(alpha = 0.7f), fontSize = 16.sp)
                    list.isEmpty() -> Text("Обращений пока нет", color = ink.content.copy(alpha = 0.7f), fontSize = 16.sp)
                    else -> list.forEach { FeedbackEntry(it) }
                }
            }
            Spacer(Modifier.height(20.dp))
            DialogButton("Закрыть", primary = true, modifier = Modifier.focusRequester(closeFocus), onClick = onDismiss)
        }
    }
}

@Composable
private fun FeedbackEntry(item: FeedbackItem) {
    // The stored category key is looked up among the FeedbackCategory entries to get its label. An
    // unknown key is shown as the raw key itself.
    val category = FeedbackCategory.entries.firstOrNull { it.key == item.category }?.label ?: item.category
    Column(
        Modifier
            .fillMaxWidth()
            .background(ink.card, RoundedCornerShape(10.dp))
            .padding(14.dp)
    ) {
        // listOfNotNull drops missing parts before joining. For example, a label "Ошибка", a null
        // movieTitle and a status "Отвечено" give "Ошибка · Отвечено".
        Text(
            listOfNotNull(category, item.movieTitle, item.statusLabel).joinToString(" · "),
            color = ink.content.copy(alpha = 0.6f), fontSize = 15.sp
        )
        if (!item.message.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text("Вы писали: ${item.message}", color = ink.content.copy(alpha = 0.7f), fontSize = 15.sp, lineHeight = 20.sp)
        }
        // The reply is drawn larger and at full contrast, unlike the user's own muted message
        // above it.
        if (!item.reply.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(item.reply, color = ink.content, fontSize = 17.sp, lineHeight = 24.sp)
        }
    }
}
