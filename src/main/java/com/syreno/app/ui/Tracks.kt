package com.syreno.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.syreno.app.R
import com.syreno.app.data.Downloads
import com.syreno.app.data.Library
import com.syreno.app.data.Track
import com.syreno.app.player.PlayerConnection

// Дополнительный нижний отступ содержимого списка.
val LocalBottomInset: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }

/* ── Единый компонент трек-листа ────────────────────────────────────────────── */
// Общий список треков: зона контента заполняет экран, чтобы индикатор и сообщение
// пустоты центрировались в видимой области, а не внутри прокручиваемого списка.
// Треки гуляют по списку, лоадер стоит на месте.
@Composable
fun TrackList(
    tracks: List<Track>,
    player: PlayerConnection,
    library: Library,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    message: String? = null,
    onRetry: (() -> Unit)? = null,
    /** Контент над списком (строка фильтров): прокручивается вместе со списком. */
    header: (@Composable () -> Unit)? = null,
    /** Сервис загрузок — рисует на каждой строке кнопку статуса скачивания. */
    downloads: Downloads? = null,
    /** Колбэк, когда доскроллили почти до конца — для догрузки следующих страниц. */
    onNearEnd: (() -> Unit)? = null,
    /** Контекст, из которого трек играет — очередь. По умолчанию сам список. */
    queue: List<Track> = tracks,
    footer: (@Composable () -> Unit)? = null,
    /** Внешний стейт списка — чтобы экран сам следил за скроллом (догрузка страниц). */
    listState: LazyListState = rememberLazyListState(),
    /** Контент, когда список пуст и идёт не загрузка, а содержимое реально отсутствует
     *  (коллекция без треков, фильтры без совпадений). Лоадер при загрузке имеет приоритет. */
    empty: (@Composable () -> Unit)? = null,
    /** Пояснение к треку прямо в строке. Возвращает текст или null, если пояснения нет. */
    note: ((Track) -> String?)? = null,
    /** Дополнительный контент строки для трека, рядом с кнопкой скачивания. */
    trailing: (@Composable (Track) -> Unit)? = null,
) {
    // Догрузка при приближении конца: за 10 элементов до конца вызывается onNearEnd.
    if (onNearEnd != null) {
        // The derived state is rebuilt whenever the track count changes, so the check follows each
        // new page. With a header item and 50 tracks there are 51 items, and the check turns true
        // once the last visible index reaches 41. An empty list never counts as near the end.
        val nearEnd by remember(tracks.size) {
            derivedStateOf {
                // With no visible items this falls back to index 0.
                val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                tracks.isNotEmpty() && last >= listState.layoutInfo.totalItemsCount - 10
            }
        }
        // The effect is keyed on the flag, so the callback runs when the flag becomes true, not on
        // every scroll frame. It does not run again while the flag stays true.
        LaunchedEffect(nearEnd) { if (nearEnd) onNearEnd() }
    }
    // The inset is added on top of the fixed 8 dp, so the last rows can scroll clear of whatever
    // the inset reserves.
    val bottomInset = LocalBottomInset.current
    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(bottom = 8.dp + bottomInset),
        ) {
            // The header is a list item, so it scrolls away with the rows and also counts toward
            // totalItemsCount in the near-end check.
            header?.let { item { it() } }

            // Keys are track ids, so every id in tracks must be unique, or the lazy list rejects
            // the duplicate key. The index i is a position in tracks but is passed as a position
            // in queue, so a custom queue must hold the same tracks in the same order.
            itemsIndexed(tracks, key = { _, t -> t.id }) { i, track ->
                TrackRow(
                    track = track,
                    active = track.id == player.currentId,
                    playing = player.isPlaying,
                    added = track.id in library.tracks,
                    onAdd = { library.toggleTrack(track) },
                    // Любой экран проигрывает из своей очереди, с позиции тапа.
                    onClick = { player.playFrom(queue, i) },
                    download = if (downloads != null || trailing != null) {
                        {
                            // The trailing content comes first, so the download button always sits
                            // at the far end of the row.
                            trailing?.invoke(track)
                            if (downloads != null) DownloadButton(track, downloads)
                        }
                    } else null,
                    note = note?.invoke(track),
                )
            }
            footer?.let { item { it() } }
        }

        // Лоадер — поверх списка, по центру видимой зоны.
        if (loading && tracks.isEmpty()) {
            // The branches run in priority order: loader, then the empty content, then the
            // message. Each applies only while tracks is empty. During loading with rows already
            // shown (paging), nothing is drawn over the list.
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        } else if (empty != null && tracks.isEmpty()) {
            Box(Modifier.align(Alignment.Center)) { empty() }
        } else if (message != null && tracks.isEmpty()) {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Without onRetry only the message text is shown.
                if (onRetry != null) {
                    TextButton(onClick = onRetry) { RetryLabel() }
                }
            }
        }
    }
}

