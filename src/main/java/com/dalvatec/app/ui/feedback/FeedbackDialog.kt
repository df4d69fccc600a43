/*
 * Shows a TV "report a problem" dialog for the current title: the user picks a category, can add a
 * comment on an on-screen keyboard, and the report is sent through FeedbackRepository, with
 * sending, success and failure screens. FeedbackDialog owns the current step and the comment text
 * and passes them, with setters, to FeedbackContent, which draws whichever step is active. Back
 * presses and dismiss requests both go through dialogBack, which maps the current step to its
 * previous step or to closing. The send function switches to Sending first and then launches the
 * request, whose result moves the dialog to Done or Failed. Done closes itself after a short
 * delay.
 */
package com.dalvatec.app.ui.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Flag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.feedback.FeedbackCategory
import com.dalvatec.app.data.feedback.FeedbackContext
import com.dalvatec.app.data.feedback.FeedbackRepository
import com.dalvatec.app.ui.auth.TvKeyboard
import com.dalvatec.app.ui.common.BackGuard
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.common.onBackRelease
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.DalvaTecRedPressed
import com.dalvatec.app.util.AppError
import com.dalvatec.app.util.isNetworkError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Cap on comment length, applied in onText with take(). At 500 characters, appending one more
 * gives 501, which take(500) cuts back, so typing stops having any effect. The counter shows "500
 * / 500".
 */
private const val MAX_MESSAGE = 500

/**
 * "Report a problem" dialog. A two-step TV flow plus terminal states:
 *
 *  1. [Step.Choose] — pick a reason.
 *  2. [Step.Comment] — optional comment typed on the app's own on-screen
 *     keyboard, then "Отправить".
 *  3. [Step.Sending] → [Step.Done] (terminal) or [Step.Failed] with a
 *     Retry / Close.
 *
 * Back: Comment → Choose; Sending → ignored; any other step → close.
 */
