/*
 * Holds the top-level navigation state for a TV Compose screen and defines the handlers that
 * change it, plus a separate exit-confirmation dialog. AppNavigator keeps these values in
 * remembered state: the current and previous section, overlay and auth-screen flags, the
 * exit-dialog flag, the movie ids for details and selection, and a search text. Section changes go
 * through switchSection or the home helpers, and each records the section being left so goBack can
 * swap back to it. List clicks funnel into openMovieDetails. Playback is handed to CastManager,
 * and the session-expiry handlers reset the shared AuthRepository.sessionExpired flag.
 * ExitConfirmDialog renders Cancel and Exit buttons and focuses Exit one frame after it appears.
 */
package com.dalvatec.app.ui.navigation

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.cast.CastManager
import com.dalvatec.app.data.model.CollectionCard
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.ui.home.HomeViewModel
import com.dalvatec.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * The default viewModel() call returns the HomeViewModel scoped to the nearest
 * ViewModelStoreOwner, so the same instance survives recomposition; openMovies drives it through
 * onSearchTextChange and loadHomeMovies.
 */
@Composable
fun AppNavigator(vm: HomeViewModel = viewModel()) {
    val context = LocalContext.current
    // The as? cast yields null when the context is not an Activity; exitApp then only hides the
    // dialog and finishes nothing.
    val activity = context as? Activity
    // Coroutines launched in this scope, such as collapsed playback, are cancelled when
    // AppNavigator leaves composition.
    val scope = rememberCoroutineScope()

    // These two sections form a two-slot history. For example, HOME to SERIES to COLLECTIONS
    // leaves current=COLLECTIONS and previous=SERIES; goBack gives SERIES/COLLECTIONS, and a
    // second goBack returns to COLLECTIONS rather than HOME.
    var currentSection by remember { mutableStateOf(AppSection.HOME) }
    var previousSection by remember { mutableStateOf(AppSection.HOME) }
    var overlayVisible by remember { mutableStateOf(false) }
    // A null value shows no auth screen, while LOGIN or REGISTER picks which one to show.
    var authScreen by remember { mutableStateOf<AuthScreen?>(null) }
    var showExitDialog by remember { mutableStateOf(false) }
    // Starts at 0 and is overwritten with the clicked id by openMovieDetails.
    var detailsMovieId by remember { mutableStateOf(0) }
    // Collection selection sets this to the collection's name, and clearSearchText resets it to
    // null.
    var searchText by remember { mutableStateOf<String?>(null) }
    var selectedMovieId by remember { mutableStateOf<Int?>(null) }
    val mainFocusRequester = remember { FocusRequester() }

    // The current section is saved as previous before being replaced. requestFocus throws when the
    // requester is not yet attached to a focusable node, and runCatching swallows that failure.
    fun switchSection(section: AppSection) {
        previousSection = currentSection
        currentSection = section
        runCatching { mainFocusRequester.requestFocus() }
    }

    // Swaps the two slots. Unlike switchSection, it does not request focus.
    fun goBack() {
        val target = previousSection
        previousSection = currentSection
        currentSection = target
    }

    fun openMovieDetails(movieId: Int) {
        detailsMovieId = movieId
    }

    // Resets the view model's search text to "" before loading the list with the given sort. It
    // then switches to HOME, which also pushes the section being left into previousSection.
    fun openMovies(sort: String, showSort: Boolean, overrideTitle: String?) {
        vm.onSearchTextChange("")
        vm.loadHomeMovies(sort, showSort, overrideTitle = overrideTitle)
        switchSection(AppSection.HOME)
    }

    // The log line is always written, but the restore runs only when CastManager reports stored
    // movie info. A null currentEpisode passes a null episode name.
    fun resumePlayback(state: PlaybackState) {
        CastManager.addLog(context, "▶ resumePlayback (collapsed): season=${state.season} ep=${state.currentEpisode?.episodeName}")
        if (CastManager.hasMovieInfo()) {
            CastManager.restoreAfterBack(context, state.url, state.season, state.currentEpisode?.episodeName, state.movieTitle)
        }
    }

    // Only the exact string "rating" leads to POPULAR; any other value, including "", leads to
    // NEW.
    fun onSortChanged(option: String) {
        if (option == "rating") switchSection(AppSection.POPULAR)
        else switchSection(AppSection.NEW)
    }

    fun showSeries() {
        switchSection(AppSection.SERIES)
    }

    fun showMoviesByDate() {
        openMovies("date", true, "Фильмы")
    }

    fun showCollections() {
        switchSection(AppSection.COLLECTIONS)
    }

    // Does the same as onCollectionSelectedInList; the fully qualified type is the same
    // CollectionCard that is imported.
    fun onCollectionSelected(collection: com.dalvatec.app.data.model.CollectionCard) {
        searchText = collection.name
    }

    // Deliberate no-op, usable wherever a callback is required but nothing should happen.
    fun emptyAction() {}

    fun openOverlayFromPopular() {
        overlayVisible = true
    }

    fun onResumePlaybackFromPopular(state: PlaybackState) {
        resumePlayback(state)
    }

    fun onPopularMovieClicked(movie: MovieCard) {
        openMovieDetails(movie.id)
    }

    fun openOverlayFromNew() {
        overlayVisible = true
    }

    fun onNewMovieClicked(movie: MovieCard) {
        openMovieDetails(movie.id)
    }

    fun openOverlayFromRated() {
        overlayVisible = true
    }

    fun onRatedMovieClicked(movie: MovieCard) {
        openMovieDetails(movie.id)
    }

    fun openOverlayFromWatchlist() {
        overlayVisible = true
    }

    fun onWatchlistMovieClicked(movie: MovieCard) {
        openMovieDetails(movie.id)
    }

    fun openOverlayFromCollectionList() {
        overlayVisible = true
    }

    fun onCollectionSelectedInList(collection: CollectionCard) {
        searchText = collection.name
    }

    fun emptyCollectionListAction() {}

    fun openOverlayFromSeries() {
        overlayVisible = true
    }

    fun onSeriesMovieClicked(movie: MovieCard) {
        openMovieDetails(movie.id)
    }

    fun openOverlayFromCollections() {
        overlayVisible = true
    }

    fun onCollectionMovieClicked(movie: MovieCard) {
        openMovieDetails(movie.id)
    }

    // Unlike switchSection, this sets HOME without requesting focus. If the section is already
    // HOME, both slots become HOME and goBack stays on HOME.
    fun navigateHome() {
        val prev = currentSection
        currentSection = AppSection.HOME
        previousSection = prev
    }

    fun showLoginFromProfile() {
        authScreen = AuthScreen.LOGIN
    }

    fun showRegisterFromProfile() {
        authScreen = AuthScreen.REGISTER
    }

    fun goBackFromProfile() {
        goBack()
    }

    fun onMovieClickedFromSearch(movie: MovieCard) {
        openMovieDetails(movie.id)
    }

    fun navigateHomeFromSearch() {
        val prev = currentSection
        currentSection = AppSection.HOME
        previousSection = prev
    }

    fun showLoginFromSearch() {
        authScreen = AuthScreen.LOGIN
    }

    fun showRegisterFromSearch() {
        authScreen = AuthScreen.REGISTER
    }

    fun goBackFromSearch() {
        goBack()
    }

    fun navigateHomeFromDetails() {
        val prev = currentSection
        currentSection = AppSection.HOME
        previousSection = prev
    }

    fun onResumePlaybackFromDetails(state: PlaybackState) {
        resumePlayback(state)
    }

    fun onMovieIdSelected(movieId: Int) {
        openMovieDetails(movieId)
    }

    fun showLoginFromDetails() {
        authScreen = AuthScreen.LOGIN
    }

    fun showRegisterFromDetails() {
        authScreen = AuthScreen.REGISTER
    }

    fun goBackFromDetails() {
        goBack()
    }

    fun openMovieDetailsById(id: Int) {
        openMovieDetails(id)
    }

    fun clearSearchText() {
        searchText = null
    }

    fun emptyCollectionScreenAction() {}

    // collapsId is text: "123" becomes 123, while non-numeric or out-of-Int-range text becomes
    // null, and then nothing is launched. playCollapsed runs in the composition-bound scope.
    fun openCollapsedMovie(movie: MovieDetails, season: Int, episode: Int) {
        val collapsId = movie.collapsId.toIntOrNull()
        if (collapsId != null) {
            scope.launch {
                CastManager.playCollapsed(context, collapsId, season, episode, movie)
            }
        }
    }

    fun selectMovieId(id: Int) {
        selectedMovieId = id
    }

    fun showLoginFromDialog() {
        authScreen = AuthScreen.LOGIN
    }

    fun clearSelectedMovieId() {
        selectedMovieId = null
    }

    fun emptyDialogAction() {}

    // Both the overlay flag and the auth screen are cleared before the details id is set, so
    // leaving the overlay for a movie resets both.
    fun openMovieFromOverlay(movieId: Int) {
        overlayVisible = false
        authScreen = null
        openMovieDetails(movieId)
    }

    // The flag is cleared first, so the dialog state is reset even when activity is null.
    fun exitApp() {
        showExitDialog = false
        activity?.finish()
    }

    fun dismissExitDialog() {
        showExitDialog = false
    }

    // Setting the shared flag back to false consumes the expiry event. The overlay is then hidden
    // and the login screen is requested.
    fun onSessionExpired() {
        AuthRepository.sessionExpired.value = false
        overlayVisible = false
        authScreen = AuthScreen.LOGIN
    }

    // Acknowledges the expiry without changing any screen state.
    fun clearSessionExpired() {
        AuthRepository.sessionExpired.value = false
    }
}

