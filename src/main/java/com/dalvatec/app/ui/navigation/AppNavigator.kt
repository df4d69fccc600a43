/*
 * Runs the app's navigation as plain Compose state rather than a navigation graph. The state is
 * one current section, an optional auth screen, optional collection and movie overlays, and a side
 * menu flag. The top bar, the side menu, the Back handler and every screen callback write these
 * same variables, and the body picks what to draw from them in a fixed order: the auth screen
 * replaces everything, otherwise the section is drawn with the collection and then the movie
 * layered above it. Effects keyed on the overlay and menu state move D-pad focus back to the card
 * that opened them. Watch data is synced on sign-in and on each resume, and the exit and
 * session-expired dialogs sit above the whole layout.
 */
package com.dalvatec.app.ui.navigation

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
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
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Text
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.WatchSync
import com.dalvatec.app.ui.auth.LoginScreen
import com.dalvatec.app.ui.auth.RegisterScreen
import com.dalvatec.app.ui.collections.CollectionDetailsScreen
import com.dalvatec.app.ui.collections.CollectionsScreen
import com.dalvatec.app.ui.comments.CommentRepliesHost
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.common.LoginRequired
import com.dalvatec.app.ui.favorites.FavoritesScreen
import com.dalvatec.app.ui.history.HistoryScreen
import com.dalvatec.app.ui.home.HomeScreen
import com.dalvatec.app.ui.movie.MovieDetailsScreen
import com.dalvatec.app.ui.movies.MoviesScreen
import com.dalvatec.app.ui.profile.ProfileScreen
import com.dalvatec.app.ui.search.SearchScreen
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.isPhone
import com.dalvatec.app.util.screenWidthDp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val CONTENT_SECTIONS = setOf(
    AppSection.HOME,
    AppSection.NEW,
    AppSection.POPULAR,
    AppSection.MOVIES,
    AppSection.SERIES,
    AppSection.COLLECTIONS,
    AppSection.CATEGORIES,
    AppSection.SEARCH
)

/**
 * Sections drawn without the side menu. In these the top bar is hidden, SideMenu is not composed,
 * and the content is pinned at x = 0 even if menuExpanded is true.
 */
private val NO_MENU_SECTIONS = setOf(
    AppSection.SEARCH, AppSection.HISTORY, AppSection.FAVORITES, AppSection.PROFILE
)

/**
 * Sections that stay composed but hidden under a movie or collection overlay, so their scroll
 * position and loaded lists survive. HISTORY and PROFILE are not listed: opening a movie from
 * History removes HistoryScreen, and it is built again when the movie closes.
 */
private val RESTORABLE_SECTIONS = setOf(
    AppSection.HOME, AppSection.NEW, AppSection.POPULAR,
    AppSection.MOVIES, AppSection.SERIES, AppSection.COLLECTIONS,
    AppSection.CATEGORIES, AppSection.SEARCH, AppSection.FAVORITES
)

// Экран остаётся в композиции (состояние сохраняется), но не рисуется и не принимает фокус.
private fun Modifier.hiddenBehindOverlay(): Modifier = this
    .graphicsLayer { alpha = 0f }
    .focusProperties { onEnter = { cancelFocusChange() } }
    .focusGroup()

/**
 * Root composable. All navigation state lives in remember-ed locals here, not rememberSaveable, so
 * it starts again from HOME whenever this composable re-enters composition. Child screens never
 * hold navigation state; they only receive lambdas that mutate these locals.
 */
