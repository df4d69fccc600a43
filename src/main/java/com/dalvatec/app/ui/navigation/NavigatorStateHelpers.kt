/*
 * Holds the navigation logic for the app's screens, kept in Compose state holders that the
 * navigator composable creates and passes in. Public callbacks for section picks, profile, menu,
 * auth and movie clicks change those holders, and most section changes go through switchSection.
 * switchSection records the back target, closes the menu for some sections and clears the content
 * focus requester. Back handling closes the innermost layer in a fixed order: menu, auth screen,
 * movie details, genre, then section. lifecycleEffect syncs watch data on each resume, and
 * restoreFocus moves focus after a frame has been drawn.
 */
package com.dalvatec.app.ui.navigation

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.dalvatec.app.data.model.AuthUser
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.PlayerRepository
import com.dalvatec.app.data.repository.WatchSync
import com.dalvatec.app.ui.player.PlayerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State setters and readers declared next to the AppNavigator composable and used here:
//   setSection(state: MutableState<AppSection>, section: AppSection)
//   setPreviousSection(state: MutableState<AppSection>, section: AppSection)
//   setAuthScreen(state: MutableState<AuthScreen?>, screen: AuthScreen?)
//   setSelectedGenre(state: MutableState<String?>, s: String?)
//   setMovieId(state: MutableState<Int?>, integer: Int?)
//   setSortKey(state: MutableState<String?>, s: String?)
//   setTitle(state: MutableState<String?>, s: String?)
//   getAuthUser(state: State<AuthUser?>): AuthUser?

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
 * SEARCH is in both sets: leaving it records it as the back target, and entering it closes the
 * menu.
 */
private val NO_MENU_SECTIONS = setOf(
    AppSection.SEARCH,
    AppSection.HISTORY,
    AppSection.FAVORITES,
    AppSection.PROFILE
)

/**
 * Each getter and setter here only reads or writes the given holder, and a write recomposes
 * whatever reads that holder.
 */
private fun getSection(state: MutableState<AppSection>): AppSection = state.value
private fun getPreviousSection(state: MutableState<AppSection>): AppSection = state.value
private fun getAuthScreen(state: MutableState<AuthScreen?>): AuthScreen? = state.value
private fun getSelectedGenre(state: MutableState<String?>): String? = state.value
private fun getMovieId(state: MutableState<Int?>): Int? = state.value
private fun getSortKey(state: MutableState<String?>): String? = state.value

private fun isFiltered(state: MutableState<Boolean>): Boolean = state.value
private fun setFiltered(state: MutableState<Boolean>, filtered: Boolean) {
    state.value = filtered
}

private fun getTitle(state: MutableState<String?>): String? = state.value

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Meant to be returned from a DisposableEffect block. If the owner is already resumed, the
 * lifecycle replays events up to its current state, so a sync also runs right after the observer
 * is added. Removing the observer in onDispose means a change of effect keys never leaves two
 * observers syncing.
 */
fun DisposableEffectScope.lifecycleEffect(owner: LifecycleOwner, context: Context): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        onLifecycleEvent(event, context)
    }
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Only ON_RESUME triggers a sync, so each return to the foreground syncs once and other events are
 * ignored.
 */
private fun onLifecycleEvent(event: Lifecycle.Event, context: Context) {
    if (event == Lifecycle.Event.ON_RESUME) {
        WatchSync.sync(context)
    }
}

private fun isSearchActive(state: MutableState<Boolean>): Boolean = state.value
private fun setSearchActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

/**
 * Reads intValue directly from the int holder, so the value is not boxed.
 */
private fun getScrollIndex(state: MutableIntState): Int = state.intValue

private fun isBannerVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setBannerVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

// Waits one frame, then focuses the content and falls back to the sidebar.
suspend fun restoreFocus(sidebar: FocusRequester, content: FocusRequester?) {
    // Suspends until the next frame so that focus targets composed this frame are attached before
    // they are asked for focus.
    withFrameNanos {}
    // A null content requester gives null == true, which is false, and an exception from
    // requestFocus also becomes false; either case falls through to the sidebar.
    val contentOk = runCatching { content?.requestFocus() == true }.getOrDefault(false)
    // A failure to focus the sidebar is swallowed, so focus stays where it was.
    if (!contentOk) runCatching { sidebar.requestFocus() }
}

private fun isDialogShown(state: MutableState<Boolean>): Boolean = state.value
private fun setDialogShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

