/*
 * Draws an on-screen keyboard for text entry and lays out a screen around it. TvKeyboard picks one
 * of four fixed 44-key tables from the shift and language flags, cuts the table into rows of
 * KEY_COLUMNS keys, and reports every press through callbacks. The caller therefore owns the typed
 * text, the shift state and the layout state. Key sizes come from rememberKeyMetrics, and
 * KeyboardScreen places caller content above and below the keyboard, either in one scrolling
 * column or with the keyboard pinned to the bottom.
 */
package com.dalvatec.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.isTv
import java.util.Locale

/**
 * Экранная клавиатура: ряды символов текущей раскладки и нижний ряд с регистром,
 * переключением раскладки, пробелом, удалением и OK.
 */
@Composable
fun TvKeyboard(
    shift: Boolean,
    isRussian: Boolean = true,
    onChar: (String) -> Unit,
    onBackspace: () -> Unit,
    onSpace: () -> Unit,
    onSubmit: () -> Unit,
    onShiftToggle: () -> Unit,
    onLayoutToggle: () -> Unit,
    modifier: Modifier = Modifier,
    firstKeyFocus: FocusRequester? = null,
    okFocus: FocusRequester? = null,
) {
    // The sizes are recomputed only when the screen height changes, so recomposing on every key
    // press keeps the same metrics object.
    val metrics = rememberKeyMetrics()
    // Language is tested before case, so shift only chooses the case inside the chosen language;
    // for example, isRussian = false and shift = true gives LAT_UPPER.
    val rows = when {
        isRussian && shift -> RU_UPPER
        isRussian -> RU_LOWER
        shift -> LAT_UPPER
        else -> LAT_LOWER
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(metrics.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Ряды по KEY_COLUMNS клавиш.
        val rowCount = rows.size / KEY_COLUMNS
        // Integer division: every table has 44 keys, so 44 / 11 gives 4 rows, and any keys past
        // the last full row would not be drawn.
        for (r in 0 until rowCount) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(metrics.gap), verticalAlignment = Alignment.Top) {
                for (col in 0 until KEY_COLUMNS) {
                    val ch = rows[r * KEY_COLUMNS + col]
                    // Only the top-left key, which is "1" in every table, gets firstKeyFocus, and
                    // only when the caller passes a requester.
                    val firstMod = if (r == 0 && col == 0 && firstKeyFocus != null) Modifier.focusRequester(firstKeyFocus) else Modifier
                    // weight(1f) lets all 11 keys share the row width equally after the gaps. Each
                    // lambda captures its own ch, so a press sends exactly that key's string.
                    KeyButton(label = ch, metrics = metrics, modifier = Modifier.weight(1f).then(firstMod)) { onChar(ch) }
                }
            }
        }

        // Нижний ряд: регистр, раскладка, пробел, удаление и OK.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(metrics.gap), verticalAlignment = Alignment.Top) {
            // Bottom-row weights add up to 9.2 (1.6 + 1.8 + 3 + 1.2 + 1.6), so the space bar gets
            // 3/9.2 of the width, about a third, no matter how the character rows are split.
            IconKeyButton(Icons.Filled.KeyboardArrowUp, "Регистр", metrics = metrics, modifier = Modifier.weight(1.6f), onClick = onShiftToggle)
            // The label shows the current layout, not the one a press switches to; the caller
            // flips isRussian in onLayoutToggle.
            KeyButton(label = if (isRussian) "RU" else "EN", metrics = metrics, modifier = Modifier.weight(1.8f), highlight = false, onClick = onLayoutToggle)
            KeyButton(label = "Пробел", metrics = metrics, modifier = Modifier.weight(3f), onClick = onSpace)
            IconKeyButton(Icons.AutoMirrored.Filled.Backspace, "Удалить", metrics = metrics, modifier = Modifier.weight(1.2f), onClick = onBackspace)
            // OK is the only highlighted key, and okFocus is attached only when given, so the
            // caller can jump focus straight to submit.
            KeyButton(label = "OK", metrics = metrics, modifier = Modifier.weight(1.6f).let { if (okFocus != null) it.focusRequester(okFocus) else it }, highlight = true, onClick = onSubmit)
        }
    }
}

/**
 * Each table must hold a multiple of this many entries, because TvKeyboard reads key r *
 * KEY_COLUMNS + col.
 */
private const val KEY_COLUMNS = 11

// Латиница: цифровой ряд, QWERTY и символы для e-mail.
private val LAT_LOWER = listOf(
    "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "@",
    "q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "-",
    "a", "s", "d", "f", "g", "h", "j", "k", "l", "_", "'",
    "z", "x", "c", "v", "b", "n", "m", ".", ",", ":", "!",
)
/**
 * Locale.ROOT keeps case mapping independent of the device language. Digits and symbols map to
 * themselves, for example "@" stays "@", so the upper table keeps every key in the same position.
 */
