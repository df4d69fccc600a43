/*
 * Renders a catalog screen for a TV remote: an optional menu above a paged grid of movie cards,
 * and a modal picker for whichever filter button is open. The menu is either a scrolling row of
 * sort chips or a grid of filter buttons with a reset button. Sort and filter values live in
 * remembered state, and any change to them builds a new PagedMovies whose first page is loaded by
 * a keyed LaunchedEffect; the grid then asks for more pages as it nears its end. Focus moves
 * between menu and grid through shared FocusRequesters: the down key from any menu item goes to
 * the last focused card or to the first card. After loading finishes, focus jumps to the first
 * card once, and closing a picker returns focus to its button one frame later.
 */
package com.dalvatec.app.ui.movies

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.repository.MovieRepository
import com.dalvatec.app.ui.common.ChipButton
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.error.ErrorScreen
import com.dalvatec.app.ui.home.SkeletonGrid
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.AppError
import com.dalvatec.app.util.gridColumns
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Категории (type) для фильтра: 1 фильмы, 2 сериалы, 3 мультфильмы, 4 мультсериалы, 5 аниме, 6 аниме сериалы, 7 ТВ шоу. */
val FILTER_CATEGORIES = listOf(
    "1" to "Фильмы", "2" to "Сериалы", "3" to "Мультфильмы",
    "4" to "Мультсериалы", "5" to "Аниме", "6" to "Аниме сериалы", "7" to "ТВ шоу",
)
/**
 * List order matters: SortChips gives the first key a left focus stop and the last key the
 * lastChipReq and a right focus stop. Each key except "added" is sent as the sort parameter.
 */
val CATALOG_SORTS = listOf("rating" to "Топ", "date" to "Новинки", "added" to "Недавно добавленные", "title" to "По названию")
/**
 * Каталоговый экран с сеткой карточек. Над сеткой — чипы сортировки ([sortable]) либо
 * кнопки фильтров (тип/жанр/страна/год/сортировка + сброс) в режиме [filterable].
 * `categories` — список type для запросов. При сортировке "added" параметр sort в запрос
 * не передаётся.
 */
