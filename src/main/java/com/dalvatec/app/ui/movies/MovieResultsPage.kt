/*
 * Shows a full-screen TV results grid: a header with the back button and either a title or a row
 * of sort chips, followed by "/ N", and a body that shows a skeleton, an error screen, an empty
 * message or a LazyColumn of card rows. Focus moves between the header and the grid through shared
 * FocusRequesters. The states for the last card and last chip are handed to
 * MovieResultsPageRowItem, so the rows can record and read them. Initial focus is placed once,
 * after the first load that ends without an error. Paging is driven by LoadMoreEffect watching
 * listState, plus a footer item.
 */
package com.dalvatec.app.ui.movies

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.ui.common.ChipButton
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.error.ErrorScreen
import com.dalvatec.app.ui.home.SkeletonGrid
import com.dalvatec.app.ui.navigation.HeaderBackButton
import com.dalvatec.app.ui.navigation.ScreenHeaderRow
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.AppError
import com.dalvatec.app.util.gridColumns

/**
 * Полноэкранная страница сетки результатов: шапка (назад · заголовок или чипы сортировки · «/ N»)
 * и карточки рядами по числу колонок.
 * [onBack] — выход назад (кнопка в шапке и системный Back).
 *
 * @param error ошибка первой загрузки → [ErrorScreen]; null → сетка
 *              (в т.ч. пустая). [onRetry] — повтор первой загрузки из экрана ошибки.
 * @param total общее число фильмов — показываем «/ N» в шапке.
 *              null → fallback на размер загруженной части.
 */
