package com.dalvatec.app.ui.movie

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.ui.theme.ink
import kotlinx.coroutines.CoroutineScope

/**
 * Both handlers share pressVote and differ only in delta: +1 here, -1 below.
 */
private fun onVoteUp(
    repository: AuthRepository,
    onVoteChanged: () -> Unit,
    scope: CoroutineScope,
    voteState: MutableState<VoteState>,
    details: MovieDetails,
) = pressVote(repository, onVoteChanged, scope, voteState, details, delta = +1)

private fun onVoteDown(
    repository: AuthRepository,
    onVoteChanged: () -> Unit,
    scope: CoroutineScope,
    voteState: MutableState<VoteState>,
    details: MovieDetails,
) = pressVote(repository, onVoteChanged, scope, voteState, details, delta = -1)

/** Строка по центру с иконкой флажка. */
@Composable
private fun RowScope.ReportFlagIcon(biggerForTv: Boolean) {
    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Flag,
            contentDescription = "Сообщить о проблеме",
            modifier = Modifier.size(if (biggerForTv) 26.dp else 22.dp),
        )
    }
}

private fun openFlagDialog(flagDialogOpen: MutableState<Boolean>) =
    updateFlag(flagDialogOpen, true)

private fun scrollTopOnFocus(
    scope: CoroutineScope,
    listState: LazyListState,
    focus: FocusState,
) {
    // Gaining focus scrolls the list to item 0 so the top of the screen is shown.
    if (focus.isFocused) scrollTo(scope, listState, 0)
}

private fun scrollTopOnFocusAlt(
    scope: CoroutineScope,
    listState: LazyListState,
    focus: FocusState,
) {
    if (focus.isFocused) scrollTo(scope, listState, 0)
}

private fun closeFlagAndFocus(
    scope: ColumnScope,
    flagDialogOpen: MutableState<Boolean>,
    flagRequester: FocusRequester,
) {
    // The dialog flag is cleared first, so the dialog closes even if the focus request below
    // throws, as it does for a requester not yet attached.
    updateFlag(flagDialogOpen, false)
    // Ошибка запроса фокуса игнорируется
    runCatching { flagRequester.requestFocus() }
}

@Composable
fun LazyItemScope.ShortDescriptionItem(
    descriptionItemFocus: FocusRequester,
    scope: CoroutineScope,
    listState: LazyListState,
    bodyFocus: FocusRequester,
    resumeFocus: FocusRequester?,
    moreInfoFocus: FocusRequester?,
    details: MovieDetails,
) {
    // Gaining focus scrolls the list to item 1 so the description stays in view.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(descriptionItemFocus)
            .onFocusChanged { state ->
                if (state.isFocused) scrollTo(scope, listState, 1)
            }
            .focusProperties {
                up = bodyFocus
                // Left and down are overridden only when a target exists; otherwise the default
                // focus search decides.
                if (resumeFocus != null) left = resumeFocus
                // Pressing right on the description is swallowed, so focus stays here instead of
                // jumping to whatever lies to the right.
                right = FocusRequester.Cancel
                if (moreInfoFocus != null) {
                    down = moreInfoFocus
                }
            }
            .focusable(),
    ) {
        Text(
            text = details.shortDescription,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            color = ink.content.copy(alpha = 0.85f),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Связи фокуса: влево, вправо и, если есть, вниз. */
private fun linkLeftRight(
    voteUp: FocusRequester,
    voteDown: FocusRequester,
    resumeFocus: FocusRequester?,
    focusProperties: androidx.compose.ui.focus.FocusProperties,
) {
    focusProperties.left = voteUp
    focusProperties.right = voteDown
    // Down is linked only when a resume target exists.
    if (resumeFocus != null) focusProperties.down = resumeFocus
}

private fun linkRightCancel(
    voteUp: FocusRequester,
    resumeFocus: FocusRequester?,
    focusProperties: androidx.compose.ui.focus.FocusProperties,
) {
    // Right is cancelled, so focus cannot move past this element; only left and, if present, down
    // lead elsewhere.
    focusProperties.right = FocusRequester.Cancel
    focusProperties.left = voteUp
    if (resumeFocus != null) focusProperties.down = resumeFocus
}
