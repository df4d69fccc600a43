/*
 * Renders a movie's comment thread and owns its state. The first page comes from
 * CommentsRepository whenever the movie or the sign-in state changes, and loadMoreComments appends
 * later pages. deleteComment and reportComment work on the same state holders. A new comment or
 * reply returned by CommentDialog is merged into the list locally instead of being refetched.
 * Three overlays hang off state here: the comment dialog while writing or replyTo is set, the
 * delete confirmation for toDelete, and the reason picker for toReport.
 */
package com.dalvatec.app.ui.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import com.dalvatec.app.data.comments.CommentsRepository
import com.dalvatec.app.data.model.Comment
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.common.HoldSafeConfirmDialog
import com.dalvatec.app.ui.theme.ink
import kotlinx.coroutines.launch

/**
 * Each label is both the button text and the reason string passed to reportComment.
 */
private val REPORT_REASONS = listOf("Спам", "Оскорбления", "Спойлер", "Другое")

/**
 * The movie's comments: the count, the list with replies and «Показать ещё», writing and replying
 * (signed-out users are sent to log in), deleting one's own after a confirmation, and reporting
 * with a reason. [initialFocus] is the section's first control; up from it goes to [upFocus].
 */
@Composable
fun CommentsSection(
    movieId: Int,
    signedIn: Boolean,
    onSignIn: () -> Unit,
    initialFocus: FocusRequester,
    upFocus: FocusRequester,
    onScrollTop: () -> Unit,
) {
    // One repository per composition; it is not keyed on movieId, only the state below is.
    val repo = remember { CommentsRepository() }
    val scope = rememberCoroutineScope()
    // Keyed on movieId, so switching movies starts from an empty list, page 1 and zero counts.
    val items = remember(movieId) { mutableStateOf<List<Comment>>(emptyList()) }
    val page = remember(movieId) { mutableIntStateOf(1) }
    val total = remember(movieId) { mutableIntStateOf(0) }
    // total is compared with the loaded top-level comments to decide on «Показать ещё»; totalAll
    // is the number in the header and also grows with replies.
    val totalAll = remember(movieId) { mutableIntStateOf(0) }
    // Not keyed on movieId; it is set before a load starts, so extra clicks are ignored.
    val loadingMore = remember { mutableStateOf(false) }
    // The dialog is open for a new comment (writing) or for a reply to replyTo.
    var writing by remember { mutableStateOf(false) }
    var replyTo by remember { mutableStateOf<Comment?>(null) }
    // Kept as MutableState, unlike the delegated vars, because deleteComment receives the holder
    // itself; notice is passed to reportComment the same way.
    val toDelete = remember { mutableStateOf<Comment?>(null) }
    var toReport by remember { mutableStateOf<Comment?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }

    // The first page; reloaded when the user signs in or out, since is_mine depends on the user.
    LaunchedEffect(movieId, signedIn) {
        // Only a success replaces state, so a failed load keeps the current list; a successful
        // reload also drops any pages beyond the first.
        repo.list(movieId, 1).onSuccess { p ->
            items.value = p.items
            total.intValue = p.total
            totalAll.intValue = p.totalAll
            page.intValue = 1
        }
    }

    // Writing, replying and reporting need an account.
    val signedInOnly: (() -> Unit) -> Unit = { action -> if (signedIn) action() else onSignIn() }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Комментарии", color = ink.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(totalAll.intValue.toString(), color = ink.muted, fontSize = 18.sp)
            // This button is the target of initialFocus; when it gains focus, the parent is asked
            // to scroll to the top.
            DialogButton(
                text = "Написать",
                primary = true,
                modifier = Modifier
                    .focusRequester(initialFocus)
                    .focusProperties { up = upFocus }
                    .onFocusChanged { if (it.isFocused) onScrollTop() },
                onClick = { signedInOnly { writing = true } }
            )
        }
        notice.value?.let { Text(it, color = ink.content.copy(alpha = 0.8f), fontSize = 15.sp) }
        // Also shown while the first page is still loading, because the list starts empty.
        if (items.value.isEmpty()) {
            Text("Комментариев пока нет", color = ink.muted, fontSize = 15.sp)
        }
        // Each top-level comment is followed by its replies; a card is indented when it has a
        // parentId.
        items.value.forEach { comment ->
            // Replies sit under their comment, indented; they are one level deep.
            (listOf(comment) + comment.replies.orEmpty()).forEach { c ->
                CommentCard(
                    comment = c,
                    modifier = if (c.parentId == null) Modifier else Modifier.padding(start = 32.dp),
                    onReply = { signedInOnly { replyTo = c } },
                    onDelete = { toDelete.value = c },
                    onReport = { signedInOnly { toReport = c } },
                )
            }
        }
        // For example, 20 loaded of a total of 35 shows the button; after a local new comment,
        // both sides grow by one.
        if (items.value.size < total.intValue) {
            DialogButton(
                text = if (loadingMore.value) "Загрузка…" else "Показать ещё",
                primary = false,
                onClick = {
                    if (!loadingMore.value) {
                        // Set before launching, so a second click in the same frame finds it
                        // already true.
                        loadingMore.value = true
                        scope.launch { loadMoreComments(repo, movieId, page, items, total, totalAll, loadingMore) }
                    }
                }
            )
        }
    }

    if (writing || replyTo != null) {
        // parent is read once per composition, so the title and onSend use the same target; its id
        // is null for a top-level comment.
        val parent = replyTo
        // Clearing both flags is what removes the dialog.
        val close = { writing = false; replyTo = null }
        CommentDialog(
            title = if (parent == null) "Новый комментарий" else "Ответ для ${parent.author}",
            onSend = { text -> repo.add(movieId, text, parent?.id) },
            onSent = { c ->
                // A reply goes under its top-level comment; a new comment goes first, as the
                // server lists the newest first.
                if (c.parentId == null) {
                    // total grows along with the list, so the «Показать ещё» comparison stays
                    // even.
                    items.value = listOf(c) + items.value
                    total.intValue += 1
                } else {
                    // A reply whose parent is not among the loaded comments is not shown, but
                    // totalAll still grows.
                    items.value = items.value.map {
                        if (it.id == c.parentId) it.copy(replies = it.replies.orEmpty() + c) else it
                    }
                }
                totalAll.intValue += 1
                close()
            },
            onDismiss = close,
        )
    }

    // The confirmation shows the comment's text; confirming launches deleteComment on this scope
    // together with initialFocus.
    toDelete.value?.let { c ->
        HoldSafeConfirmDialog(
            title = "Удалить комментарий?",
            text = c.text,
            confirmText = "Удалить",
            onConfirm = { scope.launch { deleteComment(repo, c, items, total, totalAll, toDelete, initialFocus) } },
            onDismiss = { toDelete.value = null },
        )
    }

    toReport?.let { c ->
        val reasonFocus = remember { FocusRequester() }
        // One frame later, focus moves to the first reason; runCatching covers a requester that is
        // not yet attached.
        LaunchedEffect(Unit) {
            withFrameNanos { }
            runCatching { reasonFocus.requestFocus() }
        }
        // Dismissing clears toReport; choosing a reason clears it before the report is sent, so
        // the dialog closes at once.
        Dialog(onDismissRequest = { toReport = null }) {
            Column(
                modifier = Modifier.background(ink.surface, RoundedCornerShape(16.dp)).padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Пожаловаться на комментарий", color = ink.content, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                REPORT_REASONS.forEachIndexed { i, reason ->
                    DialogButton(
                        text = reason,
                        primary = false,
                        modifier = Modifier.fillMaxWidth().then(if (i == 0) Modifier.focusRequester(reasonFocus) else Modifier),
                        onClick = {
                            toReport = null
                            scope.launch { reportComment(repo, c, reason, notice) }
                        }
                    )
                }
            }
        }
    }
}

/** One comment: author, text, and Ответить plus Удалить for one's own or Пожаловаться otherwise. */
@Composable
private fun CommentCard(
    comment: Comment,
    modifier: Modifier,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
) {
    // Replies get their start padding from the caller's modifier, which is applied before the fill
    // and the background.
    Column(
        modifier = modifier.fillMaxWidth().background(ink.card, RoundedCornerShape(10.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(comment.author, color = ink.content, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(comment.text, color = ink.content.copy(alpha = 0.85f), fontSize = 15.sp, lineHeight = 21.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            DialogButton(text = "Ответить", primary = false, onClick = onReply)
            // Own comments offer Удалить and others offer Пожаловаться, never both; Ответить is
            // always shown.
            if (comment.isMine) {
                DialogButton(text = "Удалить", primary = false, onClick = onDelete)
            } else {
                DialogButton(text = "Пожаловаться", primary = false, onClick = onReport)
            }
        }
    }
}
