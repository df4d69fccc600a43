// A small stand-in for androidx.tv:tv-material, which is not served here. It keeps only the
// members this app calls, with the same names and parameter names, and hands the work on to
// androidx.compose.material3 and androidx.compose.foundation. This file: theme, text, icons,
// the plain Surface. The Button and its ButtonDefaults are in Button.kt beside it.
package androidx.tv.material3

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.material3.ColorScheme as M3ColorScheme
import androidx.compose.material3.MaterialTheme as M3Theme

@RequiresOptIn(message = "This tv-material API is experimental and likely to change or to be removed in the future.")
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

/**
 * The same local as material3's, so the content colour a tv Button or Surface provides also
 * reaches material3 components (and what material3 provides reaches tv Text and Icon).
 */
val LocalContentColor: ProvidableCompositionLocal<Color> = androidx.compose.material3.LocalContentColor

/** The tv type scale has the same fifteen styles as material3's, so it is material3's own. */
typealias Typography = androidx.compose.material3.Typography

/** Only the colours the app sets; the rest keep material3's dark defaults. */
fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    secondary: Color,
    onSecondary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
): M3ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary, onPrimary = onPrimary, secondary = secondary, onSecondary = onSecondary,
    background = background, onBackground = onBackground, surface = surface, onSurface = onSurface,
)

/** Only the colours the app sets; the rest keep material3's light defaults. */
fun lightColorScheme(
    primary: Color,
    onPrimary: Color,
    secondary: Color,
    onSecondary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
): M3ColorScheme = androidx.compose.material3.lightColorScheme(
    primary = primary, onPrimary = onPrimary, secondary = secondary, onSecondary = onSecondary,
    background = background, onBackground = onBackground, surface = surface, onSurface = onSurface,
)

/** Wraps material3's theme, so tv and material3 components read the same colours and type. */
@Composable
fun MaterialTheme(
    colorScheme: M3ColorScheme = M3Theme.colorScheme,
    typography: Typography = M3Theme.typography,
    content: @Composable () -> Unit,
) = M3Theme(colorScheme = colorScheme, typography = typography, content = content)

/**
 * Unspecified [color] falls back to the style's colour, then to [LocalContentColor], as in
 * tv-material (material3's Text resolves it that way through the shared local).
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = androidx.compose.material3.LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontFamily = fontFamily,
    letterSpacing = letterSpacing,
    textAlign = textAlign,
    lineHeight = lineHeight,
    overflow = overflow,
    softWrap = softWrap,
    maxLines = maxLines,
    onTextLayout = onTextLayout,
    style = style,
)

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)

/**
 * The non-interactive tv Surface: the theme's surface colour behind, onSurface as the content
 * colour, content laid out in a Box.
 */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    content: @Composable BoxScope.() -> Unit,
) = androidx.compose.material3.Surface(
    modifier = modifier,
    shape = shape,
    color = M3Theme.colorScheme.surface,
    contentColor = M3Theme.colorScheme.onSurface,
) {
    Box(propagateMinConstraints = true, content = content)
}