@Composable
fun AppNavigator(modifier: Modifier = Modifier) {
    // section is what is shown. lastSection is where SEARCH and the no-menu screens return on
    // Back. Selection handlers update lastSection only when the target differs, so choosing the
    // current section again keeps the older return point.
    var section by remember { mutableStateOf(AppSection.HOME) }
    var lastSection by remember { mutableStateOf(AppSection.HOME) }
    // A non-null authScreen takes over the content box. While it is set, neither the section nor
    // the overlays are composed, although currentMovieId and currentCollection keep their values.
    var authScreen by remember { mutableStateOf<AuthScreen?>(null) }
    // A non-null currentCollection (a collection name) or currentMovieId opens an overlay. When
    // both are set, the movie is drawn above the collection.
    var currentCollection by remember { mutableStateOf<String?>(null) }
    var currentMovieId by remember { mutableStateOf<Int?>(null) }
    // These three values configure only the MOVIES section. Every top bar or side menu selection
    // resets them to "date", true and the default title. HOME's see-all-films callback sets the
    // sort to "rating" before switching.
    var moviesSort by remember { mutableStateOf("date") }
    var moviesSortable by remember { mutableStateOf(true) }
    var moviesTitle by remember { mutableStateOf("Фильмы") }
    // Drives the slide animation of the menu and content, the focus guard on the content box, and
    // the tap-outside catcher.
    var menuExpanded by remember { mutableStateOf(false) }

    val ctx = LocalContext.current
    // LocalFocusManager — чтобы сбрасывать фокус при смене раздела.
    val focusManager = LocalFocusManager.current
    // Player launches run in this scope, so they are cancelled if AppNavigator leaves composition.
    val scope = rememberCoroutineScope()

    // A single AuthRepository instance is created per composition. It is shared by the login,
    // register, favorites, profile and movie details screens.
    val repository = remember { AuthRepository(ctx) }

    // После входа — синхронизация просмотров.
    val user by repository.userFlow.collectAsState(initial = null)
    // Keyed on the user id, so the effect runs again only when a different account signs in. On
    // sign-out the id becomes null and the null check skips the sync. The flag passed here is
    // true, while the resume path passes false.
    LaunchedEffect(user?.id) {
        if (user != null) {
            WatchSync.sync(ctx, true)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // A Lifecycle observer that is added to an already resumed owner is immediately sent the
    // catch-up events, so sync(false) also fires once right after first composition. Removing the
    // observer in onDispose stops a replaced owner from keeping a dead observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                WatchSync.sync(ctx, false)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Фокус-точки для D-pad навигации.
    val detailsFocus = remember { FocusRequester() }
    // Handed only to MovieDetailsScreen, as its menuFocus.
    val topBarFocus = remember { FocusRequester() }
    // Given to TopBar as the logo's requester and to section screens as logoFocus, so they can
    // move focus up to the logo.
    val menuFocus = remember { FocusRequester() }
    // The fallback target for every focus restore in this function. The section screens attach it
    // to their first focusable element.
    val contentEntryFocus = remember { FocusRequester() }

    // Логотип становится активным через 1.5 с после старта.
    var logoEnabled by remember { mutableStateOf(false) }
    // The Unit key makes this run once per composition. logoEnabled goes to TopBar, which keeps
    // the logo inactive for the first 1500 ms.
    LaunchedEffect(Unit) {
        delay(1500)
        logoEnabled = true
    }

    // These MutableState holders are passed down as-is, so screens can write in the requester of
    // the card that was last focused. Every section change sets lastCardRequester back to null, so
    // a card from the previous section is never targeted.
    val lastCardRequester = remember { mutableStateOf<FocusRequester?>(null) }
    val collectionCardRequester = remember { mutableStateOf<FocusRequester?>(null) }
    // The was-open flags tell a real close apart from the initial composition, where both overlays
    // are already closed. movieClosedCount goes up once per movie close and is passed to
    // FavoritesScreen as reloadKey.
    var wasMovieOpen by remember { mutableStateOf(false) }
    var movieClosedCount by remember { mutableIntStateOf(0) }
    var wasCollectionOpen by remember { mutableStateOf(false) }

    // Фокус на карточку, если она ещё доступна, иначе — на вход в контент.
    suspend fun restoreFocus(fallback: FocusRequester, target: FocusRequester?) {
        // The 80 ms pause lets the recomposition that removed the overlay finish. After it,
        // hiddenBehindOverlay no longer cancels focus entry and the target card is laid out. If
        // the effect's key changes during the pause, the coroutine is cancelled and no focus is
        // requested.
        delay(80)
        // A null target, a false return, or an exception (for example, a requester that is no
        // longer attached) all give false. In each of these cases focus falls back to
        // contentEntryFocus.
        val restored = runCatching { target?.requestFocus() == true }.getOrDefault(false)
        if (!restored) {
            runCatching { fallback.requestFocus() }
        }
    }

    // При закрытии оверлеев (фильм/коллекция) — вернуть фокус на карточку в гриде,
    // с которой был открыт. Реактивно по смене currentMovieId/currentCollection.
    LaunchedEffect(currentMovieId) {
        // Only a change to null counts as closing. Opening a related movie changes the id from,
        // say, 5 to 9; that restarts the effect with a non-null id and restores nothing.
        if (currentMovieId != null) {
            wasMovieOpen = true
        } else if (wasMovieOpen) {
            // The flag is cleared first so a later null does not restore again. If a collection is
            // still open under the movie, focus goes back to the card inside that collection;
            // otherwise it goes to the section's card.
            wasMovieOpen = false
            movieClosedCount++
            restoreFocus(
                contentEntryFocus,
                (if (currentCollection != null) collectionCardRequester else lastCardRequester).value
            )
        }
    }

    // При открытии коллекции карточка внутри неё ещё не выбрана.
    LaunchedEffect(currentCollection) {
        // A newly opened collection has no focused card yet, so the requester left over from a
        // previous collection is dropped.
        if (currentCollection != null) {
            wasCollectionOpen = true
            collectionCardRequester.value = null
        } else if (wasCollectionOpen) {
            wasCollectionOpen = false
            // Closing the collection returns focus to the section card that opened it, or to the
            // content entry point.
            restoreFocus(contentEntryFocus, lastCardRequester.value)
        }
    }

    // При закрытии меню — после короткой паузы вернуть фокус на последнюю карточку,
    // а если не вышло — на вход в контент.
    var wasMenuOpen by remember { mutableStateOf(false) }
    // Follows the same pattern as restoreFocus, but the target is always the section card. Because
    // wasMenuOpen starts false, the first composition, where menuExpanded is already false, does
    // not take focus.
    LaunchedEffect(menuExpanded) {
        if (menuExpanded) {
            wasMenuOpen = true
            return@LaunchedEffect
        }
        if (!wasMenuOpen) return@LaunchedEffect
        delay(80)
        val focused = runCatching {
            val requester = lastCardRequester.value
            requester != null && requester.requestFocus()
        }.getOrDefault(false)
        if (!focused) {
            runCatching { contentEntryFocus.requestFocus() }
        }
        // This runs only if the coroutine was not cancelled during the delay. If the menu reopens
        // first, the flag stays true, which matches the new open state anyway.
        wasMenuOpen = false
    }

    var showExitDialog by remember { mutableStateOf(false) }

    // Back: по очереди закрывает меню, авторизацию и оверлеи; на главной — диалог выхода.
    BackHandler(enabled = true) {
        // Each press undoes only the top layer, in a fixed order. Example: a movie opened from a
        // collection in MOVIES takes three presses, which close the movie, then the collection,
        // then switch to HOME. A fourth press opens the exit dialog.
        when {
            menuExpanded -> menuExpanded = false
            authScreen != null -> authScreen = null
            currentMovieId != null -> currentMovieId = null
            currentCollection != null -> currentCollection = null
            // Only SEARCH goes back to lastSection. Any other non-home section jumps straight to
            // HOME.
            section != AppSection.HOME -> {
                section = if (section == AppSection.SEARCH) lastSection else AppSection.HOME
            }
            else -> showExitDialog = true
        }
    }

    // The top bar is shown only when there is no overlay and no auth screen, and the section has a
    // menu.
    val showMenuButton = currentMovieId == null &&
            currentCollection == null &&
            section !in NO_MENU_SECTIONS &&
            authScreen == null &&
            section != AppSection.SEARCH

    // On a phone the menu covers the full screen width. Otherwise it is a fixed 280 dp column.
    val menuWidth = if (isPhone()) screenWidthDp() else 280.dp

    // Both offsets follow the same flag with the same 250 ms tween, so contentOffset always equals
    // menuOffset + menuWidth. The content's left edge therefore stays at the menu's right edge
    // while the menu slides.
    val contentOffset by animateDpAsState(
        targetValue = if (menuExpanded) menuWidth else 0.dp,
        animationSpec = tween(250),
        label = "content_push"
    )
    val menuOffset by animateDpAsState(
        targetValue = if (menuExpanded) 0.dp else -menuWidth,
        animationSpec = tween(250),
        label = "menu_slide"
    )
    // In no-menu sections the animated values are ignored. The menu is parked one width off-screen
    // and the content stays at 0.
    val contentX = if (section in NO_MENU_SECTIONS) 0.dp else contentOffset
    val menuX = if (section in NO_MENU_SECTIONS) -menuWidth else menuOffset

    // The top bar, when shown, takes its own height, and the Box below fills the rest.
    Column(modifier = modifier.fillMaxSize()) {
        // Верхняя панель — только без оверлеев и в разделах с меню.
        if (showMenuButton) {
            // The selection handler clears focus, resets the MOVIES configuration and the last
            // card, records lastSection only on a real change, and closes the menu and both
            // overlays. SideMenu gets an identical block, so any change here must be made in both
            // places.
            TopBar(
                currentSection = section,
                onSectionSelected = { target ->
                    focusManager.clearFocus()
                    moviesSort = "date"
                    moviesSortable = true
                    moviesTitle = "Фильмы"
                    lastCardRequester.value = null
                    if (target != section) lastSection = section
                    section = target
                    menuExpanded = false
                    currentCollection = null
                    currentMovieId = null
                },
                user = user,
                onProfileClick = {
                    if (user == null) {
                        // A signed-out tap on the profile opens LOGIN without changing section. A
                        // signed-in tap records lastSection so that ProfileScreen's onBack can
                        // return to it.
                        authScreen = AuthScreen.LOGIN
                    } else {
                        lastCardRequester.value = null
                        lastSection = section
                        section = AppSection.PROFILE
                        menuExpanded = false
                    }
                },
                contentFocusRequester = contentEntryFocus,
                onLogoClick = { menuExpanded = !menuExpanded },
                logoFocus = menuFocus,
                logoEnabled = logoEnabled
            )
        }

        // Children stack in declaration order: the menu first, the content above it, and the tap
        // catcher on top when the menu is open.
        Box(modifier = Modifier.fillMaxSize()) {
            // Боковое меню: на телефоне во всю ширину экрана, на TV — 280dp слева.
            if (section !in NO_MENU_SECTIONS) {
                // SideMenu is composed only in sections that have a menu. Its x offset comes from
                // menuX, so it stays off-screen until menuExpanded animates it in.
                SideMenu(
                    currentSection = section,
                    expanded = menuExpanded,
                    onSectionSelected = { target ->
                        focusManager.clearFocus()
                        moviesSort = "date"
                        moviesSortable = true
                        moviesTitle = "Фильмы"
                        lastCardRequester.value = null
                        if (target != section) lastSection = section
                        section = target
                        menuExpanded = false
                        currentCollection = null
                        currentMovieId = null
                    },
                    onClose = { menuExpanded = false },
                    modifier = Modifier.align(Alignment.CenterStart).offset(x = menuX),
                    width = menuWidth
                )
            }

            // Основной контент. Пока открыто меню, focus-guard (onEnter = cancel)
            // не пускает D-pad фокус в контент.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .offset(x = contentX)
                    .focusProperties { onEnter = { if (menuExpanded) cancelFocusChange() } }
                    .focusGroup()
            ) {
                // The auth screen wins over everything else in the content area. A movie that
                // called onRequireLogin keeps its id, so backing out of login shows it again.
                when (authScreen) {
                    // A successful login clears both overlays and the last card, records
                    // lastSection, then lands on HOME. This also happens when login started from
                    // the Favorites or History prompt.
                    AuthScreen.LOGIN -> LoginScreen(
                        authRepository = repository,
                        onLoginSuccess = {
                            authScreen = null
                            currentMovieId = null
                            currentCollection = null
                            lastCardRequester.value = null
                            lastSection = section
                            section = AppSection.HOME
                            menuExpanded = false
                        },
                        onSwitchToRegister = { authScreen = AuthScreen.REGISTER },
                        onBack = { authScreen = null }
                    )
                    // Mirrors the login success path exactly, so both entry points end on HOME
                    // with a clean overlay stack.
                    AuthScreen.REGISTER -> RegisterScreen(
                        authRepository = repository,
                        onRegisterSuccess = {
                            authScreen = null
                            currentMovieId = null
                            currentCollection = null
                            lastCardRequester.value = null
                            lastSection = section
                            section = AppSection.HOME
                            menuExpanded = false
                        },
                        onSwitchToLogin = { authScreen = AuthScreen.LOGIN },
                        onBack = { authScreen = null }
                    )
                    // Layers inside the content area: the section at the bottom, the collection
                    // overlay above it, and the movie overlay on top.
                    null -> {
                        val movieOpen = currentMovieId != null
                        val collectionOpen = currentCollection != null
                        // The section is composed when nothing covers it, or when it is
                        // restorable. Example: HISTORY with a movie open fails both checks and is
                        // dropped. FAVORITES in the same case stays composed but hidden.
                        val noOverlay = !movieOpen && !collectionOpen
                        // Раздел под оверлеем остаётся в композиции, чтобы сохранить прокрутку.
                        if (noOverlay || section in RESTORABLE_SECTIONS) {
                            // Under an overlay this Box turns invisible and refuses focus entry.
                            // D-pad moves therefore cannot land on cards the user cannot see.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .then(if (!noOverlay) Modifier.hiddenBehindOverlay() else Modifier)
                            ) {
                                // Picks the screen for the current section. Most sections reuse
                                // MoviesScreen with fixed settings; only MOVIES reads the mutable
                                // sort, sortable and title values.
                                when (section) {
                                    // categories and icon are fixed, while sort, sortable and
                                    // title come from the state that HOME and the menu handlers
                                    // set.
                                    AppSection.MOVIES -> MoviesScreen(
                                        onMovieClick = { movie -> currentMovieId = movie.id },
                                        initialSort = moviesSort,
                                        categories = listOf(1, 3),
                                        sortable = moviesSortable,
                                        title = moviesTitle,
                                        icon = Icons.Filled.Movie,
                                        onOpenMenu = { menuExpanded = true },
                                        logoFocus = menuFocus,
                                        contentEntryFocus = contentEntryFocus,
                                        lastCardRequester = lastCardRequester
                                    )
                                    // The see-all callbacks switch section without touching
                                    // overlays, because HOME is shown only when none are open.
                                    // onSeeAllMovies maps sort "date" to NEW and any other value
                                    // to POPULAR. Continue-watching is enabled only while a user
                                    // is signed in.
                                    AppSection.HOME -> HomeScreen(
                                        onMovieClick = { movie -> currentMovieId = movie.id },
                                        onSeeAllMovies = { sort ->
                                            lastCardRequester.value = null
                                            lastSection = section
                                            section = if (sort == "date") AppSection.NEW else AppSection.POPULAR
                                            menuExpanded = false
                                        },
                                        onSeeAllSeries = {
                                            lastCardRequester.value = null
                                            lastSection = section
                                            section = AppSection.SERIES
                                            menuExpanded = false
                                        },
                                        onSeeAllFilms = {
                                            moviesSort = "rating"
                                            moviesSortable = true
                                            moviesTitle = "Фильмы"
                                            lastCardRequester.value = null
                                            lastSection = section
                                            section = AppSection.MOVIES
                                            menuExpanded = false
                                        },
                                        onSeeAllCollections = {
                                            lastCardRequester.value = null
                                            lastSection = section
                                            section = AppSection.COLLECTIONS
                                            menuExpanded = false
                                        },
                                        onCollectionClick = { collection -> currentCollection = collection.name },
                                        logoFocus = menuFocus,
                                        onOpenMenu = { menuExpanded = true },
                                        contentFocus = contentEntryFocus,
                                        lastCardRequester = lastCardRequester,
                                        continueEnabled = user != null,
                                        onContinueClick = { playback ->
                                            scope.launch { launchPlayer(ctx, playback) }
                                        }
                                    )
                                    // NEW and POPULAR differ only in their fixed initial sort,
                                    // title and icon. Neither passes sortable or categories.
                                    AppSection.NEW -> MoviesScreen(
                                        onMovieClick = { movie -> currentMovieId = movie.id },
                                        initialSort = "date",
                                        title = "Новинки",
                                        icon = Icons.Filled.NewReleases,
                                        onOpenMenu = { menuExpanded = true },
                                        logoFocus = menuFocus,
                                        contentEntryFocus = contentEntryFocus,
                                        lastCardRequester = lastCardRequester
                                    )
                                    AppSection.POPULAR -> MoviesScreen(
                                        onMovieClick = { movie -> currentMovieId = movie.id },
                                        initialSort = "rating",
                                        title = "Популярное",
                                        icon = Icons.Filled.Star,
                                        onOpenMenu = { menuExpanded = true },
                                        logoFocus = menuFocus,
                                        contentEntryFocus = contentEntryFocus,
                                        lastCardRequester = lastCardRequester
                                    )
                                    // SERIES uses its own category list and is always sortable,
                                    // independent of the moviesSortable state.
                                    AppSection.SERIES -> MoviesScreen(
                                        onMovieClick = { movie -> currentMovieId = movie.id },
                                        initialSort = "rating",
                                        categories = listOf(2),
                                        sortable = true,
                                        title = "Сериалы",
                                        icon = Icons.Filled.Tv,
                                        onOpenMenu = { menuExpanded = true },
                                        logoFocus = menuFocus,
                                        contentEntryFocus = contentEntryFocus,
                                        lastCardRequester = lastCardRequester
                                    )
                                    // Opening a collection only sets currentCollection. The
                                    // section stays composed underneath because COLLECTIONS is
                                    // restorable.
                                    AppSection.COLLECTIONS -> CollectionsScreen(
                                        onCollectionClick = { collection -> currentCollection = collection.name },
                                        logoFocus = menuFocus,
                                        onOpenMenu = { menuExpanded = true },
                                        contentEntryFocus = contentEntryFocus,
                                        lastCardRequester = lastCardRequester
                                    )
                                    // CATEGORIES is MoviesScreen with filterable set, starting
                                    // from the "rating" sort.
                                    AppSection.CATEGORIES -> MoviesScreen(
                                        onMovieClick = { movie -> currentMovieId = movie.id },
                                        initialSort = "rating",
                                        filterable = true,
                                        title = "Фильтр",
                                        icon = Icons.Filled.Tune,
                                        onOpenMenu = { menuExpanded = true },
                                        logoFocus = menuFocus,
                                        contentEntryFocus = contentEntryFocus,
                                        lastCardRequester = lastCardRequester
                                    )
                                    // SEARCH's own back action matches the Back handler and
                                    // returns to lastSection rather than HOME.
                                    AppSection.SEARCH -> SearchScreen(
                                        onMovieClick = { movie -> currentMovieId = movie.id },
                                        onBack = { section = lastSection },
                                        lastCardRequester = lastCardRequester
                                    )
                                    // Signed-out users get a prompt that opens the auth screen in
                                    // place. After a successful login they land on HOME, because
                                    // the login success path sets the section.
                                    AppSection.FAVORITES -> {
                                        if (user == null) {
                                            LoginRequired(
                                                title = "Избранное",
                                                icon = Icons.Filled.Favorite,
                                                text = "Сохраняйте фильмы и сериалы в избранное — оно будет доступно на всех ваших устройствах",
                                                onLogin = { authScreen = AuthScreen.LOGIN },
                                                onRegister = { authScreen = AuthScreen.REGISTER },
                                                onBack = { section = lastSection }
                                            )
                                        } else {
                                            // reloadKey changes on every movie close, for example
                                            // from 2 to 3. FavoritesScreen therefore sees a new
                                            // key each time the user returns from movie details.
                                            FavoritesScreen(
                                                authRepository = repository,
                                                onMovieClick = { movie -> currentMovieId = movie.id },
                                                onBack = { section = lastSection },
                                                reloadKey = movieClosedCount,
                                                firstCardFocus = contentEntryFocus,
                                                lastCardRequester = lastCardRequester
                                            )
                                        }
                                    }
                                    AppSection.HISTORY -> {
                                        if (user == null) {
                                            LoginRequired(
                                                title = "История просмотров",
                                                icon = Icons.Filled.History,
                                                text = "Войдите, чтобы видеть историю просмотров и продолжать с того же места",
                                                onLogin = { authScreen = AuthScreen.LOGIN },
                                                onRegister = { authScreen = AuthScreen.REGISTER },
                                                onBack = { section = lastSection }
                                            )
                                        } else {
                                            // HistoryScreen passes a bare movie id rather than a
                                            // movie object. Because HISTORY is not restorable, it
                                            // is rebuilt each time that movie is closed.
                                            HistoryScreen(
                                                onResume = { playback ->
                                                    scope.launch { launchPlayer(ctx, playback) }
                                                },
                                                onMovieClick = { movieId -> currentMovieId = movieId },
                                                onBack = { section = lastSection }
                                            )
                                        }
                                    }
                                    // ProfileScreen receives the nullable user and handles both
                                    // signed-in and signed-out states through its login and
                                    // register callbacks.
                                    AppSection.PROFILE -> ProfileScreen(
                                        user = user,
                                        authRepository = repository,
                                        onLoginClick = { authScreen = AuthScreen.LOGIN },
                                        onRegisterClick = { authScreen = AuthScreen.REGISTER },
                                        onBack = { section = lastSection },
                                        contentEntryFocus = contentEntryFocus,
                                        lastCardRequester = lastCardRequester
                                    )
                                }
                            }
                        }

                        // Коллекция поверх раздела; под открытым фильмом скрывается.
                        if (collectionOpen) {
                            // When a movie opens from inside the collection, the collection is
                            // hidden instead of removed, which keeps its scroll and focused card.
                            // collectionCardRequester is the target that the movie-close effect
                            // restores.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .then(if (movieOpen) Modifier.hiddenBehindOverlay() else Modifier)
                            ) {
                                // The !! relies on collectionOpen having been computed from the
                                // same currentCollection in this composition.
                                CollectionDetailsScreen(
                                    collectionName = currentCollection!!,
                                    onMovieClick = { movieId -> currentMovieId = movieId },
                                    onBack = { currentCollection = null },
                                    lastCardRequester = collectionCardRequester
                                )
                            }
                        }
                        if (movieOpen) {
                            // onRelatedClick replaces the id instead of stacking screens. Back
                            // from a related movie therefore returns to the collection or section,
                            // not to the previous movie. onRequireLogin shows LOGIN while keeping
                            // the movie id.
                            MovieDetailsScreen(
                                movieId = currentMovieId!!,
                                authRepository = repository,
                                onPlayClick = { details, season, episode ->
                                    scope.launch { launchPlayer(ctx, details, season, episode) }
                                },
                                onRelatedClick = { newId -> currentMovieId = newId },
                                onRequireLogin = { authScreen = AuthScreen.LOGIN },
                                onBack = { currentMovieId = null },
                                firstFocusRequester = detailsFocus,
                                menuFocus = topBarFocus
                            )
                        }
                    }
                }
            }

            // Тап вне бокового меню закрывает его.
            if (menuExpanded) {
                // The padding leaves the menu's own area uncovered, so only taps to its right
                // close it. On a phone menuWidth equals the screen width, so this area has no
                // width. Because it is drawn last, taps here never reach the content underneath.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = menuWidth)
                        .pointerInput(Unit) {
                            detectTapGestures { menuExpanded = false }
                        }
                )
            }
        }
    }

    // Ответы на комментарии — поверх всего UI.
    CommentRepliesHost { movieId ->
        menuExpanded = false
        // Opening a movie from a reply closes the menu and any auth screen. It does not clear
        // currentCollection, so the movie can open above an open collection.
        authScreen = null
        currentMovieId = movieId
    }

    if (showExitDialog) {
        // If the context is not an Activity, the exit button only closes the dialog.
        val activity = LocalContext.current as? Activity
        ExitConfirmDialog(
            {
                showExitDialog = false
                activity?.finish()
            },
            { showExitDialog = false }
        )
    }

    // Глобальный диалог истёкшей сессии.
    val sessionExpired by AuthRepository.sessionExpired.collectAsState()
    // The flag lives on AuthRepository itself rather than on the local repository instance. Both
    // buttons reset it so the dialog closes; the login choice also closes the menu and shows
    // LOGIN.
    if (sessionExpired) {
        SessionExpiredDialog(
            {
                AuthRepository.sessionExpired.value = false
                menuExpanded = false
                authScreen = AuthScreen.LOGIN
            },
            { AuthRepository.sessionExpired.value = false }
        )
    }
}

