package com.dalvatec.app.ui.home

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dalvatec.app.R
import com.dalvatec.app.data.model.CollectionCard
import com.dalvatec.app.util.TrimBlackBars

/**
 * Cover for a Collection card. Two modes, keyed off whether any posters
 * are present:
 *
 * 1. Has artwork  → the first poster as a darkened, cover-cropped
 *    backdrop (blurred on API 31+), up to three tilted posters receding
 *    off the right edge, and a left-heavy scrim so the wordmark stays
 *    legible.
 * 2. No artwork   → a gradient keyed off the collection name plus the
 *    centred wordmark, so an empty collection is still a styled tile.
 *
 * Either way the title is rendered by [FittedTitle] in the look picked by
 * the collection's style key.
 */
@Composable
fun CollectionCover(collection: CollectionCard, modifier: Modifier = Modifier) {
    // Every URL forced to https.
    val posters = collection.posters
        .orEmpty()
        .filter { it.isNotBlank() }
        .map { it.replace("http://", "https://") }
    // Keyed on style and colour so the regex check and colour parsing are not redone on every
    // recomposition.
    val spec = remember(collection.style, collection.color) {
        titleSpecFor(collection.style, collection.color)
    }

    // w and h are the card's own size, and every offset and size below is a fraction of them.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val w = maxWidth
        val h = maxHeight

        if (posters.isEmpty()) {
            // No artwork: keep a name-keyed gradient so the tile isn't a void.
            val hue = collection.name.hashCode().mod(360)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.hsl(hue.toFloat(), 0.60f, 0.35f),
                                Color.hsl(((hue + 40) % 360).toFloat(), 0.70f, 0.20f),
                            )
                        )
                    )
            )
            // Centred in an 86 % × 62 % box. With artwork, the title instead takes the left 37 %
            // so it stays clear of the covers.
            FittedTitle(
                text = spec.text(collection.name),
                style = spec.style,
                modifier = Modifier.align(Alignment.Center).size(w * 0.86f, h * 0.62f),
                center = true,
            )
            CountBadge(collection.count, Modifier.align(Alignment.BottomStart))
            // Returning here keeps the backdrop, covers and scrim out of the artwork-free tile.
            return@BoxWithConstraints
        }

        // ── Backdrop: first poster, de-bordered + cover-filled ─────────────
        //
        // Blur needs RenderEffect (API 31+); below that the backdrop is
        // drawn unblurred at half opacity instead.
        val canBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        val context = LocalContext.current

        // Scales RGB to 45 % and leaves alpha untouched, darkening the backdrop under the covers
        // and scrim.
        val backdropFilter = ColorFilter.colorMatrix(
            ColorMatrix().apply { setToScale(0.45f, 0.45f, 0.45f, 1f) }
        )
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(posters.first())
                .transformations(TrimBlackBars)
                .build(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            colorFilter = backdropFilter,
            alpha = if (canBlur) 1f else 0.5f,
            modifier = Modifier
                .fillMaxSize()
                .then(if (canBlur) Modifier.blur(14.dp) else Modifier),
        )

        // ── Covers, receding off the right edge ────────────────────────────
        //
        // Covers are sized by the banner's height, with a 2:3 aspect
        // setting the width.
        val coverH = h * 0.72f
        // Example: on a 1000×300 banner the cover is 216 tall and 144 wide. The lead cover sits at
        // x = 1000 − 144 − 300 = 556, y = 39. The trailing cover sits at x = 786, y = 51.
        val coverW = coverH * (2f / 3f)

        // (inset from the right edge as a fraction of width, rotation°,
        // brightness) — lead 100 %, middle 85 %, trailing 70 %.
        val layout = listOf(
            Triple(0.30f, -4f, 1.00f),
            Triple(0.18f, 3f, 0.85f),
            Triple(0.07f, 8f, 0.70f),
        )
        // take(3) matches the three layout rows, so layout[i] is always in range. The reversal
        // draws index 2 first and index 0 last.
        posters.take(3)
            .mapIndexed { i, url -> i to url }
            .reversed() // draw back-to-front so the lead lands on top
            .forEach { (i, url) ->
                val (x, deg, brightness) = layout[i]
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(url)
                        .transformations(TrimBlackBars)
                        .build(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    colorFilter = if (brightness < 1f) ColorFilter.colorMatrix(
                        ColorMatrix().apply { setToScale(brightness, brightness, brightness, 1f) }
                    ) else null,
                    modifier = Modifier
                        .offset(
                            // Right-aligned, pulled left by the inset; each
                            // later cover sits a little lower.
                            x = (w - coverW) - (w * x),
                            y = h * 0.13f + h * 0.02f * i,
                        )
                        .size(coverW, coverH)
                        .rotate(deg)
                        .shadow(8.dp, RoundedCornerShape(6.dp))
                        .clip(RoundedCornerShape(6.dp)),
                )
            }

        // Scrim: opaque over the title's left side, transparent to the right.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0.00f to Color.Black.copy(alpha = 0.80f),
                        0.40f to Color.Black.copy(alpha = 0.55f),
                        0.55f to Color.Transparent,
                    )
                )
        )

        // ── Wordmark, left of the cards ────────────────────────────────────
        FittedTitle(
            text = spec.text(collection.name),
            style = spec.style,
            modifier = Modifier
                .offset(w * 0.05f, h * 0.08f)
                .size(w * 0.37f, h * 0.64f),
        )

        // Drawn last so the scrim never darkens the badge.
        CountBadge(collection.count, Modifier.align(Alignment.BottomStart))
    }
}

