/*
 * Builds the sound settings screen over the shared Sound object. It reads Sound's state directly
 * during composition: bands, levels, eqOn, bass, surround, loudness, speed and presetName. Every
 * user change goes back through Sound's setter methods, so these functions keep no state of their
 * own. SoundSheet picks the container by screen orientation, then arranges EqSection, Presets and
 * Extras inside it. Those sections are built from four custom widgets: EvenRow, Chip, BandSlider
 * and PillSlider, which turn layout space, taps and drags into values.
 */
package com.syreno.app.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.syreno.app.player.Sound
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Playback speed choices shown as chips; a chip is highlighted only when its value equals
 * Sound.speed exactly, so a speed outside this list highlights none.
 */
private val SPEEDS = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

/** Настройки звука: эквалайзер, усиление басов, объёмный звук, громкость, скорость.
 * Портрет — bottom sheet, ландшафт — полноэкранный диалог. */
@Composable
fun SoundSheet(onDismiss: () -> Unit) {
    // Orientation comes from LocalConfiguration, so a configuration change recomposes this
    // function and swaps between the dialog and the bottom sheet.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    if (landscape) {
        // usePlatformDefaultWidth = false lets the dialog fill the whole screen, and
        // decorFitsSystemWindows = false draws it under the system bars, which is why the content
        // column applies safeDrawingPadding.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 8.dp, vertical = 8.dp)) {
                    // Слева — заголовок и эквалайзер;
                    // усиление/объём/громкость/скорость — компактной колонкой справа.
                    Row(Modifier.weight(1f)) {
                        // The 1.3 : 1 weights give the equalizer column about 57% of the width
                        // (1.3 / 2.3) and the extras column the rest.
                        Column(Modifier.weight(1.3f).fillMaxHeight()) {
                            Header(onClose = onDismiss)
                            // Presets are turned off here because the landscape layout draws them
                            // as a separate full-width row under both columns.
                            EqSection(Modifier.weight(1f), presets = false)
                        }
                        Column(
                            Modifier.weight(1f).fillMaxHeight(),
                            verticalArrangement = Arrangement.SpaceEvenly,
                        ) { Extras(compact = true) }
                    }
                    // Пресеты — одной строкой на всю ширину.
                    if (Sound.bands.isNotEmpty()) Presets(oneRow = true)
                }
            }
        }
    } else {
        // skipPartiallyExpanded opens the sheet fully expanded instead of stopping at half height.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
        ) {
                // The portrait branch has no Header, so the reset button and the close button
                // appear only in the landscape dialog; the sheet is closed through
                // onDismissRequest.
                EqSection(Modifier)
                Extras()
        }
    }
}

@Composable
fun Header(onClose: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().padding(start = 24.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Звук", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
        TextButton(onClick = { Sound.reset() }) { Text("Сбросить") }
        if (onClose != null) {
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = "Закрыть")
            }
        }
    }
}

/** Полосы эквалайзера + пресеты. В ландшафте пресеты рисуются
 * отдельной нижней строкой на всю ширину (presets = false). */
@Composable
fun EqSection(modifier: Modifier, presets: Boolean = true) {
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().padding(start = 24.dp, end = 16.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Эквалайзер", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // The switch is disabled while Sound.bands is empty, so the equalizer cannot be
            // toggled before there are bands to adjust.
            Switch(checked = Sound.eqOn, onCheckedChange = { Sound.setEq(it) }, enabled = Sound.bands.isNotEmpty())
        }
        if (Sound.bands.isEmpty()) {
            Text(
                "Включите трек — и настроим",
                Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            if (presets) Presets(oneRow = false)
            Row(
                Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Sliders are matched to levels by band index; if levels is shorter than bands,
                // the missing entries show as 0 dB, and a change writes back to the same index
                // through setLevel.
                Sound.bands.forEachIndexed { i, hz ->
                    BandSlider(
                        db = Sound.levels.getOrElse(i) { 0f },
                        maxDb = Sound.maxDb,
                        label = freqLabel(hz),
                        active = Sound.eqOn,
                        onChange = { Sound.setLevel(i, it) },
                    )
                }
            }
        }
    }
}

@Composable
private fun Presets(oneRow: Boolean) {
    if (oneRow) {
        // Ландшафт: все пресеты в одну ровную строку на всю ширину.
        EvenRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Sound.presetNames().forEach { name ->
                Chip(name, name == Sound.presetName, compact = true) { Sound.applyPreset(name) }
            }
        }
    } else {
        // Портрет — сетка с переносами.
        FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Sound.presetNames().forEach { name ->
                Chip(name, name == Sound.presetName, compact = false) { Sound.applyPreset(name) }
            }
        }
    }
}

