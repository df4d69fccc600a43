package com.dalvatec.app.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.BringIntoViewSpec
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
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.rowCardWidth

/**
 * A horizontal row of movie cards with optional D-pad focus routing.
 *
 * [firstCardFocus] — attach to the first card's modifier when you want external
 *     focus jumps into this row to land on item 0.
 * [firstCardUpFocus] — routes UP from the first card to another composable.
 * [allCardsUpFocus] — routes UP from EVERY card in this row to the given
 *     requester. Takes priority over [firstCardUpFocus] when both are provided.
 * [firstCardLeftFocus] — routes LEFT from the first card to another composable.
 * [firstCardLeftAction] — passed to the first card as its LEFT action.
 * [onAnyFocus] — fires when ANY card in the row receives D-pad focus.
 * [onCardFocused] — fires when ANY card in the row receives D-pad focus, providing the
 *     card's *unique* focus requester.
 * [cardWidth] — width of every card in this row. Defaults to `rowCardWidth(180.dp)`.
 * [cardHeight] — height of every card in this row. Defaults to [cardWidth] * 1.5
 *     (portrait poster ratio).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MovieRow(
    title: String,
    movies: List<MovieCard>,
    onMovieClick: (MovieCard) -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    onSeeAllClick: (() -> Unit)? = null,
    firstCardFocus: FocusRequester? = null,
    firstCardUpFocus: FocusRequester? = null,
    allCardsUpFocus: FocusRequester? = null,
    firstCardLeftFocus: FocusRequester? = null,
    firstCardLeftAction: (() -> Unit)? = null,
    onAnyFocus: (() -> Unit)? = null,
    onCardFocused: ((FocusRequester) -> Unit)? = null,
    cardWidth: Dp = rowCardWidth(180.dp),
    cardHeight: Dp = cardWidth * 1.5f,
) {
    val lazyListState = rememberLazyListState()
    // The returned spec is provided to the LazyRow below and applies only to its cards. The header
    // and the Column use the surrounding spec.
    val startAlignedBringIntoViewSpec = rememberStartAlignedBringIntoViewSpec(screenGutter)

    // ── Whole-row bring-into-view ─────────────────────────────────────────
    // When ANY card in this row gains focus, the entire row scrolls into view
    // as a unit instead of just the individual card. This ensures the row
    // header / label is always visible above the focused card.
    val wholeRowBringIntoViewRequester = remember { BringIntoViewRequester() }
    // This is held in state so the LaunchedEffect above can react when it changes.
    val rowHasFocus = remember { mutableStateOf(false) }

    // Keyed on the boolean, so this runs only when focus enters the row from outside. Moving
    // between cards inside the row keeps the value true and does not restart the effect.
    LaunchedEffect(rowHasFocus.value) {
        if (rowHasFocus.value) {
            // Any exception from bringIntoView, including cancellation when focus leaves
            // mid-scroll, is swallowed here rather than escaping the effect.
            runCatching { wholeRowBringIntoViewRequester.bringIntoView() }
        }
    }

    Column(
        modifier                 = modifier
            .fillMaxWidth()
            // Attach requester to the Column so bringIntoView() targets the whole row.
            .bringIntoViewRequester(wholeRowBringIntoViewRequester)
            // onFocusChanged on a Column fires when ANY descendant has focus,
            // not just when the Column itself is focused.
            .onFocusChanged { rowHasFocus.value = it.hasFocus }
    ) {
        // ── Row header ───────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                // Never steal D-pad focus from cards.
                .focusProperties { canFocus = false }
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // No top padding; anchored to the shared screenGutter.
                    .padding(start = screenGutter, top = 0.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // Accent bar (Dalvatec brand colour)
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .height(22.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(DalvaTecRed)
                )
                Spacer(modifier = Modifier.width(12.dp))

                // Optional leading icon
                if (icon != null) {
                    Icon(
                        imageVector        = icon,
                        contentDescription = null,
                        modifier           = Modifier.size(22.dp),
                        tint               = ink.content
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }

                Text(
                    text       = title,
                    color      = ink.content,
                    fontSize   = 22.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // See-all lives inside the LazyRow as the last item (see below)
            // so it scrolls alongside the cards as the rightmost card.
        }

        // ── Horizontal card list ──────────────────────────────────────────
        // Focused cards are scrolled so they line up with the screen gutter.
        CompositionLocalProvider(
            LocalBringIntoViewSpec provides startAlignedBringIntoViewSpec
        ) {
        LazyRow(
            state                 = lazyListState,
            // Each row caches its last-focused card. When focus re-enters the row,
            // it snaps directly to that card instead of defaulting to item 0.
            // firstCardFocus (when given) serves as the fallback target.
            modifier              = Modifier.focusRestorer(fallback = firstCardFocus ?: FocusRequester.Default),
            contentPadding        = PaddingValues(horizontal = screenGutter, vertical = 8.dp),
            // Fixed 16 dp gap between cards.
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Movie ids are used as keys and must be unique within the list, because LazyRow
            // rejects duplicate keys. When the list is empty, no card carries firstCardFocus.
            itemsIndexed(
                items          = movies,
                key            = { _, movie -> movie.id }
            ) { index, movie ->
                val isFirst = index == 0

                // ── Per-card FocusRequester ───────────────────────────
                // A stable, unique requester for each card, reported to the
                // parent through onCardFocused when THIS card gains focus.
                val cardFocusRequester = remember(movie.id) { FocusRequester() }
                // The remembered lambda keeps the same identity across recompositions unless a
                // callback or the requester changes. A stale lambda would report an old callback.
                val onCardFocusedCallback = remember(onAnyFocus, onCardFocused, cardFocusRequester) {
                    { focusState: FocusState ->
                        if (focusState.isFocused) {
                            onAnyFocus?.invoke()
                            onCardFocused?.invoke(cardFocusRequester)
                        }
                    }
                }
                // The first card can carry two requesters: the external firstCardFocus and its own
                // per-card one. Either of them moves focus to the same card.
                val cardModifier = Modifier
                    .then(if (isFirst && firstCardFocus != null) Modifier.focusRequester(firstCardFocus) else Modifier)
                    .focusRequester(cardFocusRequester)
                    .onFocusChanged(onCardFocusedCallback)

                // UP target for the card.
                //
                // Priority:
                //   1. allCardsUpFocus  — every card in the row routes UP to this
                //                        requester.
                //   2. firstCardUpFocus — only the first card routes UP.
                //
                // LEFT target and LEFT action are only given to the first card.
                val cardUpFocus = if (allCardsUpFocus != null) allCardsUpFocus
                                  else if (isFirst) firstCardUpFocus
                                  else null
                // Both LEFT routes apply only to item 0. LEFT from any other card stays inside the
                // row.
                val cardLeftFocus = if (isFirst) firstCardLeftFocus else null
                val cardLeftAction = if (isFirst) firstCardLeftAction else null

                // Keyed on the movie as well, so an updated MovieCard under the same id gets a new
                // click lambda instead of keeping the old object.
                val onMovieClickCallback = remember(onMovieClick, movie) { { onMovieClick(movie) } }
                MovieCardItem(
                    movie             = movie,
                    onClick           = onMovieClickCallback,
                    modifier          = cardModifier,
                    cardWidth         = cardWidth,
                    cardHeight        = cardHeight,
                    upFocus           = cardUpFocus,
                    leftFocus          = cardLeftFocus,
                    leftAction         = cardLeftAction
                )
            }

            // ── See-all card (last item, scrolls with the row) ───────────────
            if (onSeeAllClick != null) {
                // The "see_all_" prefix keeps this key apart from movie ids in the same list. The
                // key depends on the title, so renaming the row changes it.
                item(key = "see_all_$title") {
                    // Only allCardsUpFocus applies here. The see-all card is never item 0, so
                    // firstCardUpFocus never reaches it.
                    SeeAllCardItem(
                        onClick           = onSeeAllClick,
                        cardWidth         = cardWidth,
                        cardHeight        = cardHeight,
                        rightCancel       = true,
                        upFocus           = allCardsUpFocus
                    )
                }
            }
        }
        } // end CompositionLocalProvider(LocalBringIntoViewSpec …)
    }
}

/**
 * Scrolls a focused item so that its leading edge sits [startPadding] from the
 * start of the container.
 */
