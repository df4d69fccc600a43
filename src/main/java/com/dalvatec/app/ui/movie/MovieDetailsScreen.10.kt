package com.dalvatec.app.ui.movie

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.home.rememberStartAlignedBringIntoViewSpec
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.isPhone
import com.dalvatec.app.util.screenWidthDp
import kotlinx.coroutines.CoroutineScope

private fun movieContentNoop() = Unit

/**
 * Titled horizontal row of related movies.
 */
@Composable
private fun RelatedRow(
    title: String,
    movies: List<MovieCard>,
    firstItemFocus: FocusRequester,
    upFocusRequester: FocusRequester,
    menuFocus: FocusRequester,
    parentListState: LazyListState,
    parentScope: CoroutineScope,
    initialIndex: Int,
    onLastIndexChanged: (Int) -> Unit,
    onMovieClick: (MovieCard) -> Unit,
    downFocus: FocusRequester,
    scrollIndex: Int = 3,
) {
    // Horizontal position within this row, separate from parentListState.
    val rowListState = rememberLazyListState()
    
    // Keyed on initialIndex, so the restore scroll reruns only when that index changes.
    LaunchedEffect(initialIndex) {
        // Index 0 is already the start position and an out-of-range index is skipped; a failed
        // scroll is caught, so the row stays at its start instead of throwing out of the effect.
        if (initialIndex > 0 && initialIndex < movies.size) {
            runCatching { rowListState.scrollToItem(initialIndex) }
        }
    }

    val childHasFocus = remember { mutableStateOf(false) }
    
    // onFocusChanged on the Column reports focus changes from any child card, so the row reacts as
    // one unit.
    Column(
        modifier = Modifier.fillMaxWidth().onFocusChanged { st ->
            relatedRowFocusChanged(parentScope, childHasFocus, parentListState, scrollIndex, st)
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = ink.content,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        // Only phones narrower than 700dp get the computed card width and gutter offset; wider
        // phones and other devices keep fixed 160dp cards with no start offset.
        val isMobile = isPhone() && screenWidthDp() < 700.dp
        val cardW = if (isMobile) relatedCardWidth() else 160.dp

        // On narrow phones, focused items are brought into view aligned to the start, offset by the screen gutter.
        val contentPad = if (isMobile) screenGutter else 0.dp
        CompositionLocalProvider(LocalBringIntoViewSpec provides rememberStartAlignedBringIntoViewSpec(contentPad)) {
            relatedRowItems(
                isMobile, rowListState, movies, onMovieClick, downFocus, upFocusRequester,
                menuFocus, onLastIndexChanged, initialIndex, firstItemFocus, cardW
            )
        }
    }
}

private fun isRelatedFocused(state: MutableState<Boolean>) = state.value
private fun setRelatedFocused(state: MutableState<Boolean>, v: Boolean) { state.value = v }
