package com.dalvatec.app.ui.comments

import androidx.compose.runtime.MutableState

import com.dalvatec.app.data.model.Comment

import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for the send button inside [CommentDialog]; forwards
 * the dialog state to [commentDialogSend].
 */
internal class CommentDialogSendAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val error: MutableState<String?>,
    private val onSend: suspend (String) -> Result<Comment>,
    private val onSent: (Comment) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Passes the state holders themselves, not their values, so each click works on the
        // current text and busy flag.
        commentDialogSend(scope, busy, text, error, onSend, onSent)
    }
}