// Заглушка пустого состояния: иконка в мягком круге + заголовок + пояснение.
@Composable
fun EmptyState(icon: ImageVector, title: String, text: String) {
    Column(
        modifier = Modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = .15f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.primary)
        }
        Text(
            title,
            modifier = Modifier.padding(top = 16.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text,
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Строка трека: обложка, название/исполнитель, длительность, кнопка «в избранное».
// На активном (сейчас играющем) треке обложка затемняется и поверх неё ходят индикаторы.
@Composable
private fun TrackRow(
    track: Track,
    active: Boolean,
    playing: Boolean,
    added: Boolean,
    onAdd: () -> Unit,
    onClick: () -> Unit,
    /** Кнопка статуса скачивания — живёт на строке, справа от «в избранное». */
    download: (@Composable () -> Unit)? = null,
    /** Пояснение в строке под исполнителем. */
    note: String? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            Cover(track.cover, 48.dp)
            // The overlay repeats the 48 dp size and the thumb shape that Cover uses by default,
            // so the dimming lines up exactly with the cover.
            if (active) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(AppShape.Thumb)
                        .background(Color.Black.copy(alpha = .5f)),
                    contentAlignment = Alignment.Center,
                ) { PlayingBars(playing) }
            }
        }
        Spacer(Modifier.width(12.dp))
        // Тексты занимают всё до длительности и кнопок.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(
                track.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Medium,
                color = if (active) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onBackground,
            )
            Text(
                track.artist,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Пояснение — под исполнителем, до двух строк.
            if (note != null) {
                Text(
                    note,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // Duration is in seconds, so it is converted to ms for formatTime. A zero or negative
        // value hides the label.
        if (track.duration > 0) {
            Text(
                formatTime(track.duration * 1000L),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        AddButton(added, onAdd)
        if (download != null) download()
    }
}

// Три столбика-эквалайзер ПОВЕРХ обложки. Цвет каждого — свой, по карусели HSV с разнесёнными
// фазами: столбики разноцветные и вместе идут по кругу, а каждый ещё и мигает в свой такт.
@Composable
private fun PlayingBars(playing: Boolean) {
    val tr = rememberInfiniteTransition(label = "bars")
    // The whole hue wheel turns once every 6 s. Each bar adds i·40° on top, wrapped by % 360. For
    // example, with midHue 300 the third bar gets (300 + 80) % 360 = 20.
    val midHue = tr.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(6000, easing = LinearEasing)),
        label = "hue",
    ).value

    Row(
        modifier = Modifier.size(20.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Inside infiniteRepeatable, a tween's delay is replayed on every iteration. Each
        // half-cycle therefore lasts 420, 600 and 780 ms, and the bars drift against each other
        // instead of keeping a fixed phase.
        listOf(0, 180, 360).forEachIndexed { i, delay ->
            val t = tr.animateFloat(
                0.3f, 1f,
                infiniteRepeatable(
                    tween(420, delayMillis = delay, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "bar",
            )
            // [hue] крутится, [i] разносит столбики по кругу. saturation 0.65 — спектр, но не кислота.
            val color = Color.hsv(
                hue = (midHue + i * 40f) % 360f,
                saturation = .65f,
                value = 1f,
            )
            // While paused, every bar holds a fixed height of 0.35. The bar animations and the hue
            // keep running, so the colors still cycle.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(if (playing) t.value else 0.35f)
                    .clip(AppShape.Pill)
                    .background(color),
            )
        }
    }
}

// Кнопка «в избранное»: галочка, когда уже добавлено.
@Composable
fun AddButton(added: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            imageVector = if (added) Icons.Rounded.Check else Icons.Rounded.Add,
            contentDescription = if (added) "Убрать из избранного" else "Добавить в избранное",
            tint = if (added) MaterialTheme.colorScheme.primary
                   else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// Кнопка скачивания. По клику ставит трек в очередь, кольцом показывает прогресс качания,
// галочкой — готово, своей иконкой — ошибка (повтор). Готовую галочку можно нажать,
// чтобы удалить файл из памяти — диалог просит подтверждения, чтобы не снести случайно.
@Composable
private fun DownloadButton(track: Track, downloads: Downloads) {
    // Подтверждение удаления — локально, у самой кнопки.
    var confirm by remember { mutableStateOf(false) }
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // A null status means downloads has no entry for this id, so the plain download button is
    // shown. On Failed, delete runs before enqueue, so the track is queued again from a reset
    // entry.
    when (val s = downloads.status[track.id]) {
        null -> IconButton(onClick = { downloads.enqueue(track) }) {
            Icon(Icons.Rounded.Download, contentDescription = "Скачать", tint = dim)
        }
        // Queued uses an indeterminate ring in the dim color. Loading with unknown progress uses
        // the default color, which keeps the two states apart.
        Downloads.Status.Queued -> Box(
            Modifier.size(48.dp), contentAlignment = Alignment.Center,
        ) { // ждёт очереди
            CircularProgressIndicator(Modifier.size(22.dp), color = dim, strokeWidth = 2.dp)
        }
        is Downloads.Status.Loading -> Box(
            Modifier.size(48.dp), contentAlignment = Alignment.Center,
        ) {
            // Прогресс неизвестен (< 0) — неопределённое кольцо.
            if (s.progress < 0f) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            } else {
                // The progress is passed as a lambda, so it is read when the ring draws.
                CircularProgressIndicator(
                    progress = { s.progress },
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
        // Готовый трек: галочка, а по клику — диалог «удалить из памяти?».
        Downloads.Status.Done -> IconButton(onClick = { confirm = true }) { DoneIcon() }
        // Ошибка — иконка повтора; по клику сбрасываем и ставим заново.
        Downloads.Status.Failed -> IconButton(onClick = {
            downloads.delete(track); downloads.enqueue(track)
        }) { RetryIcon() }
    }
    // The dialog sits outside the when block, so it is drawn even if the status changes while it
    // is open.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { DeleteTitle() },
            text = { DeleteText() },
            confirmButton = {
                TextButton(onClick = { downloads.delete(track); confirm = false }) {
                    DeleteConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { CancelLabel() }
            },
        )
    }
}

// Обложка грузится (шиммер), не вышла (фирма) или пришла (картинка).
@Composable
fun Cover(url: String, size: Dp, modifier: Modifier = Modifier, shape: Shape = AppShape.Thumb, pending: Boolean = false) {
    // A blank address or one containing "no-cover" counts as no cover. No image request is made
    // for it.
    val noCover = url.isBlank() || url.contains("no-cover")
    // Без реального адреса картинки нет и не будет — сразу фирма, а не вечный шиммер.
    // Состояние пересоздаётся только при смене адреса.
    var state by remember(url) { mutableStateOf(if (noCover) CoverState.Missing else CoverState.Loading) }
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            // Подложка под обложку.
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Шиммер — пока обложка грузится или ожидается (pending).
        if (state == CoverState.Loading || pending) Shimmer()
        // Фирма — когда обложки нет; при pending не рисуем.
        if (state == CoverState.Missing && !pending) BrandCover()
        // The image is declared last, so it draws over the shimmer and the brand placeholder in
        // the same box.
        if (!noCover) AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(url)
                // Плавное проявление вместо скачка с шиммера на обложку.
                .crossfade(true)
                .build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            // Картинка пришла — снимаем шиммер.
            onSuccess = { state = CoverState.Ready },
            // Ошибка загрузки — без обложки, следом встаёт фирма.
            onError = { state = CoverState.Missing },
        )
    }
}

// Бегущая полоса сквозь заглушку — «обложка грузится». Градиент скользит слева направо:
// бледная полоса первого цвета логотипа на фоне surfaceVariant.
@Composable
fun Shimmer(modifier: Modifier = Modifier) {
    val tr = rememberInfiniteTransition(label = "shimmer")
    // p runs from -1 to 2 while the band ends at w·p and is 0.6·w wide. For w = 100 the band spans
    // -160..-100 at the start and 140..200 at the end. It starts and finishes fully outside the
    // box, which leaves a blank gap between passes.
    val p by tr.animateFloat(
        initialValue = -1f, targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1300, easing = LinearEasing)),
        label = "x",
    )
    val base = MaterialTheme.colorScheme.surfaceVariant
    // first() throws on an empty list, so LogoColors must hold at least one color.
    val shine = LogoColors.first().copy(alpha = 0.22f)
    Box(
        modifier.fillMaxSize().drawWithCache {
            val w = size.width; val h = size.height
            // end uses the full height, so the band runs diagonally from the top-left toward the
            // bottom-right.
            val brush = Brush.linearGradient(
                colors = listOf(base, shine, base),
                start = Offset(w * p - w * .6f, 0f),
                end = Offset(w * p, h),
            )
            onDrawBehind { drawRect(brush) }
        },
    )
}

// Фирменная заглушка: логотип на фирменном градиенте, когда обложки нет.
@Composable
fun BrandCover(modifier: Modifier = Modifier) {
    Box(
        modifier.fillMaxSize().background(LogoGradient),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            tint = Color.White,
        )
    }
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Milliseconds become m:ss by integer division, and minutes do not roll over into hours. For
 * example, 3 725 000 ms gives s = 3725, which is "62:05". Sub-second parts are truncated.
 */
fun formatTime(ms: Long): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