@Composable
fun FeedbackDialog(
    ctx: FeedbackContext,
    categories: List<FeedbackCategory>,
    onDismiss: () -> Unit,
) {
    // Held with remember, not rememberSaveable, so the step and the text last only while the
    // dialog stays in composition.
    var step by remember { mutableStateOf<Step>(Step.Choose) }
    // Lives outside the steps, so the typed comment is kept when the user goes from Comment back
    // to Choose and then picks a category again.
    var text by remember { mutableStateOf("") }

    // Dialog back press passes through BackGuard before the step logic.
    val onDismissRequested = remember(onDismiss) {
        { if (BackGuard.allow()) dialogBack(step = step, onSetStep = { step = it }, onDismiss = onDismiss) }
    }
    // usePlatformDefaultWidth = false lets the 640dp width set in FeedbackContent take effect.
    // Dismiss requests reach dialogBack only when BackGuard.allow() returns true. The lambda reads
    // step through its state delegate, so it sees the current step even though it is remembered
    // only by onDismiss.
    Dialog(onDismissRequest = onDismissRequested, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Back release inside the dialog goes straight to dialogBack, without consulting
        // BackGuard.
        val back = remember(onDismiss) {
            { dialogBack(step, { step = it }, onDismiss) }
        }
        Box(Modifier.onBackRelease(back)) {
            FeedbackContent(
                ctx = ctx,
                categories = categories,
                step = step,
                text = text,
                onText = remember { { t: String -> text = t.take(MAX_MESSAGE) } },
                onStep = remember { { s: Step -> step = s } },
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * Comment goes back to Choose. Sending ignores back, so a request in flight cannot be left by
 * pressing back. Choose, Done and Failed close the dialog.
 */
private fun dialogBack(step: Step, onSetStep: (Step) -> Unit, onDismiss: () -> Unit) {
    when (step) {
        is Step.Comment -> onSetStep(Step.Choose)
        Step.Sending -> Unit
        else -> onDismiss()
    }
}

@Composable
private fun FeedbackContent(
    ctx: FeedbackContext,
    categories: List<FeedbackCategory>,
    step: Step,
    text: String,
    onText: (String) -> Unit,
    onStep: (Step) -> Unit,
    onDismiss: () -> Unit,
) {
    // Repository and scope are shared by all steps.
    val context = LocalContext.current
    // Created once per composition of FeedbackContent and shared by the Send and Retry actions.
    val repository = remember { FeedbackRepository(context) }
    // This scope is cancelled when FeedbackContent leaves composition, and that also cancels a
    // pending send, so its result never reaches onStep.
    val scope = rememberCoroutineScope()

    // Focus target of each step's first control (first category, keyboard,
    // Закрыть or Повторить), requested whenever the step kind changes.
    val primaryFocus = remember { FocusRequester() }
    // Kept here rather than per step, so shift and the layout survive a return from Choose to
    // Comment.
    var shift by remember { mutableStateOf(false) }
    // The keyboard opens in the Russian layout.
    var russian by remember { mutableStateOf(true) }

    // Keyed on the step's class, so going from one Failed to another Failed with a different
    // message does not rerun it. Waiting one frame lets the new step's focus target attach first.
    // runCatching absorbs the failure when there is no target, as in Sending or with an empty
    // categories list. On Done, the dialog closes after 2.5 s unless it was closed first.
    LaunchedEffect(step::class) {
        withFrameNanos { }
        runCatching { primaryFocus.requestFocus() }
        if (step == Step.Done) {
            delay(2500)
            onDismiss()
        }
    }

    // Content is capped at 520dp high and scrolls beyond that, for example when a long comment
    // wraps.
    Column(
        modifier = Modifier
            .width(640.dp)
            .heightIn(max = 520.dp)
            .background(ink.surface, RoundedCornerShape(16.dp))
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Flag,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = DalvaTecRed,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = "Сообщить о проблеме",
                color = ink.content,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Context summary (title, season and episode), read-only.
        val summary = buildList {
            ctx.movieTitle?.let { add(it) }
            // Season and episode appear only when both are present. A title with season 2 and
            // episode 5 gives "Title · сезон 2, серия 5".
            if (ctx.season != null && ctx.episode != null) add("сезон ${ctx.season}, серия ${ctx.episode}")
        }.joinToString(" · ")
        // When there is neither a title nor a season and episode pair, the line and its spacer are
        // both skipped.
        if (summary.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = summary,
                color = ink.content.copy(alpha = 0.6f),
                fontSize = 15.sp,
            )
        }

        Spacer(Modifier.height(20.dp))

        when (step) {
            Step.Choose -> {
                Text(
                    text = "Что случилось?",
                    color = ink.content.copy(alpha = 0.8f),
                    fontSize = 16.sp,
                )
                Spacer(Modifier.height(10.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the first category carries primaryFocus, so focus lands at the top of
                    // the list.
                    categories.forEachIndexed { i, category ->
                        val choose = remember(onStep, category) {
                            { onStep(Step.Comment(category)) }
                        }
                        OptionRow(
                            label = category.label,
                            modifier = if (i == 0) Modifier.focusRequester(primaryFocus) else Modifier,
                            onClick = choose,
                        )
                    }
                }
            }
            is Step.Comment -> {
                Text(
                    text = "Причина: ${step.category.label}",
                    color = ink.content,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .background(ink.card, RoundedCornerShape(8.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                ) {
                    // Shows a dimmed placeholder while the comment is empty.
                    Text(
                        text = if (text.isEmpty()) "Опишите подробнее (необязательно)…" else text,
                        color = if (text.isEmpty()) ink.content.copy(alpha = 0.4f) else ink.content,
                        fontSize = 16.sp,
                        lineHeight = 22.sp,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "${text.length} / $MAX_MESSAGE",
                    color = ink.content.copy(alpha = 0.4f),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(10.dp))
                // text is a plain parameter captured by value, so the key on text rebuilds the
                // lambda for each change. Without it, every key press would append to stale text.
                // Shift is read from state and cleared after one character.
                val appendChar = remember(onText, text) {
                    { ch: String -> onText(text + ch); if (shift) shift = false } // one-shot shift
                }
                // dropLast on an empty string returns an empty string, so backspace at zero length
                // does nothing.
                val backspace = remember(onText, text) { { onText(text.dropLast(1)) } }
                val space = remember(onText, text) { { onText("$text ") } }
                // Here step is smart-cast to Step.Comment, which supplies the category. The
                // keyboard's submit key and the Отправить button share this action, and both send
                // the current text.
                val apply =
                    remember(step, onStep, scope, repository, text, ctx) {
                        { send(onStep, scope, repository, text, ctx, step.category) }
                    }
                // Stable: these are handed to keyboard keys.
                val toggleShift = remember { { shift = !shift } }
                // Switching between the Russian and Latin layouts also clears a pending shift.
                val toggleLayout = remember { { russian = !russian; shift = false } }
                // primaryFocus is attached to the first keyboard key, so on entering Comment,
                // focus lands on the keyboard.
                TvKeyboard(
                    shift = shift,
                    isRussian = russian,
                    onChar = appendChar,
                    onBackspace = backspace,
                    onSpace = space,
                    onSubmit = apply,
                    onShiftToggle = toggleShift,
                    onLayoutToggle = toggleLayout,
                    firstKeyFocus = primaryFocus,
                )
                Spacer(Modifier.height(14.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Send first, then back to the category choice.
                    DialogButton("Отправить", primary = true, onClick = apply)
                    // Returns to the category list without clearing the text.
                    val goChoose = remember(onStep) { { onStep(Step.Choose) } }
                    DialogButton("Назад", primary = false, onClick = goChoose)
                }
            }
            Step.Sending -> {
                Text(text = "Отправляем…", color = ink.content, fontSize = 16.sp)
            }
            Step.Done -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        tint = Color(0xFF4CAF50),
                        modifier = Modifier.size(28.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "Спасибо! Сообщение отправлено",
                        color = ink.content,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Ответ появится в «Настройки → Мои обращения», а при следующем запуске мы покажем его сами.",
                    color = ink.content.copy(alpha = 0.7f),
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(16.dp))
                val close = remember(onDismiss) { { onDismiss() } }
                // Gets primaryFocus so the user can close at once instead of waiting for the
                // automatic close.
                DialogButton("Закрыть", primary = true, onClick = close, modifier = Modifier.focusRequester(primaryFocus))
            }
            is Step.Failed -> {
                // Shows the message chosen in send's failure branch.
                Text(text = step.message, color = DalvaTecRed, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(16.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Resends with the category stored in Failed and the text still held by
                    // FeedbackDialog, so the user does not have to re-enter anything.
                    val retry =
                        remember(step, onStep, scope, repository, text, ctx) {
                            { send(onStep, scope, repository, text, ctx, step.category) }
                        }
                    DialogButton("Повторить", primary = true, onClick = retry, modifier = Modifier.focusRequester(primaryFocus))
                    val close = remember(onDismiss) { { onDismiss() } }
                    DialogButton("Закрыть", primary = false, onClick = close)
                }
            }
        }
    }
}

/**
 * Sending is set synchronously before the coroutine starts. That removes the Отправить and
 * Повторить buttons and makes dialogBack ignore back for as long as the request runs.
 * repository.send returns a Kotlin Result.
 */
private fun send(
    onStep: (Step) -> Unit,
    scope: CoroutineScope,
    repository: FeedbackRepository,
    text: String,
    ctx: FeedbackContext,
    category: FeedbackCategory,
) {
    onStep(Step.Sending)
    scope.launch {
        repository.send(category, text, ctx)
            .onSuccess { onStep(Step.Done) }
            .onFailure {
                // Network errors show AppError's title. Other errors show the exception message,
                // or a fixed fallback when the message is null. The category is kept so Retry can
                // resend.
                onStep(
                    Step.Failed(
                        category,
                        if (it.isNetworkError()) AppError.from(it).title
                        else it.message ?: "Не удалось отправить",
                    ),
                )
            }
    }
}

/**
 * Full-width 48dp category button that turns red when focused. focusedScale 1.0 keeps focused rows
 * from growing into their neighbours, and a press shrinks the button slightly.
 */
@Composable
private fun OptionRow(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(48.dp),
        shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = ink.card,
            contentColor = ink.content,
            focusedContainerColor = DalvaTecRed,
            focusedContentColor = Color.White,
            pressedContainerColor = DalvaTecRedPressed,
            pressedContentColor = Color.White,
        ),
        scale = ButtonDefaults.scale(focusedScale = 1.0f, pressedScale = 0.97f),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 0.dp),
    ) {
        // fillMaxHeight, together with a line height equal to the font size, keeps the label
        // vertically centred in the 48dp button.
        Row(Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = label, fontSize = 16.sp, lineHeight = 16.sp)
        }
    }
}
