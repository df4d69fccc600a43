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
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.common.HoldSafeConfirmDialog
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.util.TrimBlackBars
import com.dalvatec.app.util.rowCardWidth

/** Ряд «Продолжить просмотр» на главном экране. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContinueRow(
    items: List<PlaybackState>,
    onClick: (PlaybackState) -> Unit,
    modifier: Modifier = Modifier,
    onRemove: ((PlaybackState) -> Unit)? = null,
    firstCardFocus: FocusRequester? = null,
    /** Фокус-цель для UP из любой карточки ряда. */
    allCardsUpFocus: FocusRequester? = null,
    /** Обработчик DPAD_LEFT для крайней левой карточки. */
    firstCardLeftAction: (() -> Unit)? = null,
    onAnyFocus: (() -> Unit)? = null,
    onCardFocused: ((FocusRequester) -> Unit)? = null,
    cardWidth: Dp = rowCardWidth(180.dp),
) {
    val listState = rememberLazyListState()
    // Когда меняется первая карточка, прокручиваем ряд к самому старту.
    val firstId = items.firstOrNull()?.collapsId
    // Keyed on the head item's id, so it also runs on first composition. Waiting one frame lets
    // the new items apply before the scroll position is read.
    LaunchedEffect(firstId) {
        // Ждём кадр, затем сбрасываем прокрутку.
        withFrameNanos { }
        // Scrolls only when the row is away from the start, so an unchanged position is never
        // re-scrolled.
        if (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) {
            listState.scrollToItem(0)
        }
    }

    // Карточки при фокусе подтягиваются к левому краю с отступом screenGutter.
    val spec = rememberStartAlignedBringIntoViewSpec(screenGutter)

    // Карточка, для которой открыт диалог удаления.
    val removing = remember { mutableStateOf<PlaybackState?>(null) }
    // pending-refocus: после скрытия карточки запоминаем её collapsId и индекс. Как только
    // items обновится (элемент исчез из списка), переносим фокус на соседнюю.
    val refocus = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Карта фокус-реквестеров по collapsId, чтобы на refocus достучаться до карточки через ключ.
    val cardFocus = remember { mutableMapOf<Int, FocusRequester>() }
    // A list of ids is compared by content, so the effect below restarts only when ids are added,
    // removed or reordered, not on every recomposition.
    val collapseIds = items.map { it.collapsId }
    // Runs whenever the ids change or a refocus request is set. If the hidden card is still in
    // items, the effect returns and runs again on the next ids change. The request is cleared only
    // once the card has left the list.
    LaunchedEffect(collapseIds, refocus.value) {
        val pending = refocus.value ?: return@LaunchedEffect
        val (targetCid, firstDeletedIndex) = pending
        // Карточка ещё в списке — ждём, пока она исчезнет.
        if (items.any { it.collapsId == targetCid }) return@LaunchedEffect
        // Элемент исчез. Целимся на позицию удалённого (= на следующий),
        // либо на предыдущий, если удалили последний.
        val targetIdx = firstDeletedIndex.coerceAtMost(items.lastIndex)
        // Clamping to lastIndex moves focus to the card that took the removed one's place, or to
        // the previous card if the last was removed. For example, removing index 2 of 5 targets
        // index 2 of the remaining 4, and removing index 4 of 5 targets index 3. On an empty list
        // lastIndex is -1, which is outside indices, so the request is dropped.
        val target = if (targetIdx in items.indices) items[targetIdx] else null
        if (target == null) {
            refocus.value = null
            return@LaunchedEffect
        }
        // Waits a frame so the target card is composed and its requester is attached before focus
        // is requested.
        withFrameNanos { }
        // requestFocus throws when the requester is not attached to a node, so a failure leaves
        // focus where it is. The request is cleared either way.
        runCatching { cardFocus[target.collapsId]?.requestFocus() }
        refocus.value = null
    }

    // Пока фокус внутри ряда, показываем ряд целиком (заголовок + LazyRow).
    val wholeRow = remember { BringIntoViewRequester() }
    val rowHasFocus = remember { mutableStateOf(false) }
    // Runs only when the flag flips. The row is brought into view once on entry, not on every card
    // move, and failures are ignored.
    LaunchedEffect(rowHasFocus.value) {
        if (rowHasFocus.value) {
            runCatching { wholeRow.bringIntoView() }
        }
    }

    // TV-диалог убрать (скрыть) из «Продолжить просмотр»
    removing.value?.let { s ->
        HoldSafeConfirmDialog(
            title = "Убрать из «Продолжить просмотр»?",
            text = "«${s.movieTitle}» останется в истории и вернётся в ряд, " +
                "когда вы снова начнёте смотреть.",
            confirmText = "Убрать",
            onConfirm = {
                removing.value = null
                // Запоминаем, куда перенести фокус; LaunchedEffect выше дождётся исчезновения
                // карточки из items и только потом поставит фокус на карточку на этой позиции.
                val idx = items.indexOfFirst { it.collapsId == s.collapsId }
                refocus.value = s.collapsId to idx.coerceAtLeast(0)
                onRemove?.invoke(s)
            },
            onDismiss = { removing.value = null },
        )
    }

    // hasFocus is true while any descendant card is focused, so the row stays in view while focus
    // moves between cards.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .bringIntoViewRequester(wholeRow)
            .onFocusChanged { rowHasFocus.value = it.hasFocus },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Заголовок секции: красный отрезок + иконка + текст.
        // focusProperties(canFocus=false) — заголовок не принимает фокус.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .focusProperties { canFocus = false }
                .padding(start = screenGutter, top = 0.dp, end = 0.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .width(4.dp)
                    .height(22.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(DalvaTecRed),
            )
            Spacer(Modifier.width(12.dp))
            Icon(
                imageVector = Icons.Filled.PlayCircle,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = ink.content,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Продолжить просмотр",
                color = ink.content,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // The start-aligned spec applies only to the LazyRow, not to the column around it.
        CompositionLocalProvider(LocalBringIntoViewSpec provides spec) {
        // When focus re-enters the row it returns to the last focused card. It falls back to
        // firstCardFocus, or to the default target when that is null.
        LazyRow(
            modifier = Modifier.focusRestorer(firstCardFocus ?: FocusRequester.Default),
            state = listState,
            contentPadding = PaddingValues(horizontal = screenGutter, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
                itemsIndexed(
                    items = items,
                    // Ключ — collapsId (по нему же ищется карточка в cardFocus).
                    key = { _, it -> it.collapsId },
                ) { idx, _ ->
                    with(
                        ContinueRowItemContent(
                            items, cardFocus, cardWidth, onClick, onRemove, firstCardFocus,
                            onAnyFocus, onCardFocused, allCardsUpFocus, firstCardLeftAction, removing,
                        ),
                    ) { invoke(idx) }
                }
        }
        }
    }
}

@Composable
internal fun ContinueCard(
    state: PlaybackState,
    cardWidth: Dp,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    // Сериал показывает «Сезон N · серия M».
    // Фоллбек по сезону/серии — если тип записи не известен.
    val isSeries = state.isSeries ?: (state.episode > 1 || state.season > 1)
    Column(
        modifier = Modifier.width(cardWidth),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
    // The caller's modifier goes on the Button, not on the outer Column. The focus requesters, key
    // handler and focus callbacks therefore attach to the focusable element, and the title and
    // subtitle stay outside it.
    Button(
        onClick = onClick,
        modifier = modifier
            .width(cardWidth)
            // 2:3 как постер
            .height(cardWidth * 1.5f)
            .onFocusChanged { focused = it.isFocused },
        onLongClick = onLongClick,
        scale = ButtonDefaults.scale(
            focusedScale = 1f,
        ),
        shape = ButtonDefaults.shape(
            shape = RoundedCornerShape(12.dp),
        ),
        colors = ButtonDefaults.colors(
            containerColor = ink.card,
            focusedContainerColor = ink.card,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Рамка фокуса: цветной фон под внутренним Box с отступом 3dp.
        val ringColor = if (focused) ink.focus else Color.Transparent
        // The 3.dp padding exposes the outer background as a focus ring. It is transparent when
        // unfocused, so the layout does not shift.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(12.dp))
                .background(ringColor)
                .padding(3.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(10.dp)),
            ) {
                // Постер фильма как фон карточки
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(state.moviePoster.replace("http://", "https://"))
                        .transformations(TrimBlackBars)
                        .build(),
                    contentDescription = state.movieTitle,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )

            // Иконка play в центре
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(52.dp)
                    .background(
                        if (focused) DalvaTecRed else Color.Black.copy(alpha = 0.55f),
                        RoundedCornerShape(26.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = Color.White,
                )
            }

            // Прогресс-бар снизу (минимум 2%)
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(5.dp)
                    .background(Color.Black.copy(alpha = 0.6f)),
            ) {
                // A progress of 0 still shows a 2% sliver, and values above 1 are capped at full
                // width.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(state.progress.coerceIn(0.02f, 1f))
                        .height(5.dp)
                        .background(DalvaTecRed),
                )
            }
        }
        }
    }
        Spacer(Modifier.height(6.dp))
        // Название фильма из PlaybackState
        Text(
            text = state.movieTitle,
            modifier = Modifier.padding(horizontal = 2.dp),
            color = ink.content,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Подпись: у сериала — «Сезон N · серия M»; у фильма — оставшееся время.
        Spacer(Modifier.height(2.dp))
        val subtitle = if (isSeries) "Сезон ${state.season} · серия ${state.episode}"
                       else remainingText(state)
        Text(
            text = subtitle,
            modifier = Modifier.padding(horizontal = 2.dp),
            color = ink.content.copy(alpha = 0.5f),
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** Сколько осталось посмотреть: «Осталось N ч M мин» / «Осталось N мин» / «Почти досмотрено».
 *  Считает из position/duration. Нет длительности — «Продолжить». */
internal fun remainingText(state: PlaybackState): String {
    // A zero or negative duration cannot give a remaining time, so a generic label is returned.
    if (state.durationMs <= 0L) return "Продолжить"
    // Integer division floors to whole minutes. For example, 7,200,000 ms total with 1,500,000 ms
    // watched leaves 95 minutes, shown as 1 h 35 min. A position past the duration clamps to 0.
    val leftMin = ((state.durationMs - state.positionMs).coerceAtLeast(0L) / 60_000L).toInt()
    return when {
        leftMin < 1 -> "Почти досмотрено"
        leftMin < 60 -> "Осталось $leftMin мин"
        else -> "Осталось ${leftMin / 60} ч ${leftMin % 60} мин"
    }
}

/** Фильтрация «Продолжить просмотр»:
 *  — записи без постера и скрытые вручную пропускаются;
 *  — фильм (без типа: серия и сезон не больше 1) — только если просмотрена хотя бы минута
 *    и он не досмотрен до конца; сериалы проходят всегда;
 *  — не больше 15 записей. */
fun continueItems(all: List<PlaybackState>): List<PlaybackState> {
    // Фильтруем пригодные записи: видимые, с постером; фильм — с начатым и не досмотренным просмотром.
    val visible = all.filter { state ->
        if (state.moviePoster.isBlank() || state.hidden) return@filter false
        // This is the inverse of the card's series fallback, so unknown entries are classified the
        // same way in both places.
        val isMovie = state.isSeries?.not()
            ?: (state.episode <= 1 && state.season <= 1)
        // Series always pass. A film passes only with at least 60,000 ms watched and not
        // isNearEnd.
        !isMovie || !(state.positionMs < 60_000L || state.isNearEnd())
    }

    // Filtering runs first, so the result is the first 15 eligible entries in input order.
    return visible
        .take(15)
}