@Composable
private fun CountBadge(count: Int, modifier: Modifier) {
    // The first padding spaces the badge off the card's corner. The second pads the text inside
    // the white background.
    Box(
        modifier = modifier
            .padding(8.dp)
            .background(Color.White.copy(alpha = 0.92f), RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        Text(
            text = count.toString(),
            color = Color(0xFF141414),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The collection name at the largest size that fits its box: every word
 * must fit the box's width on a single line, and the wrapped text must fit
 * the box's height. Both checks are monotone in the size, so the size is
 * found by binary search between 8 sp and half the box height (capped
 * at 40).
 */
@Composable
private fun FittedTitle(
    text: String,
    style: TextStyle,
    modifier: Modifier,
    center: Boolean = false,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = if (center) Alignment.Center else Alignment.CenterStart,
    ) {
        val maxW = constraints.maxWidth
        val maxH = constraints.maxHeight
        // Splitting on single spaces leaves empty entries for repeated spaces, and the filter
        // drops them so they never count as words.
        val words = remember(text) { text.split(' ').filter { it.isNotBlank() } }

        // Recomputed only when the text, style or box size changes, since each probe runs several
        // text measurements. The search keeps the rule that lo always fits once the 8 sp check
        // passes, and hi is never tested, so the result lands within 0.5 sp below the largest
        // fitting size.
        val sizeSp = remember(text, style, maxW, maxH) {
            // Upper bound: half the box height, capped at 40.
            val maxSp = with(density) { (maxH / 2).toDp().value }.coerceAtMost(40f)
            var lo = 8f
            var hi = maxSp
            // If even 8 sp overflows, the search is skipped and lo stays 8, so the title may
            // overflow rather than shrink further.
            if (fits(style, words, measurer, text, maxW, maxH, lo)) {
                // Search down to a 0.5 sp resolution.
                while (hi - lo > 0.5f) {
                    val mid = (lo + hi) / 2f
                    // From 8 to 40 the gap halves each pass, taking about six probes to get under
                    // 0.5 sp.
                    if (fits(style, words, measurer, text, maxW, maxH, mid)) lo = mid else hi = mid
                }
            }
            // If even 8 sp does not fit, 8 sp is used anyway.
            lo
        }

        Text(
            text = text,
            style = style.copy(
                fontSize = sizeSp.sp,
                textAlign = if (center) TextAlign.Center else TextAlign.Start,
            ),
        )
    }
}

/**
 * Whether [text] at [sizeSp] fits: each word on a single line within
 * [maxW], and the text wrapped at [maxW] within [maxH].
 */
private fun fits(
    style: TextStyle,
    words: List<String>,
    measurer: TextMeasurer,
    text: String,
    maxW: Int,
    maxH: Int,
    sizeSp: Float,
): Boolean {
    val sizedStyle = style.copy(fontSize = sizeSp.sp)
    // A word wider than the box can never fit by wrapping.
    for (w in words) {
        // Measured unwrapped so a long word's full width is compared. Otherwise the measurer would
        // break it across lines and it would wrongly pass.
        if (measurer.measure(w, sizedStyle, softWrap = false, maxLines = 1).size.width > maxW) return false
    }
    // The wrapped height is checked at the same width, so the line height of 1.08 em and any
    // uppercasing in the text both count.
    return measurer.measure(text, sizedStyle, constraints = Constraints(maxWidth = maxW))
        .size.height <= maxH
}

// A title look: font, default colour (ARGB), whether the name is
// uppercased, whether the shadow is a glow in the title's colour, and
// letter spacing in em.
private data class TitleLook(
    val font: FontFamily,
    val color: Long,
    val upper: Boolean,
    val glow: Boolean,
    val spacing: Float = 0f,
)

// Title faces bundled in res/font.
private val Unbounded = FontFamily(Font(R.font.unbounded_bold))
private val Lobster = FontFamily(Font(R.font.lobster))
private val WetPaint = FontFamily(Font(R.font.rubik_wet_paint))
private val MarckScript = FontFamily(Font(R.font.marck_script))
private val RubikDirt = FontFamily(Font(R.font.rubik_dirt))
private val Oswald = FontFamily(Font(R.font.oswald_bold))
private val RussoOne = FontFamily(Font(R.font.russo_one))
private val Stalinist = FontFamily(Font(R.font.stalinist_one))
private val Ruslan = FontFamily(Font(R.font.ruslan_display))
private val Pacifico = FontFamily(Font(R.font.pacifico))
private val KellySlab = FontFamily(Font(R.font.kelly_slab))
private val Jura = FontFamily(Font(R.font.jura_bold))

private val looks = mapOf(
    "space" to TitleLook(Unbounded, 0xFF9FD8FF.toLong(), upper = true, glow = true, spacing = 0.04f),
    "scifi" to TitleLook(Unbounded, 0xFF7DFFC4.toLong(), upper = true, glow = true, spacing = 0.04f),
    "horror" to TitleLook(WetPaint, 0xFFA6E36A.toLong(), upper = true, glow = false),
    "script" to TitleLook(MarckScript, 0xFFFF9FB6.toLong(), upper = false, glow = true),
    "holiday" to TitleLook(Lobster, 0xFFFFD54A.toLong(), upper = false, glow = true),
    "rugged" to TitleLook(RubikDirt, 0xFFF5B041.toLong(), upper = true, glow = false),
    "brand" to TitleLook(Oswald, 0xFFFFFFFF.toLong(), upper = true, glow = false, spacing = 0.02f),
    "sport" to TitleLook(RussoOne, 0xFFFFFFFF.toLong(), upper = true, glow = false),
    "ussr" to TitleLook(Stalinist, 0xFFFFD54A.toLong(), upper = true, glow = false),
    "legend" to TitleLook(Ruslan, 0xFFE8C26A.toLong(), upper = false, glow = true),
    "fun" to TitleLook(Pacifico, 0xFFFFD54A.toLong(), upper = false, glow = false),
    "crime" to TitleLook(KellySlab, 0xFFE6C46A.toLong(), upper = true, glow = false),
    "doc" to TitleLook(Jura, 0xFFFFFFFF.toLong(), upper = true, glow = false, spacing = 0.03f),
)

// ── resolver ───────────────────────────────────────────────────────────────
private data class TitleSpec(val style: TextStyle, val upper: Boolean) {
    // uppercase() is locale-independent, so the same name always maps to the same text.
    fun text(name: String) = if (upper) name.uppercase() else name
}

private fun titleSpecFor(styleKey: String?, cssColor: String?): TitleSpec {
    // A null or unknown style key falls back to the "brand" look. getValue cannot throw because
    // "brand" is a literal key in looks.
    val look = looks[styleKey] ?: looks.getValue("brand")
    // A valid #RRGGBB colour on the collection overrides the look's own.
    val accent = cssColor
        ?.takeIf { Regex("#[0-9a-fA-F]{6}").matches(it) }
        ?.let { Color(android.graphics.Color.parseColor(it)) }
        ?: Color(look.color)
    val shadow = when {
        // Checked before glow, so "ussr" always gets a hard red drop shadow whatever the accent
        // colour.
        styleKey == "ussr" -> Shadow(Color(0xFFB3121B), Offset(0f, 3f))
        // The glow takes the accent, so a per-collection colour override also tints the glow.
        look.glow -> Shadow(accent.copy(alpha = 0.55f), Offset.Zero, blurRadius = 6f)
        else -> Shadow(Color.Black.copy(alpha = 0.8f), Offset(0f, 2f), blurRadius = 8f)
    }
    return TitleSpec(
        TextStyle(
            color = accent, fontFamily = look.font,
            letterSpacing = look.spacing.em, lineHeight = 1.08.em,
            shadow = shadow,
        ),
        look.upper,
    )
}
