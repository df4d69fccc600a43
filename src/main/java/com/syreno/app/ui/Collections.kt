/*
 * Renders horizontal home-screen rows of collections, recommended tracks and top artists. Each row
 * is a LazyRow under a SectionTitle, and the whole row, header included, is skipped when its list
 * is empty. Collection tiles are drawn by CollectionCover. It builds a gradient from the
 * collection's own hex colours, or from a hue derived from its id, and overlays a rotated icon
 * picked by an icon key. genreCard turns a genre into a Collection with no colours and an icon key
 * matched from its name. Callers own each row's scroll state and receive taps through callbacks.
 */
package com.syreno.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.matchParentSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ElectricBolt
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.NightsStay
import androidx.compose.material.icons.rounded.Piano
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syreno.app.data.Collection
import com.syreno.app.data.GenreItem
import com.syreno.app.data.TopArtist
import com.syreno.app.data.Track
import com.syreno.app.player.PlayerConnection

/** Значение source для жанровых карточек. */
const val SOURCE_GENRE = "source"

/** Горизонтальный ряд подборок. */
@Composable
fun CollectionsRow(
    collections: List<Collection>,
    state: LazyListState,
    title: String = "Подборки",
    more: Collection? = null,
    onMore: () -> Unit = {},
    onOpen: (Collection) -> Unit,
) {
    // The early return also suppresses the section title, so an empty list leaves no orphan
    // header.
    if (collections.isEmpty()) return
    SectionTitle(title)
    LazyRow(state = state, contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Collection ids are used as item keys and must be unique within the list, because LazyRow
        // rejects duplicate keys.
        items(collections, key = { it.id }) { c ->
            CollectionCover(c, details = true, aspect = 1.45f,
                modifier = Modifier
                    .width(220.dp)
                    .clickable { onOpen(c) })
        }
        // The optional trailing tile is drawn like any collection but calls onMore instead of
        // onOpen. Its String key "more" cannot clash with the Int ids of the other tiles.
        if (more != null) {
            item(key = "more") {
                CollectionCover(more, details = true, aspect = 1.45f,
                    modifier = Modifier
                        .width(220.dp)
                        .clickable { onMore() })
            }
        }
    }
}

/**
 * Draws a clipped gradient tile with a faded decorative icon, a white title of up to two lines
 * and, when details is set, a bottom scrim with the subtitle.
 */