@Composable
fun MovieResultsPage(
    title: String,
    movies: List<MovieCard>,
    loading: Boolean,
    onBack: () -> Unit,
    onMovieClick: (MovieCard) -> Unit,
    lastCardRequester: MutableState<FocusRequester?>? = null,
    emptyText: String = "Ничего не найдено",
    titleIcon: ImageVector? = null,
    titleIconTint: Color? = null,
    firstCardFocus: FocusRequester = remember { FocusRequester() },
    error: Throwable? = null,
    onRetry: () -> Unit = {},
    total: Int? = null,
    /** Пагинация: догрузка через [onLoadMore]. false hasMore → конец, не грузим. */
    hasMore: Boolean = false,
    loadingMore: Boolean = false,
    moreFailed: Boolean = false,
    onLoadMore: (() -> Unit)? = null,
    /** Сортировка: список «ключ→лейбл» → чипы в шапке вместо заголовка. */
    sorts: List<Pair<String, String>>? = null,
    /** Долгое нажатие на карточку. */
    onMovieLongClick: ((MovieCard) -> Unit)? = null,
    sort: String = "",
    onSort: (String) -> Unit = {},
) {
    // The column count drives two things: how movies are chunked into rows, and the column count
    // of the loading skeleton.
    val columns = gridColumns(170.dp, 5)
    val backFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Only the chip whose key equals sort gets this requester. If no key matches, requesting it
    // throws, runCatching turns that into false, and focus goes to a card instead.
    val sortChipFocus = remember { FocusRequester() }
    // Последний сфокусированный чип.
    val lastChipFocusState = remember { mutableStateOf<FocusRequester?>(null) }
    // The state object itself is passed to the row items; the delegate is used locally, by the
    // chips' onFocusChanged.
    var lastChipFocus by lastChipFocusState
    // Keyed on sorts, so a new sort list gets fresh requesters. Chips look up their own key from
    // the same list, so getValue finds every key. Duplicate keys would share the last requester
    // created.
    val chipFocus = remember(sorts) { sorts.orEmpty().associate { it.first to FocusRequester() } }
    // This is a plain remember, not keyed on loading, so later reloads, such as after a sort
    // change, do not steal focus again.
    var initialFocusDone by remember { mutableStateOf(false) }
    // Последняя сфокусированная карточка — куда возвращается фокус из шапки.
    val lastFocusedCardState = remember { mutableStateOf<FocusRequester?>(null) }
    // Rows write this state, and backToCard reads it when leaving the header.
    var lastFocusedCard by lastFocusedCardState

    /** Возврат фокуса на карточку: последнюю, иначе первую. */
    fun backToCard() {
        // requestFocus can throw when the requester is not attached, for example when the last
        // card has scrolled out of the lazy list. The failure counts as "not moved", and the first
        // card is tried instead.
        val moved = runCatching {
            val last = lastFocusedCard
            last != null && last.requestFocus()
        }.getOrDefault(false)
        if (!moved) runCatching { firstCardFocus.requestFocus() }
    }

    /** Вниз из шапки → на карточку. */
    fun Modifier.downToCard(): Modifier = onPreviewKeyEvent { e ->
        if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionDown) {
            // Returning true consumes the key, so the default downward focus search does not also
            // run.
            backToCard()
            true
        } else {
            false
        }
    }

    // Always enabled, so system Back calls onBack during loading and on the error screen too.
    BackHandler(enabled = true) { onBack() }

    // Первый фокус на карточку → иначе на «назад». Перед этим ждём кадр и сбрасываем скролл к началу.
    LaunchedEffect(loading) {
        // The effect restarts only when loading changes; error is read as it stands at that
        // moment. While loading, or with an error, it does nothing.
        if (loading || error != null) return@LaunchedEffect
        // Waits one frame so the freshly composed grid, and the requesters on its cards, are in
        // place before scrolling and focusing.
        withFrameNanos { }
        // Runs after every finished load, so a list reloaded after a sort change starts from the
        // top, even though focus is set only the first time.
        runCatching { listState.scrollToItem(0) }
        if (initialFocusDone) return@LaunchedEffect
        initialFocusDone = true
        // With no movies, or if the first card cannot take focus, focus falls through to the back
        // button.
        if (movies.isNotEmpty() && runCatching { firstCardFocus.requestFocus() }.getOrDefault(false)) {
            return@LaunchedEffect
        }
        runCatching { backFocus.requestFocus() }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Кнопка «назад» в шапке: вправо — на выбранный чип (если есть сортировка), иначе и вниз — на карточку.
        val backButton: @Composable () -> Unit = {
            HeaderBackButton(
                onClick = onBack,
                modifier = Modifier.focusRequester(backFocus),
                onExitToContent = {
                    val moved = sorts != null && runCatching { sortChipFocus.requestFocus() }.getOrDefault(false)
                    if (!moved) backToCard()
                },
                onDown = { backToCard() },
            )
        }

        // Шапка без сортировки: back · иконка · title (28sp).
        val titleBlock: @Composable (Modifier) -> Unit = { titleModifier ->
            backButton()
            Spacer(Modifier.width(16.dp))
            if (titleIcon != null) {
                // With no explicit tint, the icon uses the same ink colour as the title.
                Icon(titleIcon, contentDescription = null, modifier = Modifier.size(28.dp), tint = titleIconTint ?: ink.content)
                Spacer(Modifier.width(12.dp))
            }
            Text(title, titleModifier, color = ink.content, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }

        val sortChips: @Composable () -> Unit = {
            sorts?.forEach { (key, label) ->
                val selected = key == sort
                // The chain always attaches the chip's own requester. The selected chip also
                // carries sortChipFocus. Left from the first chip goes to back, right from the
                // last chip is cancelled, and Down from any chip goes to a card.
                ChipButton(
                    label,
                    selected,
                    onClick = { if (key != sort) onSort(key) },
                    modifier = Modifier
                        .focusRequester(chipFocus.getValue(key))
                        .onFocusChanged { if (it.isFocused) lastChipFocus = chipFocus.getValue(key) }
                        .then(if (key == sort) Modifier.focusRequester(sortChipFocus) else Modifier)
                        .then(if (key == sorts.first().first) Modifier.focusProperties { left = backFocus } else Modifier)
                        .downToCard()
                        // С последнего чипа вправо не уходим.
                        .then(if (key == sorts.last().first) Modifier.focusProperties { right = FocusRequester.Cancel } else Modifier),
                    compact = true,
                )
            }
        }

        // «/ N» (22sp, 50% ink).
        val countText: @Composable () -> Unit = {
            Text(if (loading) "/ …" else "/ ${total ?: movies.size}",
                color = ink.content.copy(alpha = 0.5f), fontSize = 22.sp, fontWeight = FontWeight.Medium)
        }

        // A non-null sorts, even an empty one, replaces the title with the chip row.
        if (sorts != null) {
            // Сортировка вместо заголовка: чипы рядом с back, прокручиваются по горизонтали.
            ScreenHeaderRow(Modifier.padding(bottom = 8.dp)) {
                backButton()
                Spacer(Modifier.width(16.dp))
                // Weight 1f gives the chips the remaining width and scrolls them sideways, so "/
                // N" stays visible at the end.
                Row(
                    Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    sortChips()
                }
                Spacer(Modifier.width(16.dp))
                countText()
            }
        } else {
            ScreenHeaderRow(Modifier.padding(bottom = 8.dp)) {
                // fill = false lets a long title shrink and ellipsize while a short one takes only
                // its width, keeping "/ N" right after it.
                Row(Modifier.weight(1f, fill = false), verticalAlignment = Alignment.CenterVertically) {
                    titleBlock(Modifier.weight(1f, fill = false))
                }
                Spacer(Modifier.width(12.dp))
                countText()
            }
        }

        // Пагинация: догрузка, пока есть что грузить и нет текущей загрузки/ошибки.
        if (onLoadMore != null && !loading && error == null && movies.isNotEmpty()) {
            // The effect is composed only once a non-empty first page is shown. canLoadMore also
            // turns false while a page is loading, after a failed page, or when there is nothing
            // more to load.
            val canLoadMore = hasMore && !loadingMore && !moreFailed
            LoadMoreEffect(listState, canLoadMore, onLoadMore = { onLoadMore() })
        }

        Box(Modifier.fillMaxSize()) {
            when {
                // The placeholder grid uses the real column count with 15 placeholder cells.
                loading -> SkeletonGrid(
                    columns, 15, horizontalPadding = screenGutter, topPadding = 0.dp,
                )
                // An error counts only after loading has finished, because the loading branch is
                // checked first.
                error != null -> ErrorScreen(AppError.from(error), onRetry)
                // Empty text appears only after a successful load that returned no movies.
                movies.isEmpty() -> Text(
                    text = emptyText,
                    modifier = Modifier.align(Alignment.Center),
                    color = ink.content.copy(alpha = 0.6f),
                    fontSize = 20.sp,
                )
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(start = screenGutter, end = screenGutter, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(24.dp),
                    ) {
                        // For example, 12 movies with 5 columns give rows of 5, 5 and 2. Appending
                        // a page only changes the last row and adds new rows after it.
                        val chunks = movies.chunked(columns)
                        // Each row's key is its first movie's id, so rows that stay unchanged keep
                        // their identity as pages are appended. The row composable is built from
                        // the whole chunk list and called with this item scope and the row index.
                        itemsIndexed(chunks, key = { _, row -> row.first().id }) { index, _ ->
                            MovieResultsPageRowItem(
                                chunks, columns, firstCardFocus, sorts, sortChipFocus, backFocus,
                                onMovieLongClick, onMovieClick, lastCardRequester, lastChipFocusState,
                                lastFocusedCardState,
                            )(this, index)
                        }
                        // Индикатор подгрузки: спиннер при догрузке, «Ещё» при ошибке.
                        if (onLoadMore != null) item(key = "more") { LoadMoreFooter(loadingMore, moreFailed) { onLoadMore() } }
                    }
                }
            }
        }
    }
}