@Composable
fun MoviesScreen(
    onMovieClick: (MovieCard) -> Unit,
    modifier: Modifier = Modifier,
    initialSort: String = "rating",
    categories: List<Int> = emptyList(),
    sortable: Boolean = false,
    filterable: Boolean = false,
    title: String = "Фильмы",
    icon: ImageVector = Icons.Filled.Movie,
    onOpenMenu: () -> Unit = {},
    logoFocus: FocusRequester? = null,
    contentEntryFocus: FocusRequester? = null,
    lastCardRequester: MutableState<FocusRequester?>? = null,
) {
    // cols is the column count of the skeleton grid and also the chunk size that splits movies
    // into rows.
    val cols = gridColumns(170.dp, max = 5)
    val repo = remember { MovieRepository() }
    // Keyed on initialSort and categories, so sort goes back to initialSort when the screen is
    // reused with another section. The filter values below have no keys and survive such a change.
    var sort by remember(initialSort, categories) { mutableStateOf(initialSort) }
    // Фильтры режима filterable: "" = без фильтра (все). type — значение из FILTER_CATEGORIES.
    var type by remember { mutableStateOf("") }
    var genre by remember { mutableStateOf("") }
    var country by remember { mutableStateOf("") }
    var year by remember { mutableStateOf("") }
    // These lists stay empty until getFilters succeeds, so before that, or after a failure, the
    // genre, country and year pickers offer only «Все».
    var genres by remember { mutableStateOf(emptyList<String>()) }
    var countries by remember { mutableStateOf(emptyList<String>()) }
    var years by remember { mutableStateOf(emptyList<String>()) }
    // Открытый пикер кнопки фильтра ([FilterKind]); null — закрыт.
    var openFilter by remember { mutableStateOf<FilterKind?>(null) }
    // Стабильные requester-ы кнопок фильтров: на них возвращается фокус после пикера и сброса.
    val filterReq = remember { FilterKind.entries.associateWith { FocusRequester() } }
    // Справочники фильтров загружаются только в режиме filterable.
    LaunchedEffect(filterable) {
        // The effect reruns only when filterable changes. A failed load is ignored because only
        // onSuccess is handled.
        if (filterable) {
            repo.getFilters().onSuccess { f ->
                genres = f.genres
                countries = f.countries
                // Years are turned into strings so they can be offered as picker options and
                // compared with the year string; the query later turns them back with toIntOrNull.
                years = f.years.map { it.toString() }
            }
        }
    }
    // Sort is not counted as a filter. hasFilter sets the reset highlight, decides which chip
    // holds lastChipReq, and picks the empty-result message.
    val hasFilter = type.isNotEmpty() || genre.isNotEmpty() || country.isNotEmpty() || year.isNotEmpty()

    // Any change of sort, categories or a filter builds a new PagedMovies, and the LaunchedEffect
    // keyed on it then reloads from page one. The old pages are dropped, not merged.
    val paged = remember(sort, categories, type, genre, country, year) {
        // The lambda captures the current sort and filter values. It stays correct because
        // remember builds a new one whenever any of those keys change.
        PagedMovies { page ->
            // sort=added в запрос не передаётся; остальные сорты идут в запрос.
            val s = sort.takeUnless { it == "added" }
            if (filterable) {
                // A picked type replaces the section categories with a single type: type "3"
                // queries [3], while type "" fails toIntOrNull and falls back to categories.
                val types = type.toIntOrNull()?.let { listOf(it) } ?: categories
                repo.getMoviesByFilterPage(
                    page, CATALOG_PAGE_SIZE,
                    categories = types,
                    genres = listOfNotNull(genre.ifEmpty { null }),
                    countries = listOfNotNull(country.ifEmpty { null }),
                    years = listOfNotNull(year.toIntOrNull()),
                    sort = s,
                )
            } else {
                repo.getMoviesPage(page, CATALOG_PAGE_SIZE, sort = s, categories = categories)
            }
        }
    }
    // When paged is replaced, the effect for the old instance is cancelled and the new one starts
    // from page one.
    LaunchedEffect(paged) { paged.loadFirst() }
    val movies = paged.movies
    val loading = paged.loading
    val error = paged.error
    val scope = rememberCoroutineScope()
    val localFirstCardFocus = remember { FocusRequester() }
    // A caller-supplied contentEntryFocus takes priority, so outside navigation and this screen
    // target the same first card.
    val firstCardFocus = contentEntryFocus ?: localFirstCardFocus
    val gridState = rememberLazyListState()
    // Вход в меню: первая кнопка фильтров либо выбранный чип сортировки.
    val activeSortReq = remember { FocusRequester() }
    // Последний чип в строке меню.
    val lastChipReq = remember { FocusRequester() }
    // Последний сфокусированный чип меню.
    val lastFocusedChip = remember { mutableStateOf<FocusRequester?>(null) }
    val sortReq = remember { CATALOG_SORTS.associate { it.first to FocusRequester() } }
    val resetBtnReq = remember { FocusRequester() }
    // didInitialFocus is never reset. Later reloads scroll back to the top but do not move focus
    // to the first card again.
    var didInitialFocus by remember { mutableStateOf(false) }
    // Последняя сфокусированная карточка: сюда ведёт DPAD_DOWN из меню.
    val lastFocusedCard = remember { mutableStateOf<FocusRequester?>(null) }
    // После загрузки один раз переводим фокус на первую карточку.
    LaunchedEffect(loading) {
        // The effect runs on every change of loading. It acts only when a load has finished and
        // returned cards.
        if (loading || movies.isEmpty()) return@LaunchedEffect
        runCatching { gridState.scrollToItem(0) }
        // Focus is requested only after this pause; requesting it before the first row is laid out
        // can fail, and runCatching would hide that.
        delay(150) // даём списку разложиться
        if (!didInitialFocus) {
            didInitialFocus = true
            runCatching { firstCardFocus.requestFocus() }
        }
    }

    /** Закрывает пикер фильтра и на следующем кадре возвращает фокус на его кнопку. */
    fun closeFilterPicker(kind: FilterKind) {
        openFilter = null
        scope.launch {
            withFrameNanos { }
            runCatching { filterReq.getValue(kind).requestFocus() }
        }
    }

    /** Кнопка-фильтр: открывает пикер; DPAD_DOWN ведёт к последней карточке. */
    @Composable
    fun FilterButton(kind: FilterKind, index: Int, modifier: Modifier) {
        val label = when (kind) {
            // The stored value is a type code, so it is mapped to its name: "2" shows «Сериалы»,
            // and "" shows the kind title.
            FilterKind.TYPE -> FILTER_CATEGORIES.firstOrNull { it.first == type }?.second ?: kind.title
            FilterKind.GENRE -> genre.ifEmpty { kind.title }
            FilterKind.COUNTRY -> country.ifEmpty { kind.title }
            FilterKind.YEAR -> year.ifEmpty { kind.title }
            FilterKind.SORT -> CATALOG_SORTS.firstOrNull { it.first == sort }?.second ?: kind.title
        }
        val selected = when (kind) {
            FilterKind.TYPE -> type.isNotEmpty()
            FilterKind.GENRE -> genre.isNotEmpty()
            FilterKind.COUNTRY -> country.isNotEmpty()
            FilterKind.YEAR -> year.isNotEmpty()
            // Sort always has a value, so its button is never highlighted as an active filter.
            FilterKind.SORT -> false
        }
        val req = filterReq.getValue(kind)
        val m = modifier
            .focusRequester(req)
            .onFocusChanged { if (it.isFocused) lastFocusedChip.value = req }
            .then(if (index == 0) Modifier.focusRequester(activeSortReq).focusProperties { left = FocusRequester.Cancel } else Modifier)
            // Без активных фильтров кнопка сортировки — последний чип меню.
            .then(if (kind == FilterKind.SORT && !hasFilter) Modifier.focusRequester(lastChipReq) else Modifier)
            .downToCard(lastFocusedCard, firstCardFocus)
        ChipButton(
            label, selected, { openFilter = kind }, m,
            trailing = dropDownChipIcon,
        )
    }

    /** Кнопка «Сбросить»: подсвечена, пока есть активный фильтр. */
    @Composable
    fun ResetButton(modifier: Modifier) {
        // The reset button takes lastChipReq only while a filter is active. Otherwise the SORT
        // button holds it, so only one of the two ever carries it.
        val m = modifier
            .focusRequester(resetBtnReq)
            .onFocusChanged { if (it.isFocused) lastFocusedChip.value = resetBtnReq }
            .then(if (hasFilter) Modifier.focusRequester(lastChipReq) else Modifier)
            .focusProperties { right = FocusRequester.Cancel }
            .downToCard(lastFocusedCard, firstCardFocus)
        // Clearing the four filters changes the keys of paged and reloads the catalog from page
        // one; sort is kept. Focus is moved to the type button because the reset button loses its
        // highlight.
        ChipButton("Сбросить", selected = hasFilter, onClick = {
            type = ""; genre = ""; country = ""; year = ""
            // После сброса фокус переходит на первую кнопку фильтра.
            lastFocusedChip.value = filterReq.getValue(FilterKind.TYPE)
            runCatching { filterReq.getValue(FilterKind.TYPE).requestFocus() }
        }, m)
    }

    /** Сетка кнопок фильтров и кнопки сброса, по [perRow] в строке. */
    @Composable
    fun FilterGrid(perRow: Int) {
        // With the five FilterKind entries this gives 6 cells. perRow 3 makes rows [0,1,2] and
        // [3,4,5]; perRow 6 puts all six in one row.
        val cells = FilterKind.entries.size + 1 // + кнопка сброса
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            (0 until cells).chunked(perRow).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A cell index below the entry count picks a FilterKind by ordinal and passes
                    // it as index, so only TYPE gets the entry-point requester. The last index is
                    // the reset button.
                    row.forEach { i ->
                        if (i < FilterKind.entries.size) FilterButton(FilterKind.entries[i], i, Modifier.weight(1f))
                        else ResetButton(Modifier.weight(1f))
                    }
                    // Пустые клетки в неполной строке сохраняют ширину ячеек.
                    repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }

    /** Чипы сортировки. */
    @Composable
    fun SortChips() {
        // The keys at both ends of CATALOG_SORTS get the left and right focus stops in this row.
        val first = CATALOG_SORTS.first().first
        val last = CATALOG_SORTS.last().first
        CATALOG_SORTS.forEach { (key, t) ->
            val selected = key == sort
            val req = sortReq.getValue(key)
            val m = Modifier
                .focusRequester(req)
                .onFocusChanged { if (it.isFocused) lastFocusedChip.value = req }
                .then(if (selected) Modifier.focusRequester(activeSortReq) else Modifier)
                .then(if (key == last) Modifier.focusRequester(lastChipReq) else Modifier)
                .then(if (key == first) Modifier.focusProperties { left = FocusRequester.Cancel } else Modifier)
                .then(if (key == last) Modifier.focusProperties { right = FocusRequester.Cancel } else Modifier)
                .downToCard(lastFocusedCard, firstCardFocus)
            SortChip(t, selected, onClick = { if (key != sort) sort = key }, modifier = m)
        }
    }

    Column(modifier.fillMaxSize()) {
        // Меню над сеткой: сетка фильтров либо прокручиваемый ряд чипов сортировки.
        if (sortable || filterable) {
            // BoxWithConstraints supplies maxWidth, so the layout can switch at 600dp.
            BoxWithConstraints(
                Modifier
                    .fillMaxWidth()
                    .padding(start = screenGutter, top = 10.dp, end = screenGutter, bottom = 12.dp),
            ) {
                // Уже 600dp: фильтры по 3 в строке и без подписи «Сортировка».
                val narrow = maxWidth < 600.dp
                if (filterable) {
                    // A narrow screen gets two rows of three cells; a wide one gets a single row
                    // of six.
                    Box(Modifier.padding(vertical = 4.dp)) { FilterGrid(perRow = if (narrow) 3 else 6) }
                } else {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Подпись «Сортировка» слева от ряда чипов.
                        if (!narrow) {
                            Text(
                                "Сортировка",
                                color = ink.content.copy(alpha = 0.55f),
                                fontSize = 15.sp,
                            )
                            Spacer(Modifier.width(14.dp))
                        }
                        Row(
                            Modifier
                                .weight(1f)
                                .horizontalScroll(rememberScrollState())
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            SortChips()
                        }
                    }
                }
            }
        }
        Box(Modifier.fillMaxSize()) {
        // One state is shown, in this order: loading, then error, then cards, then the empty
        // message. A full reload replaces the grid with the skeleton.
        if (loading) {
            SkeletonGrid(cols, 15, topPadding = 0.dp)
        } else if (error != null) {
            // Retry reloads the first page of the same PagedMovies instance, keeping the current
            // sort and filters.
            ErrorScreen(AppError.from(error), onRetry = { scope.launch { paged.loadFirst() } })
        } else if (movies.isNotEmpty()) {
            // Сетка — LazyColumn из строк по cols карточек.
            val rows = movies.chunked(cols)
            // У конца списка догружаем следующую страницу.
            LoadMoreEffect(gridState, paged.hasMore && !paged.loadingMore && !paged.moreFailed) { scope.launch { paged.loadMore() } }
            LazyColumn(
                state = gridState,
                modifier = Modifier.fillMaxSize().padding(horizontal = screenGutter),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                contentPadding = PaddingValues(top = 0.dp, bottom = 24.dp),
            ) {
                // Each row is keyed by the id of its first card. chunked never yields an empty
                // row, so the -1 fallback is only a guard.
                items(rows.size, key = { rows[it].firstOrNull()?.id ?: -1 }) { rowIndex ->
                    MoviesRowContent(rows, cols, firstCardFocus, sortable || filterable, activeSortReq, onOpenMenu, onMovieClick, lastCardRequester, lastFocusedChip, lastFocusedCard)(this, rowIndex)
                }
                // The footer has a fixed key so it is not confused with card rows.
                item(key = "more") { LoadMoreFooter(paged.loadingMore, paged.moreFailed, onRetry = { scope.launch { paged.loadMore() } }) }
            }
        } else {
            // При активных фильтрах — подсказка убрать часть фильтров.
            Text(
                if (hasFilter) "Ничего не найдено — попробуйте убрать часть фильтров"
                else "Ничего не найдено",
                modifier = Modifier.align(Alignment.Center),
                color = ink.content.copy(alpha = 0.6f),
                fontSize = 18.sp,
            )
        }
        }
    }

    // Пикер значений фильтра поверх экрана; «Все» ("") снимает фильтр.
    openFilter?.let { kind ->
        val all = "" to "Все"
        // Each option is a (value, label) pair, with the current value marked as selected. Genre,
        // country and year use the value as their label. Sort gets no «Все» entry, so it can never
        // be cleared.
        val (options, selected) = when (kind) {
            FilterKind.TYPE -> listOf(all) + FILTER_CATEGORIES to type
            FilterKind.GENRE -> listOf(all) + genres.map { it to it } to genre
            FilterKind.COUNTRY -> listOf(all) + countries.map { it to it } to country
            FilterKind.YEAR -> listOf(all) + years.map { it to it } to year
            FilterKind.SORT -> CATALOG_SORTS to sort
        }
        FilterPicker(
            title = kind.title,
            options = options,
            selected = selected,
            onPick = { value ->
                when (kind) {
                    // Each assignment changes a key of paged, so picking a value triggers a fresh
                    // first-page load.
                    FilterKind.TYPE -> type = value
                    FilterKind.GENRE -> genre = value
                    FilterKind.COUNTRY -> country = value
                    FilterKind.YEAR -> year = value
                    FilterKind.SORT -> sort = value
                }
                closeFilterPicker(kind)
            },
            onDismiss = { closeFilterPicker(kind) },
        )
    }
}

/** Чип сортировки. */
@Composable
private fun SortChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    ChipButton(label, selected, onClick, modifier)
}

/** DPAD_DOWN переводит фокус на последнюю сфокусированную карточку, иначе на первую. */
private fun Modifier.downToCard(
    lastFocusedCard: MutableState<FocusRequester?>,
    firstCardFocus: FocusRequester,
) = this.onPreviewKeyEvent { ev ->
    if (ev.type != KeyEventType.KeyDown || ev.key != Key.DirectionDown) return@onPreviewKeyEvent false
    // The card remembered by the grid is tried first, so going down returns to the card the user
    // left.
    val remembered = lastFocusedCard.value
    // requestFocus can throw if the requester is no longer attached, for example after its row has
    // scrolled out. That case counts as not moved.
    val moved = runCatching { remembered != null && remembered.requestFocus() }.getOrDefault(false)
    if (!moved) runCatching { firstCardFocus.requestFocus() }
    // The down key is always consumed, even if neither request succeeded, so the default focus
    // search never runs from the menu.
    true
}