@Composable
fun CollectionCover(
    c: Collection,
    modifier: Modifier = Modifier,
    details: Boolean = false,
    aspect: Float = 1f,
    titleSize: Int = 22,
) {
    // Invalid hex strings are dropped. If fewer than two colours survive, or colors is null, the
    // id-based palette is used, so the gradient always has at least two stops.
    val brush = Brush.linearGradient(
        c.colors?.mapNotNull { parseColor(it) }?.takeIf { it.size >= 2 }
            ?: fallbackColors(c.id)
    )
    // BoxWithConstraints supplies the tile's actual height, which sizes and offsets the icon. The
    // clip comes before the background, so the gradient and the overhanging icon are cut to the
    // card shape.
    BoxWithConstraints(
        modifier
            .aspectRatio(aspect)
            .clip(AppShape.Card)
            .background(brush),
    ) {
        // Example: width 220dp at aspect 1.45 gives a height of about 151.7dp. The icon is then
        // about 121dp, shifted about 24dp right and 12dp up.
        val d = maxHeight
        // A null or unknown key falls back to the music-note icon.
        val side = collectionIcon(c.icon)
        // Декоративная полупрозрачная иконка в правом верхнем углу, повёрнута
        // и частично выходит за границу плитки.
        Icon(
            side,
            contentDescription = null,
            modifier = Modifier
                .size(d * 0.8f)
                .align(Alignment.TopEnd)
                .offset(x = d * 0.16f, y = -d * 0.08f)
                .rotate(-15f),
            tint = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.2f),
        )
        // The scrim starts transparent at 45% of the height and darkens to 35% black at the bottom
        // edge, keeping the subtitle readable on light gradients.
        if (details) {
            // затемняем нижнюю часть плитки под подписью
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0.45f to androidx.compose.ui.graphics.Color.Transparent,
                            1f to androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.35f),
                        )
                    )
            )
        }
        // The 14dp padding applies to the text only. The icon and scrim are siblings that fill the
        // whole tile.
        Column(Modifier.fillMaxSize().padding(14.dp)) {
            // Line height is 1.1 × titleSize, for example 24.2sp for the default 22. The shadow
            // keeps white text legible on bright colours.
            Text(
                c.title,
                fontSize = titleSize.sp,
                fontWeight = FontWeight.Black,
                color = androidx.compose.ui.graphics.Color.White,
                lineHeight = (titleSize * 1.1f).sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = androidx.compose.ui.text.TextStyle(
                    shadow = androidx.compose.ui.graphics.Shadow(
                        color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.4f),
                        offset = androidx.compose.ui.geometry.Offset(0f, 2f),
                        blurRadius = 8f,
                    )
                ),
            )
            if (details) {
                // The weighted spacer pushes the subtitle to the bottom of the tile, under the
                // title at the top.
                Spacer(Modifier.weight(1f))
                // Genre cards have an empty subtitle, so they show only the title even with
                // details on.
                if (c.subtitle.isNotBlank()) {
                    Text(
                        c.subtitle,
                        style = MaterialTheme.typography.bodySmall.merge(
                            androidx.compose.ui.text.TextStyle(
                                shadow = androidx.compose.ui.graphics.Shadow(
                                    color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.4f),
                                    offset = androidx.compose.ui.geometry.Offset(0f, 2f),
                                    blurRadius = 8f,
                                )
                            )
                        ),
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.9f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Hex parse errors from android.graphics.Color.parseColor are caught and turned into null, so one
 * bad colour entry never breaks rendering.
 */
private fun parseColor(hex: String): androidx.compose.ui.graphics.Color? = runCatching {
    android.graphics.Color.parseColor(hex.trim()).let { androidx.compose.ui.graphics.Color(it) }
}.getOrNull()

/** Фолбэк-палитра по id — одна и та же для одной подборки. */
private fun fallbackColors(id: Int): List<androidx.compose.ui.graphics.Color> {
    // floorMod keeps the hue in 0..359 even for negative ids or a wrapped product. Example: id 5
    // gives hue 235, and id −1 gives 313.
    val base = 47
    val hue = java.lang.Math.floorMod(id * base, 360).toFloat()
    val c1 = androidx.compose.ui.graphics.Color.hsv(hue, 0.62f, 0.9f)
    // The second stop is darker, more saturated and 25° further round the wheel, wrapping at 360.
    // For example, hue 345 gives 10.
    val c2 = androidx.compose.ui.graphics.Color.hsv((hue + 25f) % 360f, 0.8f, 0.28f)
    return listOf(c1, c2)
}

/** Представить [GenreItem] в виде Collection. */
fun genreCard(g: GenreItem): Collection = Collection(
    id = g.id,
    source = SOURCE_GENRE,
    title = g.name,
    subtitle = "",
    trackCount = g.count,
    colors = emptyList(),
    icon = genreIconKey(g.name),
)

/** Сопоставление названия жанра с ключом иконки. */
private fun genreIconKey(name: String): String {
    // Lower-casing makes the substring matching case-insensitive.
    val s = name.lowercase()
    fun m(vararg keys: String) = keys.any { s.contains(it) }
    // Branches are tried in order and the first match wins. For example, a name containing both
    // "поп" and "рок" maps to "bolt", not "star". Names matching nothing get "headphones".
    return when {
        m("рок", "метал", "панк", "гранж", "хардкор", "кор") -> "bolt"
        m("рэп", "хип", "трэп", "фонк", "дрилл") -> "mic"
        m("джаз", "блюз", "соул", "лаундж", "чил", "эмбиент", "нью-эйдж", "медитац") -> "night"
        m("класс", "фортепиано", "оркестр", "опера", "инструмент", "саундтрек") -> "piano"
        m("электрон", "хаус", "техно", "транс", "дабстеп", "драм", "диско", "танц", "edm") -> "headphones"
        m("поп", "k-pop", "эстрад") -> "star"
        m("детск", "романс", "любов") -> "heart"
        m("шансон", "ретро", "кантри", "фолк", "народ", "авторск") -> "radio"
        m("музыка", "латин", "регги", "мир") -> "public"
        m("спорт", "фитнес", "трениров") -> "fitness"
        else -> "headphones"
    }
}

/**
 * The keys here must match the strings produced by genreIconKey or stored in Collection.icon.
 * Anything else shows MusicNote.
 */
private fun collectionIcon(k: String?): ImageVector = when (k) {
    "headphones" -> Icons.Rounded.Headphones
    "public" -> Icons.Rounded.Public
    "fitness" -> Icons.Rounded.FitnessCenter
    "mic" -> Icons.Rounded.Mic
    "bolt" -> Icons.Rounded.ElectricBolt
    "star" -> Icons.Rounded.Star
    "heart" -> Icons.Rounded.Favorite
    "night" -> Icons.Rounded.NightsStay
    "piano" -> Icons.Rounded.Piano
    "radio" -> Icons.Rounded.Radio
    else -> Icons.Rounded.MusicNote
}

/**
 * Picks the Russian plural form from the last two digits. For example, 1 and 21 give "трек", 3
 * gives "трека", and 11, 112 and 5 give "треков". Negative n falls through to "треков".
 */
fun tracksCount(n: Int): String {
    val w = when {
        // The teens check must come first, or 11 would match the n % 10 == 1 branch.
        n % 100 in 11..14 -> "треков"
        n % 10 == 1 -> "трек"
        n % 10 in 2..4 -> "трека"
        else -> "треков"
    }
    return "$n $w"
}

/** Лента «Для вас». */
@Composable
fun ForYouRow(tracks: List<Track>, state: LazyListState, player: PlayerConnection) {
    // Returns before drawing the title, so no "Для вас" header appears for an empty feed.
    if (tracks.isEmpty()) return
    SectionTitle("Для вас")
    LazyRow(state = state, contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Track ids key the items, so they must be unique in the list. Each card is handed the
        // shared PlayerConnection.
        itemsIndexed(tracks, key = { _, t -> t.id }) { i, t ->
            TrackCard(t, player)
        }
    }
}

/** Ряд «Топ исполнителей». */
@Composable
fun TopArtistsRow(artists: List<TopArtist>, state: LazyListState, onOpen: (String) -> Unit) {
    // Hides both the row and its header when there are no artists.
    if (artists.isEmpty()) return
    SectionTitle("Топ исполнителей")
    LazyRow(state = state, contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // Artists are keyed by name, so names must be unique in the list. The tapped artist's name
        // is passed to onOpen through ArtistCard.
        itemsIndexed(artists, key = { _, a -> a.name }) { _, a -> ArtistCard(a, onOpen) }
    }
}