/**
 * Confirms leaving the app. onExit is bound to the exit button only, while back, an outside tap
 * and the stay button all call onStay. Turning off the platform default width lets the content set
 * its own width, capped at 480 dp.
 */
@Composable
private fun ExitConfirmDialog(onExit: () -> Unit, onStay: () -> Unit) {
    val requester = remember { FocusRequester() }
    // Focus is requested after the first frame has been produced.
    LaunchedEffect(Unit) { withFrameNanos {}; runCatching { requester.requestFocus() } }
    // Back or an outside tap counts the same as staying.
    Dialog(onDismissRequest = onStay, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ExitConfirmDialogContent(requester, onStay, onExit)
    }
}

/** Content of the exit confirmation dialog. */
@Composable
private fun ExitConfirmDialogContent(requester: FocusRequester, onStay: () -> Unit, onExit: () -> Unit) {
    // The outer padding keeps the card off the screen edges. The card is at most 480 dp wide, with
    // a 16 dp rounded background and 28 dp of inner padding.
    Column(
        modifier = Modifier.padding(16.dp).widthIn(max = 480.dp)
            .background(ink.surface, RoundedCornerShape(16.dp))
            .padding(28.dp),
    ) {
        Text("Выйти из Syreno?", color = ink.content, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The stay button carries the requester, so it gets focus first and an accidental
            // confirm press keeps the app open.
            DialogButton("Остаться", true, Modifier.focusRequester(requester), onStay); DialogButton("Выйти", false, onClick = onExit)
        }
    }
}