@Composable
fun Extras(compact: Boolean = false) {
    val v = if (compact) 4.dp else 16.dp
    Labeled("Усиление басов", Sound.bass, onChange = { Sound.changeBass(it) }, top = v)
    Labeled("Объёмный звук", Sound.surround, onChange = { Sound.changeSurround(it) }, top = v)
    // Loudness in 0..1 is shown as tenths of a decibel: 0.42 becomes 4.2 and is rounded to "+4
    // дБ".
    Labeled(
        "Громкость", Sound.loudness, onChange = { Sound.changeLoudness(it) },
        valueText = "+${(Sound.loudness * 10).roundToInt()} дБ",
        top = v,
    )

    Column {
        Text("Скорость", Modifier.padding(start = 24.dp, top = v), style = MaterialTheme.typography.titleMedium)
        // Скорости — ровной строкой на всю ширину.
        EvenRow(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = if (compact) 4.dp else 8.dp)) {
            // Each chip's label comes from speedText; tapping a chip passes that exact list value
            // to changeSpeed.
            SPEEDS.forEach { s ->
                Chip(speedText(s), selected = s == Sound.speed) { Sound.changeSpeed(s) }
            }
        }
    }
}

/** Строка, где каждой ячейке добавляется равная доля свободного места по ширине,
 * а элементы центрируются по высоте. */
