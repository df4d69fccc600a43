package com.dalvatec.app.ui.feedback

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.MarkChatRead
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
import com.dalvatec.app.data.feedback.FeedbackRepository
import com.dalvatec.app.data.model.FeedbackItem
import com.dalvatec.app.data.update.UpdateManager
import com.dalvatec.app.data.update.UpdateState
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.theme.ink
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun FeedbackReplyHost() {
    val context = LocalContext.current
    val repo = remember { FeedbackRepository(context) }
    val scope = rememberCoroutineScope()
    var queue by remember { mutableStateOf<List<FeedbackItem>>(emptyList()) }
    val update by UpdateManager.state.collectAsState()

    LaunchedEffect(Unit) {
        // Fetches once, 3 s after first composition; on failure the queue stays empty and nothing
        // is shown.
        delay(3000)
        repo.list().onSuccess { items ->
            queue = items.filter { !it.reply.isNullOrBlank() && !it.replyRead }
        }
    }

    // marks the shown reply as read and moves on to the next one
    fun next(current: FeedbackItem) {
        // Fire-and-forget: the queue advances at once, without waiting for markRead or checking
        // its result.
        scope.launch { repo.markRead(listOf(current.id)) }
        queue = queue.drop(1)
    }

    val item = queue.firstOrNull() ?: return
    // не лезем поверх обновления
    if (update !is UpdateState.Idle && update !is UpdateState.UpToDate) return

    // Dismissing by back or outside tap also marks the reply read and advances.
    Dialog(onDismissRequest = { next(item) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val okFocus = remember { FocusRequester() }
        // Keyed on the item id so focus is requested again for each next reply in the queue.
        LaunchedEffect(item.id) {
            // Waits one frame so the button's focusRequester is attached before requesting focus;
            // runCatching absorbs the exception requestFocus throws if it still is not attached.
            withFrameNanos { }
            runCatching { okFocus.requestFocus() }
        }
        Column(
            Modifier
                .width(600.dp)
                .background(ink.surface, RoundedCornerShape(16.dp))
                .padding(28.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.MarkChatRead, contentDescription = null,
                    modifier = Modifier.size(28.dp), tint = Color(0xFF2E9E5B)
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    "Ответ на ваше обращение",
                    color = ink.content, fontSize = 22.sp, fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(6.dp))
            // Skips null parts; with both null the line is empty.
            Text(
                listOfNotNull(item.category, item.movieTitle).joinToString(" · "),
                color = ink.content.copy(alpha = 0.6f), fontSize = 15.sp
            )
            if (!item.message.isNullOrBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    "Вы писали: ${item.message}",
                    color = ink.content.copy(alpha = 0.7f), fontSize = 15.sp, lineHeight = 20.sp
                )
            }
            Spacer(Modifier.height(14.dp))
            // Long replies scroll inside a box capped at 220 dp.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .background(ink.card, RoundedCornerShape(10.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp)
            ) {
                Text(item.reply.orEmpty(), color = ink.content, fontSize = 17.sp, lineHeight = 24.sp)
            }
            Spacer(Modifier.height(20.dp))
            // Counts replies after this one, e.g. a queue of 3 shows "ещё 2".
            val label =
                if (queue.size > 1) "Понятно · ещё ${queue.size - 1}" else "Понятно"
            DialogButton(label, primary = true, modifier = Modifier.focusRequester(okFocus)) { next(item) }
        }
    }
}
