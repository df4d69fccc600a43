/*
 * Draws one focusable movie card for a TV grid. A button holds the poster, with an optional rating
 * badge and an optional video-type badge on top. Below it sit a one-line title and an optional
 * subtitle. The card either has a fixed size or fills its container's width with a 2:3 poster. A
 * local focus flag tints a thin frame around the poster. Callers can steer directional focus
 * through requesters or take over the left key with leftAction. Two helper functions map the
 * rating text and the video-type text to badge colors.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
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

@Composable
fun MovieCardItem(
    movie: MovieCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    cardWidth: Dp = 180.dp,
    cardHeight: Dp = 270.dp,
    fillContainer: Boolean = false,
    upFocus: FocusRequester? = null,
    downFocus: FocusRequester? = null,
    leftFocus: FocusRequester? = null,
    leftAction: (() -> Unit)? = null,
) {
    // Remembered separately for each card and set by onFocusChanged on the button. It selects
    // focusBg, which shows only in the 3dp padding ring around the poster, so it acts as a focus
    // frame.
    var focused by remember { mutableStateOf(false) }
    val focusBg = if (focused) ink.focus else Color.Transparent

    // When fillContainer is true, cardWidth and cardHeight are ignored. The poster height then
    // follows from the width at 2:3, so a card 240dp wide gets a 360dp poster.
    val cardMod = if (fillContainer) modifier.fillMaxWidth() else modifier.width(cardWidth)
    val imgMod = if (fillContainer) {
        Modifier.fillMaxWidth().aspectRatio(2f / 3f)
    } else {
        Modifier.width(cardWidth).height(cardHeight)
    }

    Column(
        modifier = cardMod,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Focus tracking, the left-key handler and the focus overrides are all attached to the
        // button. The column around it is not focusable and only lays out the poster and text.
        Button(
            onClick = onClick,
            modifier = imgMod
                .onFocusChanged { focused = it.isFocused }
                .then(
                    if (leftAction != null) Modifier.onKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                            // Returning true consumes the left-key KeyDown, so the default focus
                            // move does not happen. Key-up events and all other keys return false
                            // and pass on unchanged.
                            leftAction(); true
                        } else false
                    } else Modifier
                )
                .then(
                    if (upFocus != null || downFocus != null || leftFocus != null) Modifier.focusProperties {
                        // Each direction is overridden only when its requester is non-null. Any
                        // direction left null keeps normal focus search.
                        upFocus?.let { up = it }
                        downFocus?.let { down = it }
                        // When leftAction is set, leftFocus is not applied, because the key
                        // handler above already consumes the left press.
                        if (leftAction == null) leftFocus?.let { left = it }
                    } else Modifier
                ),
            scale = ButtonDefaults.scale(focusedScale = 1.00f),
            shape = ButtonDefaults.shape(RoundedCornerShape(12.dp)),
            colors = ButtonDefaults.colors(
                containerColor = ink.card,
                focusedContainerColor = ink.card,
            ),
            contentPadding = PaddingValues(0.dp),
        ) {
            // The 3dp padding lets focusBg show as a frame. The poster inside is clipped to a 10dp
            // radius so its corners sit inside the 12dp outer corners.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(focusBg)
                    .padding(3.dp),
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(movie.poster.replace("http://", "https://"))
                            .transformations(TrimBlackBars)
                            .build(),
                        contentDescription = movie.title,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    // Рейтинг — правый верхний угол
                    if (movie.kpRating != "--" && movie.kpRating.isNotBlank()) {
                        // Not shown when the rating is "--" or blank. Any other text is shown as
                        // given, and ratingBadgeColor picks the background.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(6.dp)
                                .background(ratingBadgeColor(movie.kpRating), RoundedCornerShape(6.dp))
                                .padding(horizontal = 7.dp, vertical = 3.dp),
                        ) {
                            Text(
                                text = movie.kpRating,
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // Тип видео — правый нижний угол
                    if (movie.videoType.isNotBlank()) {
                        // Drawn only for non-blank types. The text is shown as given, while its
                        // color lookup ignores case and surrounding spaces.
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(6.dp)
                                .background(categoryBadgeColor(movie.videoType), RoundedCornerShape(6.dp))
                                .padding(horizontal = 7.dp, vertical = 3.dp),
                        ) {
                            Text(
                                text = movie.videoType,
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
        // The title is limited to a single line and ellipsized, so cards in a row keep the same
        // text height.
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = movie.title,
            modifier = Modifier.padding(horizontal = 2.dp),
            color = ink.content,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Год · Страна · Жанр — только non-blank части
        val subtitleParts = buildList {
            if (movie.year.isNotBlank()) add(movie.year)
            // Only the part before the first comma is kept. For example, "A, B" becomes "A". A
            // value that starts with a comma yields an empty part, and that empty part is still
            // added.
            if (movie.country.isNotBlank()) add(movie.country.substringBefore(",").trim())
            if (movie.genres.isNotBlank()) add(movie.genres.substringBefore(",").trim())
        }
        // When year, country and genres are all blank, both the spacer and the subtitle are
        // skipped, and the card ends at the title.
        if (subtitleParts.isNotEmpty()) {
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = subtitleParts.joinToString(" · "),
                modifier = Modifier.padding(horizontal = 2.dp),
                color = ink.content.copy(alpha = 0.5f),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Цвет бейджа по значению рейтинга; нечисловой рейтинг — серый
fun ratingBadgeColor(rating: String): Color {
    // A comma is accepted as the decimal separator, so "7,5" parses as 7.5. Text that does not
    // parse, such as "--", returns the fallback color right away.
    val r = rating.replace(",", ".").toFloatOrNull() ?: return Color(0xFF757575)
    return when {
        // Bands are checked from the top and the first match wins: 8.0 and up, then 7.0 to 8.0,
        // and so on, with anything below 5.0 going to else. For example, 7.5 takes the second
        // branch. The 6.0 band uses the same color as non-numeric ratings.
        r >= 8.0f -> Color(0xFF2E7D32)
        r >= 7.0f -> Color(0xFF388E3C)
        r >= 6.0f -> Color(0xFF757575)
        r >= 5.0f -> Color(0xFFE65100)
        else      -> Color(0xFFC62828)
    }
}

/**
 * Matching is done after lowercasing and trimming, so " Сериал " matches "сериал". Any type not
 * listed gets the else color.
 */
fun categoryBadgeColor(videoType: String): Color = when (videoType.lowercase().trim()) {
    "фильм"       -> Color(0xFF5B8C5A)
    "сериал"      -> Color(0xFF4A6FA5)
    "мультфильм"  -> Color(0xFFB87A4B)
    "мультсериал" -> Color(0xFF7A5B9E)
    "тв шоу"      -> Color(0xFFA55B7A)
    else          -> Color(0xFF1A1A1A)
}