/**
 * The dialog keeps no visibility state of its own: the caller decides when it is shown, and it
 * reports the outcome through onExit or onDismiss.
 */
@Composable
private fun ExitConfirmDialog(
    onExit: () -> Unit,
    onDismiss: () -> Unit,
) {
    val focusRequester = remember { androidx.compose.ui.focus.FocusRequester() }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Wait one frame so the dialog is laid out before focusing the exit button.
        androidx.compose.runtime.withFrameNanos { }
        // If focusing fails, runCatching suppresses the error and the dialog opens with no initial
        // focus.
        runCatching { focusRequester.requestFocus() }
    }
    // A dismiss request from the platform, such as a back press, calls onDismiss, just like the
    // cancel button.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = AppColors.DarkBg,
            modifier = Modifier.width(420.dp)
        ) {
            Column(
                modifier = Modifier.padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Filled.ExitToApp,
                    contentDescription = null,
                    tint = Color.Red,
                    modifier = Modifier.size(48.dp)
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Закрыть приложение?",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Вы действительно хотите выйти?",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 14.sp
                )
                Spacer(modifier = Modifier.height(28.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // This button is wired to onDismiss and only closes the dialog.
                    Button(
                        onClick = onDismiss,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.DarkGray,
                            focusedContainerColor = Color(0xFF6B2222),
                            contentColor = Color.White,
                            focusedContentColor = Color.White,
                        ),
                        border = ButtonDefaults.border(
                            focusedBorder = Border(border = BorderStroke(2.5.dp, AppColors.FocusBorder)),
                        ),
                        modifier = Modifier.width(160.dp)
                    ) {
                        Text(text = "Отмена", fontWeight = FontWeight.Bold)
                    }
                    Spacer(modifier = Modifier.width(16.dp))
                    // This button carries focusRequester, so it is the one focused after the frame
                    // wait, and a single confirm press calls onExit.
                    Button(
                        onClick = onExit,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Red,
                            focusedContainerColor = Color(0xFFCC0000),
                            contentColor = Color.White,
                            focusedContentColor = Color.White,
                        ),
                        border = ButtonDefaults.border(
                            focusedBorder = Border(border = BorderStroke(2.5.dp, AppColors.FocusBorder)),
                        ),
                        modifier = Modifier
                            .width(160.dp)
                            .focusRequester(focusRequester)
                    ) {
                        Text(text = "Выйти", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
