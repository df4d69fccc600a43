/*
 * Renders a movie's action row (watch, watch-later toggle, like, dislike, report) and the report
 * dialog, for both D-pad and touch use. All state is hoisted: the caller owns the MutableState
 * flags, the focus requesters, the list state and the coroutine scope, and this composable only
 * reads and writes them. Focus moves through five requesters in a fixed chain, every button sends
 * down to belowRequester, and focusing any button scrolls the list back to its first item. Network
 * work goes through AuthRepository inside scope.launch; when hasApiClient() is false the sign-in
 * callback runs instead, and any exception the repository throws is caught, so the visible state
 * stays as it was. The report button only raises isLastSelected, which keeps FeedbackDialog on
 * screen until it is dismissed.
 */
package com.dalvatec.app.ui.movie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Report
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.feedback.FeedbackCategory
import com.dalvatec.app.data.feedback.FeedbackContext
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.model.VoteState
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.feedback.FeedbackDialog
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.dalvaTecRed
import com.dalvatec.app.ui.theme.dalvaTecRedPressed
import com.dalvatec.app.util.isPhone
import com.dalvatec.app.util.screenWidthDp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Another version's action row of the info column (watch, watch later, like, dislike, report) with
// its focus wiring and feedback dialog; the rest of the column stands in MovieDetailsScreen.kt.
@Composable
private fun MovieInfoColumn(
    details: MovieDetails,
    headerRequester: FocusRequester,
    bottomRequester: FocusRequester,
    voteTrueRequester: FocusRequester,
    voteFalseRequester: FocusRequester,
    lastRequester: FocusRequester,
    topRequester: FocusRequester,
    belowRequester: FocusRequester,
    listState: LazyListState,
    scope: CoroutineScope,
    isHeaderSelected: Boolean,
    isHeaderPending: MutableState<Boolean>,
    isBottomSelected: MutableState<Boolean>,
    isBottomPending: MutableState<Boolean>,
    voteState: MutableState<VoteState>,
    isLastSelected: MutableState<Boolean>,
    authRepository: AuthRepository,
    onSignInClick: () -> Unit,
    onHeaderAction: (MovieDetails, MutableState<Boolean>, Boolean) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The compact layout is used only on a phone narrower than 700 dp. A 411 dp phone gets
        // taller, mostly icon-only buttons with 8 dp gaps. A 960 dp screen, or any device that
        // isPhone() rejects, keeps the text labels, 48 dp heights and 12 dp gaps.
        val adaptiveActionButtons = isPhone() && screenWidthDp() < 700.dp
        val actionButtonHeight = if (adaptiveActionButtons) 60.dp else 48.dp
        // The minimum width works out to 48 dp in both branches: it is set to 48 dp directly when
        // compact, and it equals the 48 dp height otherwise, so no button is narrower than it is
        // tall on large screens.
        val minActionButtonWidth = if (adaptiveActionButtons) 48.dp else actionButtonHeight

        // Действия
        Row(
            horizontalArrangement = Arrangement.spacedBy(if (adaptiveActionButtons) 8.dp else 12.dp),
            verticalAlignment = Alignment.Top,
            modifier = if (adaptiveActionButtons) Modifier.fillMaxWidth() else Modifier
        ) {
            // The watch click is handed to onHeaderAction together with isHeaderPending, so the
            // caller sets and clears the pending flag that swaps the label below; the false
            // argument is passed through unchanged. In compact mode weight(1f) makes this button
            // take all the width the fixed-minimum buttons leave over. Its container stays red
            // while isHeaderSelected, even without focus.
            Button(
                onClick = { onHeaderAction(details, isHeaderPending, false) },
                modifier = Modifier
                    .then(if (adaptiveActionButtons) Modifier.weight(1f) else Modifier)
                    .height(actionButtonHeight)
                    .focusRequester(headerRequester)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) scope.launch { listState.animateScrollToItem(0) }
                    }
                    .focusProperties {
                        // Only this button sets up, so leaving the row upward goes to
                        // topRequester; it sets no left, so a left press from here is resolved by
                        // the default focus search.
                        up = topRequester
                        right = bottomRequester
                        down = belowRequester
                    },
                colors = ButtonDefaults.colors(
                    containerColor = if (isHeaderSelected) dalvaTecRed else ink.card,
                    contentColor = if (isHeaderSelected) Color.White else ink.content,
                    focusedContainerColor = dalvaTecRed,
                    focusedContentColor = Color.White,
                    pressedContainerColor = dalvaTecRedPressed,
                    pressedContentColor = Color.White
                ),
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
                contentPadding = if (adaptiveActionButtons) PaddingValues(horizontal = 10.dp) else PaddingValues(start = 16.dp, end = 20.dp)
            ) {
            // Название кнопки
            val buttonText = if (isHeaderPending.value) "Загрузка…" else "Смотреть"

            // With no visible text in compact mode, the label moves into contentDescription so
            // accessibility services still announce it. The wide branch passes null for the icon
            // because the Text already carries the same words.
            if (adaptiveActionButtons) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = buttonText,
                    modifier = Modifier.size(20.dp)
                )
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Text(
                        text = buttonText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        softWrap = false
                    )
                }
            }
        }

            // Кнопка "Смотреть позже" / "Убрать из списка"
            Button(
                onClick = {
                    if (isBottomPending.value) return@Button
                    isBottomPending.value = true
                    val isBookmarked = isBottomSelected.value
                    scope.launch {
                        // The block always yields a Boolean: false when there is no API client,
                        // otherwise whatever removeFlag or addFlag returns. getOrDefault(false)
                        // also maps any thrown exception to false, so a failed call leaves the
                        // bookmark as it was.
                        val success = runCatching {
                            if (!authRepository.hasApiClient()) {
                                onSignInClick()
                                false
                            } else if (isBookmarked) {
                                // isBookmarked was captured at tap time, before launch, so both
                                // the request and the later flip use the state the user saw. For
                                // example, true leads to removeFlag, and a true result sets
                                // isBottomSelected to false.
                                authRepository.removeFlag(details.id)
                            } else {
                                authRepository.addFlag(details.id)
                            }
                        }.getOrDefault(false)
                        if (success) {
                            isBottomSelected.value = !isBookmarked
                        }
                        // The pending flag is cleared on success, on failure and on the sign-in
                        // path alike. While it is true, the early return at the top of onClick
                        // drops repeated taps, so an add and a remove for the same id cannot be in
                        // flight together.
                        isBottomPending.value = false
                    }
                },
                modifier = Modifier
                    .widthIn(min = minActionButtonWidth)
                    .height(actionButtonHeight)
                    .focusRequester(bottomRequester)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) scope.launch { listState.animateScrollToItem(0) }
                    }
                    .focusProperties {
                        // The chain runs header, bookmark, like, dislike, report. Each button's
                        // left and right name its neighbours explicitly, so D-pad moves follow
                        // this order rather than on-screen geometry.
                        right = voteTrueRequester
                        left = headerRequester
                        // Every button in the row points down to the same belowRequester, so
                        // leaving the row downward lands on one target whichever button had focus.
                        down = belowRequester
                    },
                colors = ButtonDefaults.colors(
                    containerColor = if (isHeaderSelected) ink.raised else ink.card,
                    contentColor = if (isBottomSelected.value) dalvaTecRed else ink.content,
                    focusedContainerColor = dalvaTecRed,
                    focusedContentColor = Color.White,
                    pressedContainerColor = dalvaTecRedPressed,
                    pressedContentColor = Color.White
                ),
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
                contentPadding = PaddingValues(horizontal = if (adaptiveActionButtons) 0.dp else 14.dp)
            ) {
            // The whole content block branches on this one read. A successful toggle writes
            // isBottomSelected, which recomposes the button with the other icon and label, and the
            // content colour turns red while the movie is bookmarked.
            val isCurrentlyBookmarked = isBottomSelected.value

            // The bookmarked state shows the list icon with the removal label, and the other state
            // shows the overflow icon with the later label. Each has compact and wide variants
            // built the same way as the watch button's.
            if (isCurrentlyBookmarked) {
                if (adaptiveActionButtons) {
                    Icon(
                        imageVector = Icons.Default.List,
                        contentDescription = "Удалить из списка",
                        modifier = Modifier.size(20.dp)
                    )
                } else {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.List,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Text(
                            text = "Удалить",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            softWrap = false
                        )
                    }
                }
            } else {
                if (adaptiveActionButtons) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = "Смотреть позже",
                        modifier = Modifier.size(20.dp)
                    )
                } else {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Text(
                            text = "Позже",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            softWrap = false
                        )
                    }
                }
            }
        }

            // Like and dislike read the same voteState, so a single value decides which of the two
            // VoteButton draws as active. vote(details.id, true) returns the resulting VoteState,
            // which replaces the shared value and recomposes both buttons.
            VoteButton(
                liked = true,
                state = voteState.value,
                height = actionButtonHeight,
                selected = isHeaderSelected,
                minWidth = minActionButtonWidth,
                modifier = Modifier
                    .focusRequester(voteTrueRequester)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) scope.launch { listState.animateScrollToItem(0) }
                    }
                    .focusProperties {
                        left = bottomRequester
                        right = voteFalseRequester
                        down = belowRequester
                    },
                onClick = {
                    scope.launch {
                        // Without an API client the sign-in callback runs and the coroutine ends
                        // before any request is made.
                        if (!authRepository.hasApiClient()) {
                            onSignInClick()
                            return@launch
                        }
                        // getOrNull turns a thrown error into null, and ?.let then skips the
                        // assignment, so a failed vote keeps the previous state. No pending flag
                        // gates these clicks, so every tap launches its own request.
                        runCatching { authRepository.vote(details.id, true) }
                            .getOrNull()
                            ?.let { voteState.value = it }
                    }
                }
            )

            VoteButton(
                liked = false,
                state = voteState.value,
                height = actionButtonHeight,
                selected = isHeaderSelected,
                minWidth = minActionButtonWidth,
                modifier = Modifier
                    .focusRequester(voteFalseRequester)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) scope.launch { listState.animateScrollToItem(0) }
                    }
                    .focusProperties {
                        left = voteTrueRequester
                        // Right goes to the report button, which sets no right of its own, so this
                        // is the last explicit link in the chain.
                        right = lastRequester
                        down = belowRequester
                    },
                onClick = {
                    scope.launch {
                        if (!authRepository.hasApiClient()) {
                            onSignInClick()
                            return@launch
                        }
                        // This is the same path as the like button with false passed to vote;
                        // whichever response arrives is written to the shared voteState that both
                        // buttons read.
                        runCatching { authRepository.vote(details.id, false) }
                            .getOrNull()
                            ?.let { voteState.value = it }
                    }
                }
            )

            // Кнопка "Пожаловаться"
            Button(
                onClick = { isLastSelected.value = true },
                modifier = Modifier
                    .widthIn(min = minActionButtonWidth)
                    .height(actionButtonHeight)
                    .focusRequester(lastRequester)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) scope.launch { listState.animateScrollToItem(0) }
                    }
                    .focusProperties {
                        // Left returns to dislike, and without a right link a further right press
                        // falls back to default focus search.
                        left = voteFalseRequester
                        down = belowRequester
                    },
                colors = ButtonDefaults.colors(
                    containerColor = if (isHeaderSelected) ink.raised else ink.card,
                    contentColor = ink.content,
                    focusedContainerColor = dalvaTecRed,
                    focusedContentColor = Color.White,
                    pressedContainerColor = dalvaTecRedPressed,
                    pressedContentColor = Color.White
                ),
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
                contentPadding = PaddingValues(horizontal = if (adaptiveActionButtons) 0.dp else 14.dp)
            ) {
            // The icon tint and the text colour are fixed to ink.content. Unlike the other
            // buttons, this label therefore keeps that colour on the red focused container instead
            // of taking the white focusedContentColor.
            if (adaptiveActionButtons) {
                Icon(
                    Icons.Default.Report,
                    contentDescription = "Пожаловаться",
                    modifier = Modifier.size(20.dp),
                    tint = ink.content
                )
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        Icons.Default.Report,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = ink.content
                    )
                    Text(
                        text = "Пожаловаться",
                        color = ink.content,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        softWrap = false
                    )
                }
            }
        }
    }

        // Диалог жалобы
        if (isLastSelected.value) {
            // The dialog stays composed while isLastSelected is true and receives the movie id and
            // title along with the movie category set. onDismiss clears the flag and calls
            // requestFocus on lastRequester, so D-pad focus returns to the report button when the
            // dialog closes.
            FeedbackDialog(
                context = FeedbackContext(details.id, details.title),
                categories = FeedbackCategory.forMovie,
                onDismiss = {
                    isLastSelected.value = false
                    lastRequester.requestFocus()
                }
            )
        }
    }
}