private val LAT_UPPER = LAT_LOWER.map { it.uppercase(Locale.ROOT) }

// Русская раскладка ЙЦУКЕН с цифровым рядом.
private val RU_LOWER = listOf(
    "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "ё",
    "й", "ц", "у", "к", "е", "н", "г", "ш", "щ", "з", "х",
    "ф", "ы", "в", "а", "п", "р", "о", "л", "д", "ж", "э",
    "я", "ч", "с", "м", "и", "т", "ь", "ъ", "б", "ю", "-",
)
/**
 * The same mapping applies to Cyrillic, for example "ё" becomes "Ё", and the digit row is
 * unchanged.
 */
private val RU_UPPER = RU_LOWER.map { it.uppercase(Locale.ROOT) }

/**
 * One instance is shared by every key of a keyboard, so text keys and icon keys get the same
 * height and gaps.
 */
private data class KeyMetrics(
    val height: Dp,
    val gap: Dp,
    val font: TextUnit,
    val icon: Dp,
)

/** Размеры клавиш: фиксированные на TV, на телефоне зависят от высоты экрана. */
@Composable
private fun rememberKeyMetrics(): KeyMetrics {
    val context = LocalContext.current
    val heightDp = LocalConfiguration.current.screenHeightDp
    /**
     * heightDp is the only remember key, so the TV check runs again only when the screen height
     * changes.
     */
    return remember(heightDp) {
        if (isTv(context)) {
            KeyMetrics(
                height = 52.dp,
                gap = 6.dp,
                font = 16.sp,
                icon = 22.dp,
            )
        } else {
            // Телефон: высота клавиш зависит от высоты экрана.
            KeyMetrics(
                height = (heightDp * 0.075f).coerceIn(44f, 64f).dp,
                gap = 5.dp,
                font = 20.sp,
                icon = 26.dp,
            )
        }
    }
}

/**
 * Раскладка экрана с экранной клавиатурой: на TV всё в одном прокручиваемом столбце,
 * на телефоне содержимое прокручивается, а клавиатура закреплена внизу.
 */
@Composable
fun KeyboardScreen(
    modifier: Modifier = Modifier,
    top: @Composable ColumnScope.() -> Unit,
    bottom: @Composable ColumnScope.() -> Unit = emptyBottomContent,
    keyboard: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // There is no remember key, so the device type is decided once for the life of this
    // composition.
    val onTv = remember { isTv(context) }

    if (onTv) {
        // On TV the keyboard sits between top and bottom, and all three scroll together in one
        // column.
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = screenGutter, top = 0.dp, end = screenGutter, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            top()
            keyboard()
            bottom()
        }
    } else {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this column whatever height is left after the keyboard Box is
            // measured, so only the content scrolls. Here bottom follows top directly instead of
            // coming after the keyboard.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = screenGutter, top = 0.dp, end = screenGutter, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                top()
                bottom()
            }
            // navigationBarsPadding keeps the keys clear of the system navigation bar at the
            // screen's edge.
            Box(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                keyboard()
            }
        }
    }
}

/**
 * A text key. highlight switches it to the brand red with a bold white label, which TvKeyboard
 * uses only for OK.
 */
@Composable
private fun KeyButton(
    label: String,
    modifier: Modifier = Modifier,
    highlight: Boolean = false,
    metrics: KeyMetrics,
    onClick: () -> Unit,
) {
    // focusedScale = 1f keeps a focused key at its size, so it does not spill over neighbours only
    // metrics.gap apart.
    Button(
        onClick = onClick,
        modifier = modifier.height(metrics.height),
        scale = ButtonDefaults.scale(focusedScale = 1f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = if (highlight) DalvaTecRed else ink.card,
            focusedContainerColor = if (highlight) Color(0xFFFF2030) else ink.content.copy(alpha = 0.25f),
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // With contentPadding at zero, the Box fills the whole key, so the label is centred on the
        // full key rather than on a padded inner area.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(label, color = if (highlight) Color.White else ink.content, fontSize = metrics.font, fontWeight = if (highlight) FontWeight.Bold else FontWeight.Medium)
        }
    }
}

/**
 * An icon key with the same height, shape, scale and colours as a plain KeyButton. It has no
 * highlight option, so it always matches the unhighlighted keys beside it.
 */
@Composable
private fun IconKeyButton(
    icon: ImageVector,
    contentDescription: String,
    modifier: Modifier = Modifier,
    metrics: KeyMetrics,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(metrics.height),
        scale = ButtonDefaults.scale(focusedScale = 1f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = ink.card,
            focusedContainerColor = ink.content.copy(alpha = 0.25f),
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The icon size comes from metrics.icon, so on a phone it is 26 dp while the key
            // height varies from 44 to 64 dp.
            Icon(icon, contentDescription = contentDescription, modifier = Modifier.size(metrics.icon), tint = ink.content)
        }
    }
}