// Asks the user to sign in again after the saved login has expired.
@Composable
private fun SessionExpiredDialog(onLogin: () -> Unit, onLater: () -> Unit) {
    // Asks the user to sign in again. The login button takes focus, and dismissing the dialog
    // counts the same as choosing later.
    val loginFocus = remember { FocusRequester() }
    // SideEffect runs after every successful composition of this function, not just once.
    // runCatching absorbs a request made before the dialog's content is attached.
    SideEffect { runCatching { loginFocus.requestFocus() } }
    Dialog(onDismissRequest = onLater, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.padding(16.dp).widthIn(max = 520.dp).background(ink.surface, RoundedCornerShape(16.dp)).padding(28.dp)) {
            // The title, message and button labels are given as Unicode escapes. The message is
            // dimmed to 70% alpha and uses a 21 sp line height so longer text stays readable.
            Text("\u041d\u0443\u0436\u043d\u043e \u0432\u043e\u0439\u0442\u0438 \u0441\u043d\u043e\u0432\u0430", color = ink.content, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text("\u0412\u044b \u0434\u0430\u0432\u043d\u043e \u043d\u0435 \u0437\u0430\u0445\u043e\u0434\u0438\u043b\u0438, \u0438 \u0432\u0445\u043e\u0434 \u0441\u0431\u0440\u043e\u0441\u0438\u043b\u0441\u044f. \u0418\u0441\u0442\u043e\u0440\u0438\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u043e\u0432 \u0438 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b \u2014 \u0432\u043e\u0439\u0434\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u0441\u043d\u043e\u0432\u0430 \u0438\u043c\u0438 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c\u0441\u044f.", color = ink.content.copy(alpha = 0.7f), fontSize = 15.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The first button carries loginFocus and calls onLogin. The second calls onLater,
                // the same callback that dismissing the dialog uses.
                DialogButton("\u0412\u043e\u0439\u0442\u0438", true, Modifier.focusRequester(loginFocus), { onLogin() })
                DialogButton("\u041f\u043e\u0437\u0436\u0435", false, onClick = { onLater() })
            }
        }
    }
}