private fun switchSection(
    contentFocus: MutableState<FocusRequester?>,
    currentSection: MutableState<AppSection>,
    previousSection: MutableState<AppSection>,
    menuOpen: MutableState<Boolean>,
    section: AppSection
) {
    // Picking the current section again changes nothing: the back target, the menu and focus all
    // stay as they are.
    if (section == getSection(currentSection)) return
    // Only content sections are remembered as the target for going back
    if (getSection(currentSection) in CONTENT_SECTIONS) {
        // For example, going from HOME to MOVIES sets the back target to HOME, while going from
        // HISTORY to MOVIES keeps the earlier target. So if the user went MOVIES, then HISTORY,
        // then MOVIES again, the branch below resets the target to HOME.
        setPreviousSection(previousSection, getSection(currentSection))
    } else if (getPreviousSection(previousSection) == section) {
        // Coming back to the remembered section itself: going back from it leads home.
        setPreviousSection(previousSection, AppSection.HOME)
    }
    // Entering search, history, favorites or profile always closes the menu. Other sections leave
    // it as it is.
    if (section in NO_MENU_SECTIONS) {
        setMenuOpen(menuOpen, false)
    }
    setSection(currentSection, section)
    // The old requester belongs to the previous section's content, so it is cleared until the new
    // content registers its own.
    contentFocus.value = null
}

private fun openProfileAfterAuth(
    authScreen: MutableState<AuthScreen?>,
    movieId: MutableState<Int?>,
    selectedGenre: MutableState<String?>,
    contentFocus: MutableState<FocusRequester?>,
    currentSection: MutableState<AppSection>,
    previousSection: MutableState<AppSection>,
    menuOpen: MutableState<Boolean>
) {
    // The overlay, details and genre are cleared before switching, otherwise they would stay drawn
    // over the profile.
    setAuthScreen(authScreen, null)
    setMovieId(movieId, null)
    setSelectedGenre(selectedGenre, null)
    switchSection(contentFocus, currentSection, previousSection, menuOpen, AppSection.PROFILE)
}

/**
 * The target is read before the reset, so one back goes to the remembered section and the next
 * goes home. Example: a target of MOVIES gives section MOVIES and a new target of HOME.
 */
private fun goBack(previousSection: MutableState<AppSection>, currentSection: MutableState<AppSection>) {
    val target = getPreviousSection(previousSection)
    setPreviousSection(previousSection, AppSection.HOME)
    setSection(currentSection, target)
}

/**
 * The sort, filter and title are stored even when the section is already MOVIES and switchSection
 * returns early.
 */
private fun openMovies(
    sortKeyState: MutableState<String?>,
    filteredState: MutableState<Boolean>,
    titleState: MutableState<String?>,
    contentFocus: MutableState<FocusRequester?>,
    currentSection: MutableState<AppSection>,
    previousSection: MutableState<AppSection>,
    menuOpen: MutableState<Boolean>,
    sortKey: String?,
    isFiltered: Boolean,
    title: String?
) {
    setSortKey(sortKeyState, sortKey)
    setFiltered(filteredState, isFiltered)
    setTitle(titleState, title)
    switchSection(contentFocus, currentSection, previousSection, menuOpen, AppSection.MOVIES)
}

/**
 * Only the id changes. Details act as a layer over the current section, and clearing the id closes
 * them.
 */
private fun openMovieDetails(movieIdState: MutableState<Int?>, movieId: Int) {
    setMovieId(movieIdState, movieId)
}

private fun isExitRequested(state: MutableState<Boolean>): Boolean = state.value
private fun setExitRequested(state: MutableState<Boolean>, requested: Boolean) {
    state.value = requested
}

// Closes the innermost open layer; on the home section it asks to exit.
private fun handleBack(
    menuOpen: MutableState<Boolean>,
    authScreen: MutableState<AuthScreen?>,
    movieId: MutableState<Int?>,
    selectedGenre: MutableState<String?>,
    currentSection: MutableState<AppSection>,
    previousSection: MutableState<AppSection>,
    exitRequested: MutableState<Boolean>
) {
    // Example: on MOVIES with details and the menu open, the first back closes the menu, the
    // second clears the movie id, and the third returns to the previous section. Once on HOME with
    // nothing open, the next back requests exit.
    when {
        isMenuOpen(menuOpen) -> setMenuOpen(menuOpen, false)
        getAuthScreen(authScreen) != null -> setAuthScreen(authScreen, null)
        getMovieId(movieId) != null -> setMovieId(movieId, null)
        getSelectedGenre(selectedGenre) != null -> setSelectedGenre(selectedGenre, null)
        // Same steps as goBack: take the target, then reset it to HOME.
        getSection(currentSection) != AppSection.HOME -> {
            val target = getPreviousSection(previousSection)
            setPreviousSection(previousSection, AppSection.HOME)
            setSection(currentSection, target)
        }
        else -> setExitRequested(exitRequested, true)
    }
}

