/*
 * Loads collection cards, and loads them again on each retry. While loading it shows a skeleton
 * grid, on failure an error screen with retry, on an empty result a centred message, and otherwise
 * the cards as rows in a lazy column. A LaunchedEffect keyed on a counter drives loading through
 * remembered state, and a second effect keyed on the loading flag moves focus into the grid once
 * data is present. Focus wiring comes from the caller: the first card takes the entry requester,
 * top-row cards point up to the logo, leftmost cards open the menu, and each focused card reports
 * its own requester through lastCardRequester.
 */
package com.dalvatec.app.ui.collections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.CollectionCard
import com.dalvatec.app.data.repository.CollectionRepository
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.error.ErrorScreen
import com.dalvatec.app.ui.home.SkeletonGrid
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.AppError
import com.dalvatec.app.util.gridColumns
import com.dalvatec.app.util.isPhone
import com.dalvatec.app.util.screenWidthDp
import kotlinx.coroutines.delay

@Composable
fun CollectionsScreen(
    onCollectionClick: (CollectionCard) -> Unit,
    onFocusReady: () -> Unit = {},
    modifier: Modifier = Modifier,
    logoFocus: FocusRequester? = null,
    onOpenMenu: () -> Unit = {},
    contentEntryFocus: FocusRequester? = null,
    lastCardRequester: MutableState<FocusRequester?>? = null,
) {
    // Narrow phone screens get a single column; otherwise an adaptive grid.
    val phoneLandscape = isPhone() && screenWidthDp() < 700.dp
    // gridColumns receives a 220 dp minimum width and a fixed value of 3, and its result sets both
    // the skeleton's column count and the chunk size used for the rows below.
    val gridCols = if (phoneLandscape) 1 else gridColumns(minWidth = 220.dp, fixed = 3)
    // The repository is created once for this composition and kept across recompositions.
    val repository = remember { CollectionRepository() }
    var collections by remember { mutableStateOf<List<CollectionCard>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    // Incrementing this counter is the only way to refetch. The retry button bumps it, which
    // restarts the loading effect below.
    var reloadTrigger by remember { mutableIntStateOf(0) }

    // Each restart sets loading and clears the old error before the suspend call, so the screen
    // shows the skeleton rather than a stale error. On failure the previous collections are kept,
    // but the error branch still wins because it is checked before the empty and content branches.
    LaunchedEffect(reloadTrigger) {
        isLoading = true
        error = null
        repository.getCollections()
            .onSuccess { collections = it }
            .onFailure { error = it }
        isLoading = false
    }

    // Entry focus goes to the caller's requester if given, otherwise to the first card's own.
    val firstCardFocus = remember { FocusRequester() }
    val cardEntryFocus = contentEntryFocus ?: firstCardFocus
    val gridState = rememberLazyListState()

    // This runs on each change of isLoading and acts only when loading has finished with at least
    // one card, so an empty or failed load never requests focus or calls onFocusReady.
    LaunchedEffect(isLoading) {
        if (!isLoading && collections.isNotEmpty()) {
            // The short wait lets the lazy column compose its first row before focus is requested.
            // runCatching absorbs the exception that requestFocus throws when the requester is not
            // yet attached, and onFocusReady is called either way.
            delay(150)
            runCatching { cardEntryFocus.requestFocus() }
            onFocusReady()
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = screenGutter, top = 16.dp, end = screenGutter, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Collections,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = ink.content
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = "Подборки",
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                color = ink.content
            )
        }

        Box(modifier = Modifier.fillMaxSize()) {
            when {
                // The branches are tested in order: loading, then error, then empty. A retry
                // therefore shows the skeleton.
                isLoading -> {
                    // There are nine placeholder tiles. With 3 columns they form three rows, and
                    // with one column they form a single stack of nine.
                    SkeletonGrid(
                        columns = gridCols,
                        itemCount = 9,
                        cardAspectRatio = 1.6f * 1.1904762f,
                        showMeta = false,
                        topPadding = 0.dp
                    )
                }

                error != null -> {
                    // The non-null assertion is needed because a delegated var cannot be
                    // smart-cast, and this branch is reached only when error is not null.
                    ErrorScreen(
                        error = AppError.from(error!!),
                        onRetry = { reloadTrigger++ }
                    )
                }

                collections.isEmpty() -> {
                    Text(
                        text = "Ничего не найдено",
                        modifier = Modifier.align(Alignment.Center),
                        color = ink.content.copy(alpha = 0.6f),
                        fontSize = 18.sp
                    )
                }

                else -> {
                    // Chunk into rows of gridCols; each row is keyed by its first collection's name.
                    val rows = collections.chunked(gridCols)
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = screenGutter),
                        state = gridState,
                        contentPadding = PaddingValues(top = 0.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp)
                    ) {
                        // Rows are keyed so the lazy column keeps per-row state when the list
                        // changes. The hashCode fallback applies only to an empty row, which
                        // chunked does not produce.
                        itemsIndexed(
                            items = rows,
                            key = { _, row -> row.firstOrNull()?.name ?: row.hashCode() }
                        ) { rowIdx, rowCollections ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // globalIdx recovers the card's position in the flat list. With 3
                                // columns, row 2 column 1 gives 2*3+1 = 7, the eighth card. Only
                                // index 0 receives the entry requester.
                                rowCollections.forEachIndexed { colIdx, collection ->
                                    val globalIdx = rowIdx * gridCols + colIdx
                                    val isFirst = globalIdx == 0
                                    val isLeftmost = colIdx == 0
                                    // The requester is remembered per card name, so it stays the
                                    // same object across recompositions. That lets
                                    // lastCardRequester hold a requester the caller can later use
                                    // to restore focus.
                                    val cardRequester = remember(collection.name) { FocusRequester() }
                                    Box(modifier = Modifier.weight(1f)) {
                                        CollectionGridItem(
                                            collection = collection,
                                            onClick = { onCollectionClick(collection) },
                                            modifier = if (isFirst) Modifier.focusRequester(cardEntryFocus) else Modifier,
                                            upFocus = if (rowIdx == 0) logoFocus else null,
                                            leftAction = if (isLeftmost) onOpenMenu else null,
                                            selfFocus = cardRequester,
                                            onFocused = { lastCardRequester?.let { it.value = cardRequester } },
                                        )
                                    }
                                }
                                // Empty weight slots so every tile keeps the same width.
                                val padSlots = gridCols - rowCollections.size
                                // With 7 cards and 3 columns, the last row holds 1 card and gets 2
                                // empty weighted boxes, so that card keeps a third of the row
                                // width.
                                for (p in 0 until padSlots) {
                                    Box(modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
