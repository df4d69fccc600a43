/*
 * Draws a titled, horizontally scrolling row of collection cards for a TV screen, with an optional
 * trailing "see all" card. A header with an accent bar, an icon and a title sits above a LazyRow.
 * That LazyRow replaces the default scroll-into-view behaviour with a start-aligned spec, so a
 * focused card lines up with the screen gutter. Focus wiring comes from the caller through
 * optional FocusRequesters: the first card can be targeted from outside and can redirect up and
 * left moves. Each card reports its own requester when it gains focus, so the caller can record
 * which card was last focused.
 */
package com.dalvatec.app.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.CollectionCard
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.rowCollectionWidth

/**
 * When allCardsUpFocus is set, every card sends up-moves to it, and it takes precedence over
 * firstCardUpFocus. Left redirection and onOpenMenu are applied only to the card at index 0.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CollectionRow(
    title: String,
    icon: ImageVector,
    collections: List<CollectionCard>,
    onCollectionClick: (CollectionCard) -> Unit,
    modifier: Modifier = Modifier,
    onSeeAllClick: (() -> Unit)? = null,
    firstCardFocus: FocusRequester? = null,
    firstCardUpFocus: FocusRequester? = null,
    allCardsUpFocus: FocusRequester? = null,
    firstCardLeftFocus: FocusRequester? = null,
    onOpenMenu: (() -> Unit)? = null,
    onAnyFocus: (() -> Unit)? = null,
    onCardFocused: ((FocusRequester) -> Unit)? = null,
) {
    // Remembered so the horizontal scroll position survives recomposition while the row stays in
    // composition.
    val rowState = rememberLazyListState()
    val startBringIntoViewSpec = rememberStartAlignedBringIntoViewSpec(screenGutter)
    Column(modifier = modifier.fillMaxWidth()) {
        // Marks the header container as not focusable.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .focusProperties { canFocus = false },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = screenGutter, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Accent bar, 4 by 22 dp with 2 dp rounded corners, drawn in the theme red.
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .height(22.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(DalvaTecRed),
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The icon has no content description, so accessibility services rely on the title
                // text beside it.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = ink.content,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = title,
                    color = ink.content,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The start-aligned spec is provided only to the LazyRow below. Bringing a focused card
        // into view therefore scrolls it toward the start, offset by screenGutter, rather than
        // using the default scroll.
        CompositionLocalProvider(LocalBringIntoViewSpec provides startBringIntoViewSpec) {
            val collectionCardWidth = rowCollectionWidth()
            // Card height is tied to width by a fixed ratio: for example, a 320 dp width gives 320
            // × 0.525 = 168 dp.
            val collectionCardHeight = collectionCardWidth * 0.525f
            // When focus re-enters the row, focusRestorer returns it to the previously focused
            // card. If there is none, it falls back to firstCardFocus or the default requester.
            LazyRow(
                modifier = Modifier.focusRestorer(firstCardFocus ?: FocusRequester.Default),
                state = rowState,
                contentPadding = PaddingValues(horizontal = screenGutter, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Items are keyed by collection name, so names must be unique within the list,
                // since LazyRow rejects duplicate keys. The key also keeps each card's remembered
                // state attached to its collection when the list order changes.
                itemsIndexed(collections, key = { _, it -> it.name }) { index, collection ->
                    val isFirstCard = index == 0
                    // Keyed on the name, so a card keeps the same requester across recompositions,
                    // and the requester handed to onCardFocused stays valid for later focus
                    // requests.
                    val focusRequester = remember(collection.name) { FocusRequester() }
                    CollectionCardItem(
                        collection = collection,
                        onClick = { onCollectionClick(collection) },
                        modifier = Modifier
                            .then(if (isFirstCard && firstCardFocus != null) Modifier.focusRequester(firstCardFocus) else Modifier)
                            .focusRequester(focusRequester)
                            .onFocusChanged {
                                // Only gaining focus triggers the callbacks; losing focus is
                                // ignored. onAnyFocus runs before onCardFocused.
                                if (it.isFocused) {
                                    onAnyFocus?.invoke()
                                    onCardFocused?.invoke(focusRequester)
                                }
                            },
                        cardWidth = collectionCardWidth,
                        cardHeight = collectionCardHeight,
                        upFocus = allCardsUpFocus ?: if (isFirstCard) firstCardUpFocus else null,
                        leftFocus = if (isFirstCard) firstCardLeftFocus else null,
                        leftAction = if (isFirstCard) onOpenMenu else null,
                    )
                }
                // The "see all" card is appended only when a click handler is supplied, and it
                // reuses the same width and height as the collection cards.
                if (onSeeAllClick != null) {
                    item(key = "see_all_collections") {
                        SeeAllCollectionCardItem(onClick = onSeeAllClick, cardWidth = collectionCardWidth, cardHeight = collectionCardHeight)
                    }
                }
            }
        }
    }
}