fun onSectionSelected(
    focusManager: FocusManager,
    sortKey: MutableState<String?>,
    filtered: MutableState<Boolean>,
    title: MutableState<String?>,
    contentFocus: MutableState<FocusRequester?>,
    currentSection: MutableState<AppSection>,
    previousSection: MutableState<AppSection>,
    menuOpen: MutableState<Boolean>,
    selectedGenre: MutableState<String?>,
    movieId: MutableState<Int?>,
    section: AppSection
): Unit {
    // Choosing MOVIES from the menu always resets to date sort, filtered, with a fixed title.
    // Other sections keep the stored values.
    when (section) {
        AppSection.MOVIES -> {
            setSortKey(sortKey, "date")
            setFiltered(filtered, true)
            setTitle(title, "Фильмы")
        }
        else -> {}
    }
    switchSection(contentFocus, currentSection, previousSection, menuOpen, section)
    // These are cleared even when switchSection returned early, so picking the current section
    // again still closes the genre and details layers.
    setSelectedGenre(selectedGenre, null)
    setMovieId(movieId, null)
    // Focus is cleared on entering search so no sidebar item keeps it.
    if (section == AppSection.SEARCH) focusManager.clearFocus()
}

fun onProfileClick(
    authUser: State<AuthUser?>,
    authScreen: MutableState<AuthScreen?>,
    contentFocus: MutableState<FocusRequester?>,
    currentSection: MutableState<AppSection>,
    previousSection: MutableState<AppSection>,
    menuOpen: MutableState<Boolean>,
    selectedGenre: MutableState<String?>,
    movieId: MutableState<Int?>
): Unit {
    // Without a signed-in user only the login overlay opens, and the section stays the same.
    if (getAuthUser(authUser) == null) {
        setAuthScreen(authScreen, AuthScreen.LOGIN)
    } else {
        switchSection(contentFocus, currentSection, previousSection, menuOpen, AppSection.PROFILE)
        // Details and genre are layers above the section, so they close or the profile stays hidden.
        setSelectedGenre(selectedGenre, null)
        setMovieId(movieId, null)
    }
}

fun onMenuToggle(menuOpen: MutableState<Boolean>): Unit {
    // Inverts the stored value, so two calls return the menu to its original state.
    setMenuOpen(menuOpen, !isMenuOpen(menuOpen))
}

/**
 * The passed value is ignored, and the menu is always closed.
 */
fun onMenuDismiss(menuOpen: MutableState<Boolean>, @Suppress("UNUSED_PARAMETER") value: Boolean): Unit {
    setMenuOpen(menuOpen, false)
}

// Keeps focus from entering the content while the menu is open.
fun onFocusPropertiesCreated(menuOpen: MutableState<Boolean>, properties: FocusProperties): Unit {
    // The lambda reads the holder each time focus tries to enter, so opening or closing the menu
    // takes effect without setting the properties again.
    properties.onEnter = { if (isMenuOpen(menuOpen)) cancelFocusChange() }
}

fun onAuthSuccess(
    authScreen: MutableState<AuthScreen?>,
    movieId: MutableState<Int?>,
    selectedGenre: MutableState<String?>,
    contentFocus: MutableState<FocusRequester?>,
    currentSection: MutableState<AppSection>,
    previousSection: MutableState<AppSection>,
    menuOpen: MutableState<Boolean>
): Unit {
    // Takes the same path as a profile click by a signed-in user, and also closes any open auth
    // screen.
    openProfileAfterAuth(authScreen, movieId, selectedGenre, contentFocus, currentSection, previousSection, menuOpen)
}

/**
 * Replaces the login overlay with registration, keeping the section and layers below it.
 */
fun onOpenRegister(authScreen: MutableState<AuthScreen?>): Unit {
    setAuthScreen(authScreen, AuthScreen.REGISTER)
}

/**
 * Null hides the auth overlay. The section and the layers under it are untouched.
 */
fun onCloseAuth(authScreen: MutableState<AuthScreen?>): Unit {
    setAuthScreen(authScreen, null)
}

fun onOpenLogin(authScreen: MutableState<AuthScreen?>): Unit {
    setAuthScreen(authScreen, AuthScreen.LOGIN)
}

/**
 * Only the card's id is kept, and details are looked up from it.
 */
fun onMovieClick(movieId: MutableState<Int?>, movie: MovieCard): Unit {
    openMovieDetails(movieId, movie.id)
}
