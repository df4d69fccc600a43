/*
 * Renders one poster card for a TV grid: a focusable button holding the poster with optional
 * rating and type badges, then a one-line title and a one-line subtitle. Focus state kept inside
 * the composable drives the poster's coloured ring and scrolls the whole column into view.
 * Optional requesters and callbacks let the caller wire D-pad navigation: up and right targets
 * override default focus search, a Left key press can be taken over, selfFocus lets the parent
 * move focus onto this card, and onFocused reports when it arrives.
 */
package com.dalvatec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.TrimBlackBars

/**
 * Each optional parameter left null adds no modifier or behaviour, so a bare call gives a plain
 * clickable card that uses default focus search.
 */
@Composable
fun MovieGridItem(
    movie: MovieCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    upFocus: FocusRequester? = null,
    rightFocus: FocusRequester? = null,
    onLongClick: (() -> Unit)? = null,
    leftAction: (() -> Unit)? = null,
    selfFocus: FocusRequester? = null,
    onFocused: (() -> Unit)? = null,
) {
    // Mirrors the button's focus and is lost when the card leaves composition; it drives both the
    // ring colour and the scroll-into-view effect.
    var focused by remember { mutableStateOf(false) }
    val focusColor = if (focused) ink.focus else Color.Transparent
    // Attached to the outer Column rather than the button, so the title and subtitle under the
    // poster are scrolled into view too, not only the poster.
    val wholeCard = remember { BringIntoViewRequester() }
    // Bring the whole card into view when it gains focus.
    LaunchedEffect(focused) {
        // The effect restarts on every change of focused, so losing focus cancels a scroll still
        // running; any exception from the request is discarded rather than propagated.
        if (focused) runCatching { wholeCard.bringIntoView() }
    }
    // Track focus and notify onFocused when the card gains it.
    val onFocusChangedAction = remember(onFocused) {
        { state: FocusState ->
            focused = state.isFocused
            // Keyed on onFocused so a new callback from the caller replaces the old one instead of
            // a stale lambda being kept.
            if (state.isFocused) onFocused?.invoke()
        }
    }
    // Only a Left key-down is consumed by returning true, which stops default focus movement;
    // key-ups and other keys return false and pass through. With no leftAction, Left falls back to
    // normal focus search.
    val keyModifier = if (leftAction == null) Modifier else {
        val onKey = remember(leftAction) {
            { ev: KeyEvent ->
                if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionLeft) {
                    leftAction()
                    true
                } else {
                    false
                }
            }
        }
        Modifier.onKeyEvent(onKey)
    }
    val focusModifier = if (upFocus == null && rightFocus == null) {
        Modifier
    } else {
        // Keyed on both requesters, and only non-null ones are set, so passing just upFocus leaves
        // right to default search.
        val applyFocusProps = remember<FocusProperties.() -> Unit>(upFocus, rightFocus) {
            {
                if (upFocus != null) this.up = upFocus
                if (rightFocus != null) this.right = rightFocus
                Unit
            }
        }
        Modifier.focusProperties(applyFocusProps)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .bringIntoViewRequester(wholeCard),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Width over height, so a card 120dp wide gets a poster 180dp tall.
        val aspectRatio = 2f / 3f
        val cardTitle = movie.title
        // Poster-only card — no overlaid title
        Button(
            onClick = onClick,
            onLongClick = onLongClick,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio)
                .let { if (selfFocus != null) it.focusRequester(selfFocus) else it }
                .onFocusChanged(onFocusChangedAction)
                .then(keyModifier)
                .then(focusModifier),
            shape = ButtonDefaults.shape(RoundedCornerShape(12.dp)),
            colors = ButtonDefaults.colors(
                containerColor = ink.card,
                focusedContainerColor = ink.card,
            ),
            contentPadding = PaddingValues(0.dp),
            scale = ButtonDefaults.scale(focusedScale = 1.0f),
        ) {
            // The background behind 3dp of padding shows as a ring in ink.focus while focused and
            // is transparent otherwise. With focusedScale 1.0 and the same container colour in
            // both states, this ring is the card's visible focus cue.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(focusColor)
                    .padding(3.dp)
            ) {
                // The inner clip radius of 10dp is 2dp under the outer 12dp, so the poster's
                // corners roughly follow the ring's inner edge.
                Box(modifier = Modifier.fillMaxSize()) {
                    val context = LocalContext.current
                    val posterRequest = ImageRequest.Builder(context)
                        .data(movie.poster.replace("http://", "https://"))
                        .transformations(TrimBlackBars)
                        .build()
                    // Crop fills the 2:3 box and cuts off whatever of the image falls outside it.
                    AsyncImage(
                        model = posterRequest,
                        contentDescription = cardTitle,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    // Hidden when the rating is exactly "--" or blank; a value such as "7.8" is
                    // shown as given in the top-right corner.
                    if (movie.kpRating != "--" && movie.kpRating.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .background(
                                color = ratingBadgeColor(movie.kpRating),
                                shape = RoundedCornerShape(6.dp)
                            )
                            .padding(horizontal = 7.dp, vertical = 3.dp)
                    ) {
                        Text(
                            text = movie.kpRating,
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    }
                    // Shown in the bottom-right corner only for a non-blank videoType, with the
                    // text as given.
                    if (movie.videoType.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(6.dp)
                            .background(
                                color = categoryBadgeColor(movie.videoType),
                                shape = RoundedCornerShape(6.dp)
                            )
                            .padding(horizontal = 7.dp, vertical = 3.dp)
                    ) {
                        Text(
                            text = movie.videoType,
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    }
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        // The full title is shown on a single line and cut with an ellipsis, so a long title never
        // pushes the subtitle down.
        Text(
            text = cardTitle,
            color = ink.content,
            fontSize = 13.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 2.dp),
        )
        // Blank fields are skipped so no stray separators appear, and only the first
        // comma-separated country and genre are kept. For example year "2019", country "USA, UK"
        // and genres "drama, comedy" give "2019 · USA · drama".
        val subtitleParts = buildList {
            if (movie.year.isNotBlank()) add(movie.year)
            if (movie.country.isNotBlank()) add(movie.country.substringBefore(",").trim())
            if (movie.genres.isNotBlank()) add(movie.genres.substringBefore(",").trim())
        }
        Spacer(Modifier.height(2.dp))
        // If all three fields are blank, the list is empty and this Text is still composed, with
        // an empty string.
        Text(
            text = subtitleParts.joinToString(" · "),
            color = ink.content.copy(alpha = 0.50f),
            fontSize = 11.sp,
            lineHeight = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 2.dp),
        )
    }
}