@Composable
fun rememberStartAlignedBringIntoViewSpec(startPadding: Dp): BringIntoViewSpec {
    val density = LocalDensity.current
    val startPx = with(density) { startPadding.toPx() }
    // Keyed on the pixel value, so a density or padding change rebuilds the spec. Otherwise the
    // spec would be reused across recompositions.
    return remember(startPx) {
        object : BringIntoViewSpec {
            /**
             * Unlike the minimal spec, this always scrolls, even when the card is already fully
             * visible. With startPx = 48 a card at offset 300 scrolls by 252, and one at offset 20
             * gives -28, scrolling back so its leading edge sits at the gutter.
             */
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
                offset - startPx
        }
    }
}

/**
 * Scrolls only as far as needed: nothing when the item is already fully visible,
 * otherwise just enough to reveal it (leading edge first when it doesn't fit).
 */
@Composable
fun rememberMinimalBringIntoViewSpec(): BringIntoViewSpec {
    return remember {
        object : BringIntoViewSpec {
            /**
             * With a container of 1000, offset 900 and size 200 give a trailing edge of 1100 and a
             * scroll of 100. Offset -20 gives a scroll of -20. Offset 100 and size 300 give 0.
             */
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
                val trailingEdge = offset + size
                return when {
                    offset >= 0f && trailingEdge <= containerSize -> 0f
                    // When the item is larger than the container, its leading edge wins and the
                    // trailing part stays clipped.
                    offset < 0f || size > containerSize -> offset
                    else -> trailingEdge - containerSize
                }
            }
        }
    }
}
