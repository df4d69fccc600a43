/*
 * Builds the home screen. It shows an optional "continue watching" row, then seven content rows:
 * new movies, popular, films, series and three slices of collections. A load effect keyed on
 * reloadKey fills the row states, from HomeCache on the first run and then from parallel fetches.
 * While loading runs, skeletons are shown, and a failure with nothing on screen shows the error
 * screen. Each row has its own FocusRequester. The row last recorded in lastFocusedRow borrows the
 * external contentFocus instead, and rows record themselves through onAnyFocus. After loading,
 * initial focus goes once to the first non-empty row, and then onFocusReady is called.
 */
package com.dalvatec.app.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalvatec.app.data.model.CollectionCard
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.CollectionRepository
import com.dalvatec.app.data.repository.HomeCache
import com.dalvatec.app.data.repository.MovieRepository
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.ui.error.ErrorScreen
import com.dalvatec.app.util.AppError
import com.dalvatec.app.util.rowCollectionWidth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    onMovieClick: (MovieCard) -> Unit,
    onSeeAllMovies: (sort: String) -> Unit,
    onSeeAllSeries: () -> Unit,
    onSeeAllFilms: () -> Unit,
    onSeeAllCollections: () -> Unit,
    modifier: Modifier = Modifier,
    onCollectionClick: (CollectionCard) -> Unit,
    /** Вызывается, когда стартовый фокус встал в контент. */
    onFocusReady: () -> Unit = {},
    /** Фокус на логотипе сверху (стрелка ВВЕРХ из первого ряда). */
    logoFocus: FocusRequester? = null,
    /** Открыть drawer. */
    onOpenMenu: () -> Unit = {},
    /** Фокус в контент извне: подставляется вместо FocusRequester'а последнего ряда с фокусом. */
    contentFocus: FocusRequester? = null,
    /** Получает FocusRequester карточки, на которой был фокус. */
    lastCardRequester: MutableState<FocusRequester?>? = null,
    /** Показывать ряд «Продолжить просмотр». */
    continueEnabled: Boolean = false,
    onContinueClick: (PlaybackState) -> Unit = {},
) {
    // Remembered without keys, so the same repository instances serve every recomposition and
    // every reload.
    val repo = remember { MovieRepository() }
    val ctx = LocalContext.current
    val watchRepo = remember { WatchHistoryRepository(ctx) }
    // Starts as an empty list, so the continue row stays hidden until the history flow emits.
    val allStates by watchRepo.allStates.collectAsState(initial = emptyList())
    // When continueEnabled is false, the list is empty whatever the history holds, so hasContinue
    // and every continue-row branch below stay off.
    val continueList =
        if (continueEnabled) {
            continueItems(allStates)
        } else {
            emptyList()
        }
    val hasContinue = continueList.isNotEmpty()
    val scope = rememberCoroutineScope()
    // Remembered on scope, repository and context so rows receive a stable callback. Each removal
    // is launched in the screen's scope, which is cancelled when the screen leaves composition.
    val removeFromContinue: (PlaybackState) -> Unit =
        remember(scope, watchRepo, ctx) { { state -> scope.launch { removeFromContinue(watchRepo, state, ctx) } } }
    val collectionRepo = remember { CollectionRepository() }
    var newMovies by remember { mutableStateOf<List<MovieCard>>(emptyList()) }
    var collections by remember { mutableStateOf<List<CollectionCard>>(emptyList()) }
    // collections, collections2 and collections3 are consecutive slices of five from one fetched
    // collection list.
    var collections2 by remember { mutableStateOf<List<CollectionCard>>(emptyList()) }
    var collections3 by remember { mutableStateOf<List<CollectionCard>>(emptyList()) }
    var popularMovies by remember { mutableStateOf<List<MovieCard>>(emptyList()) }
    var films by remember { mutableStateOf<List<MovieCard>>(emptyList()) }
    var series by remember { mutableStateOf<List<MovieCard>>(emptyList()) }
    // Starts true so the first frame shows skeletons rather than an empty column.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    // Each increment restarts the load effect. Only the value 0 reads the cache, so a retry always
    // fetches fresh data.
    var reloadKey by remember { mutableIntStateOf(0) }

    // Последний ряд с фокусом: 0–6 — ряды контента, 7 — «Продолжить просмотр», -1 — фокуса ещё не было.
    val lastFocusedRow = remember { mutableIntStateOf(-1) }

    // Есть ли фокус внутри контента.
    var contentHasFocus by remember { mutableStateOf(false) }

    // Стартовый фокус ставим один раз за жизнь экрана.
    var initialFocusDone by remember { mutableStateOf(false) }

    // Ряд, на котором был фокус, получает contentFocus вместо собственного FocusRequester'а.
    val continueFocusDefault = remember { FocusRequester() }
    // With contentFocus given, this row takes it when it was last focused (7). Before any focus
    // (-1), it also takes it when there are continue items. With no contentFocus it always uses
    // its own requester.
    val continueFocus =
        when {
            contentFocus != null && lastFocusedRow.intValue == 7 -> contentFocus
            contentFocus != null && lastFocusedRow.intValue == -1 && continueList.isNotEmpty() -> contentFocus
            else -> continueFocusDefault
        }

    val newMoviesFocusDefault = remember { FocusRequester() }
    // At -1, this row takes contentFocus only when the continue list is empty. So at start exactly
    // one of the top two rows holds contentFocus.
    val newMoviesFocus =
        when {
            contentFocus != null && lastFocusedRow.intValue == 0 -> contentFocus
            contentFocus != null && lastFocusedRow.intValue == -1 && continueList.isEmpty() -> contentFocus
            else -> newMoviesFocusDefault
        }
    val collectionsFocusDefault = remember { FocusRequester() }
    // Rows 1–6 take contentFocus only when their own index is the last focused row.
    val collectionsFocus =
        if (contentFocus != null && lastFocusedRow.intValue == 1) contentFocus else collectionsFocusDefault
    val popularFocusDefault = remember { FocusRequester() }
    val popularFocus =
        if (contentFocus != null && lastFocusedRow.intValue == 2) contentFocus else popularFocusDefault
    val filmsFocusDefault = remember { FocusRequester() }
    val filmsFocus = if (contentFocus != null && lastFocusedRow.intValue == 3) contentFocus else filmsFocusDefault
    val collections2FocusDefault = remember { FocusRequester() }
    val collections2Focus =
        if (contentFocus != null && lastFocusedRow.intValue == 4) contentFocus else collections2FocusDefault
    val seriesFocusDefault = remember { FocusRequester() }
    val seriesFocus =
        if (contentFocus != null && lastFocusedRow.intValue == 5) contentFocus else seriesFocusDefault
    val collections3FocusDefault = remember { FocusRequester() }
    val collections3Focus =
        if (contentFocus != null && lastFocusedRow.intValue == 6) contentFocus else collections3FocusDefault

    // FocusRequester ряда по его номеру (см. lastFocusedRow).
    fun rowFocus(row: Int): FocusRequester =
        when (row) {
            // Rows 0 and -1 fall to the final branch. -1 goes to the continue row when it exists;
            // otherwise, like 0, it goes to new movies.
            1 -> collectionsFocus
            2 -> popularFocus
            3 -> filmsFocus
            4 -> collections2Focus
            5 -> seriesFocus
            6 -> collections3Focus
            7 -> continueFocus
            else -> if (hasContinue && row == -1) continueFocus else newMoviesFocus
        }

    // A new reloadKey cancels any running load and starts a new one.
    LaunchedEffect(reloadKey) {
        error = null
        // Only the first run consults the cache; retries pass null and go straight to the network.
        val cached = if (reloadKey == 0) HomeCache.load(ctx) else null
        if (cached != null) {
            newMovies = cached.newMovies
            // Slices of five: with 12 collections the rows get 5, 5 and 2. With 3 collections, the
            // second and third slices are empty and those rows are hidden.
            collections = cached.collections.take(5)
            collections2 = cached.collections.drop(5).take(5)
            collections3 = cached.collections.drop(10).take(5)
            popularMovies = cached.popular
            films = cached.films
            series = cached.series
            // With cached data the rows appear at once while the network refresh below runs.
            loading = false
        } else {
            // A cache miss or a retry puts the skeleton back until the fetches finish.
            loading = true
        }
        // Ряды запрашиваются параллельно; первая ошибка пробрасывается в общий обработчик.
        coroutineScope {
            // New movies are fetched only without a cache; otherwise this yields null and the
            // cached row stays. runCatching turns each failure into a Result, so one failed fetch
            // does not cancel its siblings inside coroutineScope. The error surfaces at getOrThrow
            // after await.
            val newDeferred = async { runCatching { if (cached == null) fetchNew(repo).getOrThrow() else null } }
            val collectionsDeferred = async { runCatching { fetchCollections(collectionRepo).getOrThrow() } }
            val popularDeferred = async { runCatching { fetchPopular(repo).getOrThrow() } }
            val filmsDeferred = async { runCatching { fetchFilms(repo).getOrThrow() } }
            val seriesDeferred = async { runCatching { fetchSeries(repo).getOrThrow() } }
            try {
                // Results are read in a fixed order. The first failure jumps to the catch, and
                // rows after it keep their previous values.
                val newList = newDeferred.await().getOrThrow()
                if (newList != null) {
                    newMovies = newList
                    // The arguments are evaluated before save, so the cache is written only when
                    // all five fetches succeeded. A failure there leaves newMovies updated but the
                    // cache unchanged.
                    HomeCache.save(
                        ctx,
                        HomeCache.Rows(
                            newList,
                            collectionsDeferred.await().getOrThrow(),
                            popularDeferred.await().getOrThrow(),
                            filmsDeferred.await().getOrThrow(),
                            seriesDeferred.await().getOrThrow(),
                        ),
                    )
                }
                // Awaiting a completed Deferred again returns the stored result without fetching
                // again.
                val allCollections = collectionsDeferred.await().getOrThrow()
                collections = allCollections.take(5)
                collections2 = allCollections.drop(5).take(5)
                collections3 = allCollections.drop(10).take(5)
                popularMovies = popularDeferred.await().getOrThrow()
                films = filmsDeferred.await().getOrThrow()
                series = seriesDeferred.await().getOrThrow()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (expected: Throwable) {
                // Ошибка поверх уже показанного контента его не сбрасывает.
                error = if (loading) expected else error
            }
            // Stops fetches still running after an early failure. On success every Deferred has
            // completed and cancel has no effect.
            for (deferred in listOf(newDeferred, collectionsDeferred, popularDeferred, filmsDeferred, seriesDeferred)) deferred.cancel()
            // If cached rows were showing, loading was already false, so a failed refresh leaves
            // error null and the content stays.
            loading = false
            // Обновлённые ряды пересоздают карточки — возвращаем фокус на тот же ряд.
            if (contentHasFocus) {
                // New lists rebuild the cards, so one frame passes before focus is requested on
                // the restored row. runCatching keeps a requester that is not attached to any row
                // from failing the load.
                withFrameNanos {}
                // rowFocus maps the last focused row to its requester, which is contentFocus for
                // that row when contentFocus is given.
                runCatching { rowFocus(lastFocusedRow.intValue).requestFocus() }
            }
        }
    }

    // Первый непустой ряд — туда ставится стартовый фокус.
    val firstRowFocus: FocusRequester? =
        when {
            // Same order as the rows appear on screen. null when every row is empty, which makes
            // the initial-focus effect do nothing.
            continueList.isNotEmpty() -> continueFocus
            newMovies.isNotEmpty() -> newMoviesFocus
            collections.isNotEmpty() -> collectionsFocus
            popularMovies.isNotEmpty() -> popularFocus
            films.isNotEmpty() -> filmsFocus
            collections2.isNotEmpty() -> collections2Focus
            series.isNotEmpty() -> seriesFocus
            collections3.isNotEmpty() -> collections3Focus
            else -> null
        }

    // Ряд «Продолжить просмотр» исчез, а фокус был на нём — переносим фокус на «Новинки».
    LaunchedEffect(hasContinue) {
        // Acts only when the continue row has just disappeared, focus was last on it, and content
        // is already shown.
        if (hasContinue || lastFocusedRow.intValue != 7 || loading) return@LaunchedEffect
        withFrameNanos {}
        // If the new movies row is empty, its requester is not attached; runCatching covers that
        // case.
        runCatching { newMoviesFocus.requestFocus() }
    }

    // Re-runs when loading ends or the first non-empty row changes. initialFocusDone makes the
    // first success final.
    LaunchedEffect(loading, firstRowFocus) {
        if (initialFocusDone || loading || firstRowFocus == null) return@LaunchedEffect
        // Ждём кадр, чтобы ряд успел разместиться.
        withFrameNanos {}
        // A false result or an exception leaves initialFocusDone false, so a later change of key
        // tries again.
        val focused = runCatching { firstRowFocus.requestFocus() }.getOrDefault(false)
        if (focused) {
            initialFocusDone = true
            onFocusReady()
        }
    }

    // One outer box holds the skeleton, error and content states; the vertical padding applies to
    // all three.
    Box(modifier = modifier.fillMaxSize().padding(vertical = 24.dp), contentAlignment = Alignment.TopStart) {
        when {
            loading -> {
                // The continue row comes from local history, so it is shown as real cards even
                // while the network rows are still skeletons.
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(28.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Uses the same focus wiring as the loaded state, so focus set here on the
                    // continue row stays valid after loading ends.
                    if (continueList.isNotEmpty()) {
                        ContinueRow(
                            items = continueList,
                            onClick = onContinueClick,
                            onRemove = removeFromContinue,
                            firstCardFocus = continueFocus,
                            allCardsUpFocus = logoFocus,
                            firstCardLeftAction = onOpenMenu,
                            onAnyFocus = { lastFocusedRow.intValue = 7 },
                            onCardFocused = { lastCardRequester?.value = it },
                        )
                    }
                    // The numeric arguments are placeholder card counts: 10 for movie rows, 6 for
                    // collection rows.
                    SkeletonRow(Icons.Filled.Movie, "Новинки", 10)
                    SkeletonRow(
                        Icons.Filled.Collections,
                        "Подборки",
                        6,
                        rowCollectionWidth(),
                        1.9047619f,
                        false,
                    )
                    SkeletonRow(Icons.Filled.Star, "Популярное", 10)
                    SkeletonRow(Icons.Filled.Movie, "Фильмы", 10)
                    SkeletonRow(
                        Icons.Filled.Collections,
                        "Подборки",
                        6,
                        rowCollectionWidth(),
                        1.9047619f,
                        false,
                    )
                    SkeletonRow(Icons.Filled.Tv, "Сериалы", 10)
                    // Bottom spacer so the last skeleton row is not flush with the screen edge.
                    Spacer(modifier = Modifier.height(48.dp))
                }
            }

            // Reached only when loading is false and nothing was on screen at the failure. Retry
            // increments reloadKey, which restarts the load without the cache.
            error != null -> {
                ErrorScreen(
                    error = AppError.from(error),
                    onRetry = { reloadKey++ },
                )
            }

            else -> {
                // The bring-into-view behaviour is provided only for the loaded content column,
                // not for the skeleton.
                CompositionLocalProvider(
                    LocalBringIntoViewSpec provides rememberMinimalBringIntoViewSpec(),
                ) {
                    Column(
                        modifier =
                            Modifier.fillMaxSize()
                                .onFocusChanged { contentHasFocus = it.hasFocus }
                                .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(28.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each onAnyFocus writes the row's index, using the same numbering as
                        // lastFocusedRow and rowFocus.
                        if (hasContinue) {
                            ContinueRow(
                                items = continueList,
                                onClick = onContinueClick,
                                onRemove = removeFromContinue,
                                firstCardFocus = continueFocus,
                                allCardsUpFocus = logoFocus,
                                firstCardLeftAction = onOpenMenu,
                                onAnyFocus = { lastFocusedRow.intValue = 7 },
                                onCardFocused = { lastCardRequester?.value = it },
                            )
                        }
                        if (newMovies.isNotEmpty()) {
                            // The "see all" callbacks pass the sort keys "date" here and "rating"
                            // for the popular row.
                            MovieRow(
                                title = "Новинки",
                                movies = newMovies,
                                onMovieClick = onMovieClick,
                                icon = Icons.Filled.Movie,
                                onSeeAllClick = { onSeeAllMovies("date") },
                                firstCardFocus = newMoviesFocus,
                                allCardsUpFocus = if (hasContinue) null else logoFocus,
                                firstCardLeftAction = onOpenMenu,
                                onAnyFocus = { lastFocusedRow.intValue = 0 },
                                onCardFocused = { lastCardRequester?.value = it },
                            )
                        }
                        // Empty rows are not composed, so their requesters stay unattached.
                        // firstRowFocus skips such rows for this reason.
                        if (collections.isNotEmpty()) {
                            CollectionRow(
                                title = "Подборки",
                                icon = Icons.Filled.Collections,
                                collections = collections,
                                onCollectionClick = onCollectionClick,
                                onSeeAllClick = onSeeAllCollections,
                                firstCardFocus = collectionsFocus,
                                onOpenMenu = onOpenMenu,
                                onAnyFocus = { lastFocusedRow.intValue = 1 },
                                onCardFocused = { lastCardRequester?.value = it },
                            )
                        }
                        if (popularMovies.isNotEmpty()) {
                            // The rows below the top one pass no allCardsUpFocus.
                            MovieRow(
                                title = "Популярное",
                                movies = popularMovies,
                                onMovieClick = onMovieClick,
                                icon = Icons.Filled.Star,
                                onSeeAllClick = { onSeeAllMovies("rating") },
                                firstCardFocus = popularFocus,
                                firstCardLeftAction = onOpenMenu,
                                onAnyFocus = { lastFocusedRow.intValue = 2 },
                                onCardFocused = { lastCardRequester?.value = it },
                            )
                        }
                        if (films.isNotEmpty()) {
                            MovieRow(
                                title = "Фильмы",
                                movies = films,
                                onMovieClick = onMovieClick,
                                icon = Icons.Filled.Movie,
                                onSeeAllClick = onSeeAllFilms,
                                firstCardFocus = filmsFocus,
                                firstCardLeftAction = onOpenMenu,
                                onAnyFocus = { lastFocusedRow.intValue = 3 },
                                onCardFocused = { lastCardRequester?.value = it },
                            )
                        }
                        if (collections2.isNotEmpty()) {
                            // The second collection slice, items 6 to 10 of the fetched list.
                            CollectionRow(
                                title = "Подборки",
                                icon = Icons.Filled.Collections,
                                collections = collections2,
                                onCollectionClick = onCollectionClick,
                                onSeeAllClick = onSeeAllCollections,
                                firstCardFocus = collections2Focus,
                                onOpenMenu = onOpenMenu,
                                onAnyFocus = { lastFocusedRow.intValue = 4 },
                                onCardFocused = { lastCardRequester?.value = it },
                            )
                        }
                        if (series.isNotEmpty()) {
                            MovieRow(
                                title = "Сериалы",
                                movies = series,
                                onMovieClick = onMovieClick,
                                icon = Icons.Filled.Tv,
                                onSeeAllClick = onSeeAllSeries,
                                firstCardFocus = seriesFocus,
                                firstCardLeftAction = onOpenMenu,
                                onAnyFocus = { lastFocusedRow.intValue = 5 },
                                onCardFocused = { lastCardRequester?.value = it },
                            )
                        }
                        if (collections3.isNotEmpty()) {
                            // The third collection slice, items 11 to 15; any collections beyond
                            // 15 are not shown on this screen.
                            CollectionRow(
                                title = "Подборки",
                                icon = Icons.Filled.Collections,
                                collections = collections3,
                                onCollectionClick = onCollectionClick,
                                onSeeAllClick = onSeeAllCollections,
                                firstCardFocus = collections3Focus,
                                onOpenMenu = onOpenMenu,
                                onAnyFocus = { lastFocusedRow.intValue = 6 },
                                onCardFocused = { lastCardRequester?.value = it },
                            )
                        }
                        // Bottom spacer so the last row can scroll fully into view above the
                        // screen edge.
                        Spacer(modifier = Modifier.height(48.dp))
                    }
                }
            }
        }
    }
}