@Composable
private fun EvenRow(modifier: Modifier, gap: Dp = 6.dp, content: @Composable () -> Unit) {
    // The policy is remembered per gap, so the same measuring logic is reused across
    // recompositions until the gap changes.
    val policy = remember(gap) {
        MeasurePolicy { measurables, constraints ->
            val gapPx = gap.roundToPx()
            // Each child's natural width is its max intrinsic width at the available height; the
            // chip labels use maxLines = 1, so this is the width of the unwrapped text plus
            // padding.
            val naturalWs = measurables.map { it.maxIntrinsicWidth(constraints.maxHeight) }
            val n = measurables.size
            // The space left after natural widths and gaps is split equally across the children.
            // For example, maxWidth 300 with widths 50, 60 and 70 and a 6 px gap gives (300 − 180
            // − 12) / 3 = 36 extra each. Integer division leaves any remainder at the right edge.
            // When the children do not fit, extra is clamped to 0 and they keep their natural
            // widths. n.coerceAtLeast(1) avoids division by zero when there are no children.
            val extra = ((constraints.maxWidth - naturalWs.sum() - (n - 1) * gapPx) / n.coerceAtLeast(1)).coerceAtLeast(0)
            val placeables = measurables.mapIndexed { i, m ->
                m.measure(Constraints.fixedWidth(naturalWs[i] + extra))
            }
            val height = placeables.maxOfOrNull { it.height } ?: 0
            layout(constraints.maxWidth, height) {
                var x = 0
                placeables.forEach { p ->
                    p.placeRelative(x, (height - p.height) / 2)
                    x += p.width + gapPx
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}

/** Чип-тоггл в стиле пилюли: выделенный — primary, иначе тонированный. */
@Composable
fun Chip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // The selected background is primary at 20% alpha, and the unselected one is white at 6%
    // alpha, a faint tint over the surface container.
    val bg = if (selected) cs.primary.copy(alpha = 0.20f) else Color.White.copy(alpha = 0.06f)
    Box(
        modifier
            .clip(AppShape.Pill)
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = if (compact) 8.dp else 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) cs.primary else cs.onSurfaceVariant,
            fontWeight = if (selected) FontWeight.SemiBold else null,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
    }
}

/** Вертикальный слайдер полосы: центр — 0 dB, вверх/вниз до ±maxDb.
 * onChange держим через rememberUpdatedState, чтобы жест видел актуальный обработчик. */
@Composable
private fun BandSlider(
    db: Float,
    maxDb: Float,
    label: String,
    active: Boolean,
    onChange: (Float) -> Unit,
) {
    // The pointerInput blocks below restart only when maxDb changes, so they read the handler
    // through this State to always call the latest onChange.
    val onChangeState = rememberUpdatedState(onChange)
    val brush = if (active) LogoGradient else SolidColor(Color.White.copy(alpha = 0.25f))
    Column(
        Modifier.width(44.dp).fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The top label shows the level rounded to whole dB, with a "+" for positive values; 0 and
        // negative values show no sign or their own minus.
        Text("${if (db > 0) "+" else ""}${db.roundToInt()}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Box(
            Modifier
                .weight(1f)
                .width(44.dp)
                .padding(vertical = 6.dp)
                .pointerInput(maxDb) {
                    // Высота y → dB: верх +maxDb, низ −maxDb (линейно).
                    fun toDb(y: Float): Float = ((0.5f - y / size.height) * 2f * maxDb).coerceIn(-maxDb, maxDb)
                    // Both drag start and drag movement map the pointer's y linearly to dB, with
                    // the top at +maxDb and the bottom at −maxDb. For example, with a 200 px
                    // height and maxDb 12, y = 50 gives (0.5 − 0.25) × 2 × 12 = +6 dB, and points
                    // outside the box are clamped to the range.
                    detectVerticalDragGestures(
                        onDragStart = { p -> onChangeState.value(toDb(p.y)) },
                        onVerticalDrag = { change, _ -> onChangeState.value(toDb(change.position.y)) },
                    )
                }
                .pointerInput(maxDb) {
                    // Taps use the same y-to-dB mapping in a separate pointerInput, so a single
                    // tap sets the level without requiring a drag.
                    detectTapGestures(onTap = { p -> onChangeState.value(((0.5f - p.y / size.height) * 2f * maxDb).coerceIn(-maxDb, maxDb)) })
                },
            contentAlignment = Alignment.Center,
        ) {
            // Канал.
            Box(Modifier.width(10.dp).fillMaxHeight().clip(AppShape.Pill).background(Color.White.copy(alpha = 0.10f)))
            // Заливка от центра (0 dB) к текущему значению.
            Column(Modifier.width(10.dp).fillMaxHeight()) {
                // f is the fill's share of the column height, measured from the center. For
                // example, db = 6 with maxDb = 12 gives 0.25, so the fill runs from a quarter of
                // the way down to the middle. It is capped at 0.5 so an out-of-range level never
                // draws past the end of the track.
                val f = (abs(db) / maxDb / 2f).coerceIn(0f, 0.5f)
                if (db >= 0) {
                    // Compose requires weights greater than 0, so the tiny addend keeps this
                    // spacer valid when f reaches 0.5 at ±maxDb.
                    Spacer(Modifier.weight(0.5f - f + 0.0001f))
                    // At 0 dB, f is 0, and a zero-weight box is not allowed, so the fill is
                    // skipped entirely.
                    if (f > 0f) Box(Modifier.fillMaxWidth().weight(f).clip(AppShape.Pill).background(brush))
                    Spacer(Modifier.weight(0.5f))
                } else {
                    // This is the mirror image for negative levels: an empty top half, the fill
                    // going downward from the center, then the remaining bottom space.
                    Spacer(Modifier.weight(0.5f))
                    Box(Modifier.fillMaxWidth().weight(f).clip(AppShape.Pill).background(brush))
                    Spacer(Modifier.weight(0.5f - f + 0.0001f))
                }
            }
            // Ручка.
            Box(Modifier.width(22.dp).height(4.dp).clip(AppShape.Pill).background(Color.White.copy(alpha = 0.35f)))
        }
        // The frequency label comes from freqLabel, for example "1к" or "250".
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/** Подпись + джестовый слайдер (0..1). */
@Composable
private fun Labeled(title: String, value: Float, onChange: (Float) -> Unit, valueText: String = "${(value * 100).roundToInt()}%", top: Dp = 16.dp) {
    Column(Modifier.padding(horizontal = 24.dp).padding(top = top)) {
        Row {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text(valueText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        }
        PillSlider(value = value, onChange = onChange, modifier = Modifier.padding(top = 6.dp))
    }
}

/** Пилюльный слайдер 0..1: тонкий радиусный трек и заливка градиентом бренда. */
@Composable
private fun PillSlider(value: Float, onChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    // Both pointerInput blocks are keyed on Unit and never restart, so the current onChange is
    // read through this State instead of being captured once.
    val onChangeState = rememberUpdatedState(onChange)
    Box(
        modifier
            .fillMaxWidth()
            .height(28.dp)
            .pointerInput(Unit) {
                // The touch x divided by the width gives the value in 0..1, and drags past either
                // edge clamp to 0 or 1.
                detectTapGestures(onTap = { p -> onChangeState.value((p.x / size.width).coerceIn(0f, 1f)) })
            }
            .pointerInput(Unit) {
                detectHorizontalDragGestures(
                    onDragStart = { p -> onChangeState.value((p.x / size.width).coerceIn(0f, 1f)) },
                    onHorizontalDrag = { change, _ -> onChangeState.value((change.position.x / size.width).coerceIn(0f, 1f)) },
                )
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.fillMaxWidth().height(8.dp).clip(AppShape.Pill).background(Color.White.copy(alpha = 0.10f)), contentAlignment = Alignment.TopStart) {
            // The fill's width is the value as a fraction of the track, so 0.42 fills 42% of the
            // width from the start edge.
            Box(Modifier.fillMaxWidth(value).fillMaxHeight().clip(AppShape.Pill).background(LogoGradient))
        }
    }
}

/**
 * Frequencies from 1000 Hz up are shown in kHz with one truncated decimal, a comma separator and
 * no ".0". For example, 1000 gives "1к", 2500 gives "2,5к", 1250 gives "1,2к" and 14000 gives
 * "14к"; lower values stay plain numbers.
 */
private fun freqLabel(hz: Int): String =
    if (hz >= 1000) "${(hz / 100) / 10f}".removeSuffix(".0").replace('.', ',') + "к" else "$hz"

/**
 * A trailing ".0" is dropped and the decimal point becomes a comma: 1.0 gives "1×" and 1.25 gives
 * "1,25×".
 */
private fun speedText(v: Float): String = "${v}".removeSuffix(".0").replace('.', ',') + "×"
