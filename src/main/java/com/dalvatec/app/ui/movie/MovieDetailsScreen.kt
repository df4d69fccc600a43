/*
 * Renders the details page for one movie or series. It fetches the details by id and shows a
 * shimmer skeleton, an error screen with retry, or the content, fading from skeleton to content.
 * MovieContent owns all page state: the favourite flag, vote counts, seasons, watched episodes,
 * last opened episode, related cards and the play-pending flag. It starts the loads for that
 * state, then hands the state holders and focus requesters through movieListItems to one
 * composable per LazyColumn row. The focusable rows set explicit D-pad targets, so the requesters
 * chosen in MovieContent decide where focus can move. Focusing a row animates the outer list to
 * that row's index, and after the first frame focus goes to the play button before onFocusReady
 * runs.
 */
package com.dalvatec.app.ui.movie

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dalvatec.app.data.feedback.FeedbackCategory
import com.dalvatec.app.data.feedback.FeedbackContext
import com.dalvatec.app.data.model.AuthUser
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.model.Season
import com.dalvatec.app.data.model.VoteState
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.MovieRepository
import com.dalvatec.app.data.repository.PlayerRepository
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.ui.comments.CommentsSection
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.common.ICON_BG_PADDING
import com.dalvatec.app.ui.common.bleedHorizontal
import com.dalvatec.app.ui.common.headerHeight
import com.dalvatec.app.ui.common.headerStartPadding
import com.dalvatec.app.ui.common.iconButtonSize
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.error.ErrorScreen
import com.dalvatec.app.ui.feedback.FeedbackDialog
import com.dalvatec.app.ui.home.rememberMinimalBringIntoViewSpec
import com.dalvatec.app.ui.home.rememberStartAlignedBringIntoViewSpec
import com.dalvatec.app.ui.navigation.HeaderBackButton
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.DalvaTecRedPressed
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.shimmerBrush
import com.dalvatec.app.util.AppError
import com.dalvatec.app.util.TrimBlackBars
import com.dalvatec.app.util.isPhone
import com.dalvatec.app.util.isTv
import com.dalvatec.app.util.screenWidthDp
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

// Item type constants used to tell apart the rows of the movie details list.
private const val ITEM_HEADER = 0
/**
 * These values are passed as contentType, so the LazyColumn reuses a row's composition only for a
 * row of the same kind; the episodes, related_loading and comments items pass no contentType.
 */
private const val ITEM_DESCRIPTION = 1
private const val ITEM_CREW = 2
private const val ITEM_RELATED = 3

/**
 * Entry composable for the page. It keeps the fetched details and the load error in remembered
 * state and refetches whenever movieId or the retry counter changes. It shows ErrorScreen when the
 * last fetch failed, otherwise a Crossfade between the skeleton (no details yet) and MovieContent.
 * All callbacks and optional focus requesters are forwarded to MovieContent unchanged.
 */
@Composable
fun MovieDetailsScreen(
    movieId: Int,
    authRepository: AuthRepository,
    onMovieLoaded: (MovieDetails) -> Unit = {},
    onPlayClick: (MovieDetails, startFrom: Int, audioTrack: Int) -> Unit,
    onRelatedClick: (movieId: Int) -> Unit = {},
    onRequireLogin: () -> Unit = {},
    onBack: () -> Unit = {},
    onFocusReady: () -> Unit = {},
    /**
     * Optional focus target handed to the details content; null when not provided.
     */
    firstFocusRequester: FocusRequester? = null,
    /**
     * Optional focus target for the menu, handed to the details content; null when not provided.
     */
    menuFocus: FocusRequester? = null,
    modifier: Modifier = Modifier,
) {
    // Created once per composition of this screen and reused for every fetch and retry.
    val repository  = remember { MovieRepository() }
    // null means "not loaded yet" and selects the skeleton in the Crossfade below.
    var movie     by remember { mutableStateOf<MovieDetails?>(null) }
    var loadError by remember { mutableStateOf<Throwable?>(null) }
    // Has no meaning of its own; it only serves as a LaunchedEffect key, so bumping it from the
    // error screen restarts the fetch for the same movieId.
    var retryCount by remember { mutableIntStateOf(0) }
    // Remembered per onBack instance, so BackHandler keeps the same lambda across recompositions
    // until the caller passes a different onBack.
    val onBackHandler = remember(onBack) { { onBack() } }

    // Route the system back key to onBack.
    BackHandler(onBack = onBackHandler)

    // Key on retryCount too so a retry genuinely re-runs the fetch.
    LaunchedEffect(movieId, retryCount) {
        // Clearing both fields before the request sends the Crossfade back to the skeleton and
        // hides the error screen while a retry is in flight.
        movie     = null
        loadError = null
        val result = repository.getMovie(movieId)
        if (result.isSuccess) {
            // onMovieLoaded runs only for a successful result that carries a non-null value; a
            // success with null leaves the skeleton showing.
            movie = result.getOrNull()
            movie?.let { onMovieLoaded(it) }
        } else {
            // The fallback Exception() keeps loadError non-null even when the failed Result
            // carries no throwable, so the error branch is still taken.
            loadError = result.exceptionOrNull() ?: Exception()
        }
    }

    // Fills the whole screen with the deep background, so the skeleton, error and content all draw
    // on the same colour.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ink.bgDeep),
        contentAlignment = Alignment.TopStart,
    ) {
        // An error takes priority over any loaded movie; movie is also cleared at the start of
        // each fetch, so both are never set together.
        if (loadError != null) {
            ErrorScreen(
                error   = AppError.from(loadError),
                onRetry = { retryCount++ },
            )
        } else {
            // While movie is null, the skeleton shows. Each new result fades in over 300 ms.
            Crossfade(
                targetState = movie,
                animationSpec = tween(300),
                label = "movie_details_loading",
            ) { state ->
                if (state == null) MovieDetailsSkeleton() else MovieContent(
                    movie               = state,
                    firstFocusRequester = firstFocusRequester,
                    menuFocus           = menuFocus,
                    onPlayClick         = onPlayClick,
                    onRelatedClick      = onRelatedClick,
                    authRepository      = authRepository,
                    onFocusReady        = onFocusReady,
                    onRequireLogin      = onRequireLogin,
                    onBack              = onBack,
                )
            }
        }
    }
}

/* --------------------------- контент --------------------------- */

@Composable
internal fun MovieContent(
    movie: MovieDetails,
    authRepository: AuthRepository,
    onPlayClick: (MovieDetails, Int, Int) -> Unit,
    onRelatedClick: (Int) -> Unit,
    onRequireLogin: () -> Unit,
    onBack: () -> Unit,
    onFocusReady: () -> Unit,
    firstFocusRequester: FocusRequester?,
    menuFocus: FocusRequester?,
) {
    val posterUrl = movie.poster.replace("http://", "https://")
    // A separate repository instance used only for loading the related-movies row.
    val movieRepo = remember { MovieRepository() }
    // Tied to this composable: coroutines launched for votes, favourites and list scrolling are
    // cancelled when MovieContent leaves composition.
    val scope = rememberCoroutineScope()

    /* favorite: читаем список избранного один раз при входе */
    val isFavoriteState = remember { mutableStateOf(false) }
    // The MutableState object itself is passed down to the button handlers, while the delegate
    // serves local reads and writes. It stays false until the favourites list is loaded, and it is
    // only loaded for a signed-in user.
    var isFavorite by isFavoriteState
    // Set while a favourite toggle is running; onFavoriteClick ignores presses while it is true.
    val favoritePending = remember { mutableStateOf(false) }

    /* МНЕНИЕ ЗРИТЕЛЕЙ: выбранная реакция */
    val voteState = remember {
        // null means no vote data yet; VoteButton then shows no counters and no active reaction.
        mutableStateOf<VoteState?>(null)
    }
    var vote by voteState

    // The like, dislike and report requesters form the left/right chain of the action row, each
    // button naming its neighbours explicitly.
    val dislikeFocus = remember { FocusRequester() }
    val reportFocus = remember { FocusRequester() }
    /* тип контента: фильм или сериал */
    val isSeries = movie.type.contains("serie", ignoreCase = true) ||
        movie.type.contains("serial", ignoreCase = true)

    /* СЕРИАЛ: сезоны + серии, подгружаются ТОЛЬКО для сериалов.
     * Заблокированные и пустые сезоны скрываем. */
    val seasonsState = remember {
        // null means still loading (EpisodesItem shows a skeleton), and an empty list means
        // nothing to show. Only series ever set it; for a movie it stays null.
        mutableStateOf<List<Season>?>(null)
    }
    var seasons by seasonsState
    /* рейка сезонов: если сезонов > 1 — широкая, иначе узкая */
    val seasonsWideFocus = remember { FocusRequester() }      // широкая рейка (>1 сезон)
    // The two requesters are passed down as seasonsFocus (the season chip row) and episodesFocus
    // (the episode row). Which one the description's down link targets is decided by
    // seasonsRailFocus below.
    val seasonsNarrowFocus = remember { FocusRequester() }     // узкая grid-рейка (1 сезон)

    /* «НЕ ДОСМОТРЕНО»: просмотренные серии этого сериала (по collaps_id).
     * `watchedFlow(collapsId)` реактивен. null collaps_id → пусто. */
    val context = LocalContext.current.applicationContext
    // A blank or non-numeric collapsId gives null, which turns off watch history, the last-episode
    // lookup and the season load.
    val collapsIdNum = movie.collapsId.toIntOrNull()
    // Keyed on the id, so the repository flow is created once per id rather than on every
    // recomposition, which would restart collection each time.
    val watchedFlow = remember(collapsIdNum) {
        // Uses the application context so the repository does not hold on to the Activity.
        if (collapsIdNum != null) WatchHistoryRepository(context).watchedFlow(collapsIdNum) else flowOf(emptySet())
    }
    // Starts as an empty set until the flow emits, so no episode is marked watched during the
    // first frames.
    val watched = watchedFlow.collectAsState(emptySet())

    /* ПОСЛЕДНЯЯ ОТКРЫТАЯ серия. Грузим из истории и перечитываем
     * при каждом возврате на экран (ON_RESUME). */
    val currentEpisodeState = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Holds (season, episode) of the last opened episode, or null when there is no history or no
    // numeric collapsId.
    var currentEpisode by currentEpisodeState
    // Incremented on every ON_RESUME; it exists only to re-key the effect below, so returning from
    // the player rereads the last episode.
    var resumeTick by remember { mutableIntStateOf(0) }
    // The effect runs on each resume of the lifecycle owner, including the first one after the
    // screen is shown.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeTick++ }
    // Reruns when the id changes or the screen resumes; a newer run cancels an older one still
    // loading.
    LaunchedEffect(collapsIdNum, resumeTick) {
        // Without a numeric id nothing is loaded and currentEpisode keeps its previous value.
        val id = collapsIdNum ?: return@LaunchedEffect
        // A missing history entry sets currentEpisode back to null.
        currentEpisode = WatchHistoryRepository(context).loadState(id)?.let { it.season to it.episode }
    }

    /* оверлей «запускаю плеер» */
    val startingState = remember { mutableStateOf(false) }
    // Shared as playPending with the play button and the episode picker: each sets it true before
    // calling onPlay and ignores further presses while it is true.
    var starting by startingState
    /* таймаут запуска плеера: если загрузка дольше 6с — оверлей прячется */
    LaunchedEffect(starting) {
        // When starting turns true, this waits 6000 ms and clears it. If starting is cleared
        // earlier, the effect restarts with false and does nothing; leaving composition cancels
        // the wait.
        if (starting) {
            delay(6000)
            // This reset is the only place in this screen that clears the flag, so play presses
            // are blocked for up to 6 seconds after each start.
            starting = false
        }
    }

    // null while loading (the list shows a loading row and no comments), and the empty list when
    // the request failed or found nothing.
    val relatedState = remember { mutableStateOf<List<MovieCard>?>(null) }
    var related by relatedState
    val headerFocus = remember { FocusRequester() }
    val defaultPlayFocus = remember { FocusRequester() }
    // A caller-provided requester lets outside navigation target the play button; otherwise a
    // local one is used. Either way it gets the first-frame focus request below.
    val playFocus = firstFocusRequester ?: defaultPlayFocus
    // Based on the device kind only: any non-TV device counts as touch UI here. The header layout
    // uses a separate check of phone and width under 700dp.
    val isMobile = !isTv(LocalContext.current)
    val favoriteFocus = remember { FocusRequester() }
    val likeFocus = remember { FocusRequester() }
    // true while the feedback dialog is shown; the report button opens it and the dialog's dismiss
    // closes it.
    val reportOpen = remember { mutableStateOf(false) }
    val descriptionFocus = remember { FocusRequester() }
    // Target of the first related card; used for down links from the description or episodes and
    // up links from comments.
    val relatedFocus = remember { FocusRequester() }
    /* пустышка на случай, когда нет ни сезонов, ни related */
    val actionPanelFocus = remember { FocusRequester() }

    // Feeds the comments section's signed-in flag; a null user counts as signed out.
    val authUser = authRepository.userFlow.collectAsState()

    // Shared by every row's scroll-on-focus handler, so all of them animate the same outer list.
    val listState = rememberLazyListState()
    /* последняя выбранная карточка в ряду «Похожие» */
    val relatedSelectedIndex = remember { mutableIntStateOf(0) }

    // A description of only whitespace counts as absent, so its row and focus stop are both
    // skipped.
    val hasDescription = movie.shortDescription.isNotBlank()
    // false both while related is loading (null) and when it loaded empty.
    val hasRelated = related?.isNotEmpty() == true
    /* related ещё грузится */
    val relatedLoading = related == null
    // Requires a non-empty loaded list, so while seasons are loading the description does not link
    // down into the episodes skeleton.
    val hasSeasons = isSeries && seasons?.isNotEmpty() == true
    // With more than one season the down target is the season chip row; otherwise it is the
    // episode row, because the chip row is drawn only for two or more seasons. For example, 3
    // seasons gives seasonsWideFocus, while 1 season or a null list gives seasonsNarrowFocus.
    val seasonsRailFocus = if ((seasons?.size ?: 0) > 1) seasonsWideFocus else seasonsNarrowFocus
    // Counts the rows placed before the episodes item: the header, the crew row when director or
    // actors are present, and the description when it is present. For example, a title with a
    // description but no crew gives 1 + 0 + 1 = 2, which is the episodes row's index.
    val infoRowCount = 1 + (if (movie.director.isNotBlank() || movie.actors.isNotBlank()) 1 else 0) + (if (movie.shortDescription.isNotBlank()) 1 else 0)
    // Index used as the related row's scroll target: infoRowCount plus one slot for the episodes
    // row when the title is a series. For example, a series with crew and description gives 3 + 1
    // = 4.
    val totalItems = infoRowCount + (if (isSeries) 1 else 0)

    /* вниз из описания: рейка сезонов (если есть) ИНАЧЕ related (если загружены) ИНАЧЕ пустышка */
    val descriptionDownFocus = if (hasSeasons) seasonsRailFocus else if (hasRelated) relatedFocus else actionPanelFocus
    /* вниз от кнопки «Смотреть»: описание, если оно есть, иначе как из описания */
    val playDownFocus = if (hasDescription) descriptionFocus else descriptionDownFocus

    // Keyed on the movie id. A failed request leaves vote null, which VoteButton renders as zero
    // counts and no active reaction.
    LaunchedEffect(movie.id) {
        vote = authRepository.voteState(movie.id).getOrNull()
    }
    /* сезоны/серии для сериалов; без collaps_id — пусто */
    LaunchedEffect(movie.id) {
        // Movies never load seasons, so seasons stays null for them; movieListItems only shows the
        // episodes row when isSeries is true.
        if (!isSeries) return@LaunchedEffect
        // A series without a numeric collapsId gets an empty list at once, which hides the
        // episodes row instead of leaving a skeleton.
        val id = collapsIdNum ?: run { seasons = emptyList(); return@LaunchedEffect }
        val resp = PlayerRepository().getPlayer(id).getOrNull()
        // Blocked seasons and seasons without episodes are dropped. A failed player request also
        // ends as an empty list, so the section disappears rather than loading forever.
        seasons = resp?.seasons?.filter { !it.blocked && it.episodes.isNotEmpty() } ?: emptyList()
    }
    /* is_favorite (только для вошедших) + related */
    LaunchedEffect(movie.id) {
        // The favourites list is fetched only for a signed-in user; otherwise isFavorite keeps
        // false.
        if (authRepository.isLoggedIn()) {
            isFavorite = authRepository.getFavorites().getOrNull()?.contains(movie.id) == true
        }
        // Asks for up to 12 related cards. A failure becomes an empty list, so the loading row is
        // replaced by the comments row either way.
        related = movieRepo.getRelated(movie.id, 12).getOrNull() ?: emptyList()
    }
    /* после первого кадра — фокус на «Смотреть», затем сообщаем о готовности */
    LaunchedEffect(Unit) {
        // Waits for one frame so the play button's focusRequester is attached before focus is
        // requested; requesting focus on an unattached requester throws.
        withFrameNanos { }
        // A failed request is swallowed, and onFocusReady is still called afterwards, so the
        // caller is notified whether or not focus landed.
        runCatching { playFocus.requestFocus() }
        onFocusReady()
    }

    // The header stays fixed above the scrolling list; only the LazyColumn below scrolls.
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        /* шапка: кнопка «назад» + название */
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(headerHeight)
                .padding(start = headerStartPadding, end = screenGutter),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // D-pad exit from the back button moves focus straight to the play button, whichever
            // requester playFocus refers to.
            HeaderBackButton(
                onClick = { runCallback(onBack) },
                onExitToContent = { requestFocusSafely(this, playFocus) },
                modifier = Modifier.focusRequester(headerFocus)
            )
            // The title takes the rest of the header row and is cut to one line with an ellipsis.
            Text(
                text = movie.title,
                modifier = Modifier.weight(1f),
                color = ink.content,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // contentPadding insets all rows by the screen gutter, and rows are spaced by 16dp, which
        // the item indices used for scrolling ignore.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = screenGutter, top = 16.dp, end = screenGutter, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
           // Arguments are positional, so their order must match movieListItems' parameter list
           // exactly. Several names change on the way: seasonsWideFocus becomes seasonsFocus and
           // seasonsNarrowFocus becomes episodesFocus. actionPanelFocus becomes commentsFocus,
           // infoRowCount becomes episodesIndex and totalItems becomes relatedIndex. hasSeasons
           // becomes episodesShown and startingState becomes playPending. Swapping two arguments
           // of the same type still compiles but rewires focus or scroll targets.
           movieListItems(
               this@LazyColumn,
               hasDescription,
               movie,
               isSeries,
               hasRelated,
               relatedLoading,
               posterUrl,
               playFocus,
               scope,
               listState,
               menuFocus,
               playDownFocus,
               isMobile,
               onPlayClick,
               favoriteFocus,
               authRepository,
               onRequireLogin,
               likeFocus,
               startingState,
               dislikeFocus,
               isFavoriteState,
               favoritePending,
               reportFocus,
               voteState,
               reportOpen,
               descriptionFocus,
               descriptionDownFocus,
               seasonsState,
               seasonsWideFocus,
               seasonsNarrowFocus,
               relatedFocus,
               actionPanelFocus,
               infoRowCount,
               currentEpisodeState,
               watched,
               hasSeasons,
               onRelatedClick,
               totalItems,
               relatedState,
               relatedSelectedIndex,
               authUser,
           )
        }
    }
}

// Shows the vote at once and puts the previous state back if the request fails.
private fun pressVote(repository: AuthRepository, onLoginRequired: () -> Unit, scope: CoroutineScope, state: MutableState<VoteState?>, details: MovieDetails, type: Int) {
    // A signed-out user only triggers the login callback; the vote state is left untouched.
    if (!repository.isLoggedIn()) return onLoginRequired()
    // A missing state is treated as a fresh VoteState() so the arithmetic below has counts to
    // adjust.
    val current = state.value ?: VoteState()
    // Pressing the reaction that is already chosen sends 0, which clears it; pressing the other
    // one switches to it.
    val next = if (current.my == type) 0 else type
    // Keeps the original value, which may be null, so a failure restores exactly what was shown
    // before.
    val previous = state.value
    // Takes the old reaction out of its counter and adds the new one. For example, with likes 10,
    // dislikes 3 and my -1, a like press gives next 1, likes 10 - 0 + 1 = 11, dislikes 3 - 1 + 0 =
    // 2 and my 1.
    val optimistic = current.copy(
        likes = current.likes - (if (current.my == 1) 1 else 0) + (if (next == 1) 1 else 0),
        dislikes = current.dislikes - (if (current.my == -1) 1 else 0) + (if (next == -1) 1 else 0),
        my = next
    )
    // The estimate is shown before the request starts, so the button reacts without waiting for
    // the network.
    state.value = optimistic
    scope.launch {
        // On success the server's returned state replaces the estimate, correcting counts that
        // changed elsewhere.
        repository.vote(details.id, next).onSuccess {
            state.value = it
        }.onFailure {
            // On failure the state goes back to the value captured before the press.
            state.value = previous
        }
    }
}

/**
 * Each call launches its own coroutine. A newer scroll on the same LazyListState takes over from a
 * running one, and errors from the scroll are swallowed.
 */
private fun scrollTo(scope: CoroutineScope, listState: androidx.compose.foundation.lazy.LazyListState, index: Int) {
    scope.launch {
        runCatching { listState.animateScrollToItem(index) }
    }
}

/**
 * A failing focus request, for example when the target is not attached, is ignored.
 */
private fun requestFocusSafely(parentScope: RowScope, requester: FocusRequester) {
    runCatching { requester.requestFocus() }
}

private fun runCallback(callback: () -> Unit) {
    callback()
}

/**
 * Adds the page rows in a fixed order: header, description, crew, episodes, related, then either a
 * loading row or comments. Only the header is unconditional. The keys are fixed strings, so a row
 * keeps its identity when rows before it appear or disappear.
 */
private fun movieListItems(
    list: LazyListScope,
    showDescription: Boolean,
    details: MovieDetails,
    showEpisodes: Boolean,
    showRelated: Boolean,
    relatedLoading: Boolean,
    posterUrl: String,
    playFocus: FocusRequester,
    scope: CoroutineScope,
    listState: LazyListState,
    menuFocus: FocusRequester?,
    playDownFocus: FocusRequester,
    isMobile: Boolean,
    onPlay: (MovieDetails, Int, Int) -> Unit,
    favoriteFocus: FocusRequester,
    repository: AuthRepository,
    onLoginRequired: () -> Unit,
    likeFocus: FocusRequester,
    playPending: MutableState<Boolean>,
    dislikeFocus: FocusRequester,
    favoriteState: MutableState<Boolean>,
    favoritePending: MutableState<Boolean>,
    reportFocus: FocusRequester,
    voteState: MutableState<VoteState?>,
    reportOpen: MutableState<Boolean>,
    descriptionFocus: FocusRequester,
    descriptionDownFocus: FocusRequester,
    seasons: MutableState<List<Season>?>,
    seasonsFocus: FocusRequester,
    episodesFocus: FocusRequester,
    relatedFocus: FocusRequester,
    commentsFocus: FocusRequester,
    episodesIndex: Int,
    currentEpisode: MutableState<Pair<Int, Int>?>,
    watched: State<Set<Pair<Int, Int>>>,
    episodesShown: Boolean,
    onMovieClick: (Int) -> Unit,
    relatedIndex: Int,
    relatedCards: MutableState<List<MovieCard>?>,
    relatedSelected: MutableIntState,
    user: State<AuthUser?>,
    ) = with(list) {
    // Always present and always index 0, which is why the header buttons scroll to index 0.
    item(key = "header", contentType = ITEM_HEADER) {
        MovieHeaderItem(
            posterUrl, details, playFocus, scope, listState, menuFocus, playDownFocus, isMobile,
            onPlay, favoriteFocus, repository, onLoginRequired, likeFocus, playPending,
            dislikeFocus, favoriteState, favoritePending, reportFocus, voteState, reportOpen
        )
    }
    // The description is item 1 whenever it is present, matching the fixed index
    // ShortDescriptionItem scrolls to.
    if (showDescription) {
        item(key = "description", contentType = ITEM_DESCRIPTION) {
            ShortDescriptionItem(
                descriptionFocus, scope, listState, playFocus, menuFocus, descriptionDownFocus, details
            )
        }
    }
    // Uses the same condition as infoRowCount, so the crew row and the episodes index stay in
    // step.
    if (details.director.isNotBlank() || details.actors.isNotBlank()) {
        item(key = "crew", contentType = ITEM_CREW) {
            MovieInfoItem(details)
        }
    }
    // showEpisodes is isSeries, so this block runs for series only, even before seasons have
    // loaded.
    if (showEpisodes) {
        val seasonList = seasons.value
        // Unknown seasons still show the section; only a known empty list hides it.
        if (seasonList == null || seasonList.isNotEmpty()) {
            item(key = "episodes") {
                // menuFocus may be null here, so FocusRequester.Default is substituted for
                // EpisodesSection's non-null parameter, meaning no explicit target.
                EpisodesItem(
                    seasonsFocus, episodesFocus, showDescription, descriptionFocus, playFocus,
                    showRelated, relatedFocus, commentsFocus, menuFocus ?: FocusRequester.Default,
                    scope, listState, episodesIndex, onPlay, details, seasons, currentEpisode,
                    watched, playPending
                )
            }
        }
    }
    // Shown only for a loaded non-empty related list.
    if (showRelated) {
        item(key = "related", contentType = ITEM_RELATED) {
            RelatedItem(
                episodesShown, episodesFocus, showDescription, descriptionFocus, playFocus,
                relatedFocus, menuFocus, listState, scope, onMovieClick, commentsFocus,
                relatedIndex, relatedCards, relatedSelected
            )
        }
    }
    // The loading row and the comments row are mutually exclusive, so comments only appear once
    // related has finished loading, whether or not it found anything.
    if (relatedLoading) {
        item(key = "related_loading", content = MovieDetailsSkeletons.relatedRowLoadingItem)
    }
    if (!relatedLoading) {
        // Comments sit last, so their up link is chosen in CommentsItem from whichever rows above
        // them are present.
        item(key = "comments") {
            CommentsItem(
                details, onLoginRequired, commentsFocus, showRelated, relatedFocus, episodesShown,
                episodesFocus, showDescription, descriptionFocus, playFocus, user
            )
        }
    }
}

// Item content of the movie detail list: the poster and the info blocks are
// stacked in a column on narrow phone screens and placed side by side in a row otherwise.
@Composable
fun LazyItemScope.MovieHeaderItem(
  posterUrl: String,
  details: MovieDetails,
  playFocus: FocusRequester,
  scope: CoroutineScope,
  listState: LazyListState,
  menuFocus: FocusRequester?,
  downFocus: FocusRequester,
  isMobile: Boolean,
  onPlay: (MovieDetails, Int, Int) -> Unit,
  favoriteFocus: FocusRequester,
  repository: AuthRepository,
  onLoginRequired: () -> Unit,
  likeFocus: FocusRequester,
  playPending: MutableState<Boolean>,
  dislikeFocus: FocusRequester,
  favoriteState: MutableState<Boolean>,
  favoritePending: MutableState<Boolean>,
  reportFocus: FocusRequester,
  voteState: MutableState<VoteState?>,
  reportOpen: MutableState<Boolean>,
) {
  // True only on a phone whose width is under 700dp. Such a screen stacks the poster above the
  // info; a wider phone, a tablet or a TV gets the side-by-side row.
  val narrow: Boolean = isPhone() && screenWidthDp() < 700.dp
  // The poster and info are wrapped in lambdas so both layouts below emit the same content and
  // differ only in arrangement.
  val poster: @Composable () -> Unit = {
    MoviePoster(posterUrl, details, narrow)
  }
  val info: @Composable () -> Unit = {
    MovieInfoColumn(
      details,
      playFocus,
      scope,
      listState,
      menuFocus,
      downFocus,
      isMobile,
      onPlay,
      favoriteFocus,
      repository,
      onLoginRequired,
      likeFocus,
      playPending,
      dislikeFocus,
      favoriteState,
      favoritePending,
      reportFocus,
      voteState,
      reportOpen,
    )
  }
  // The stacked layout uses a 20dp gap and the row a 28dp gap between the poster and the info.
  if (narrow) {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
      poster()
      info()
    }
  } else {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(28.dp),
    ) {
      poster()
      info()
    }
  }
}

/**
 * Loads the poster through Coil with the TrimBlackBars transformation and crops it into a rounded
 * card. When wide is true it fills the available width at a 2:3 ratio; otherwise it is a fixed 160
 * by 240dp, also 2:3. The header passes its narrow flag as wide, so on narrow phones the poster
 * spans the width.
 */
@Composable
fun MoviePoster(imageUrl: String, details: MovieDetails, wide: Boolean) {
    val context = LocalContext.current
    // The request is rebuilt on each recomposition with the same URL and transformation.
    val request = ImageRequest.Builder(context)
        .data(imageUrl)
        .transformations(TrimBlackBars)
        .build()
    val sizeModifier = if (wide) {
        // The ratio is width over height and sizes from the width first; for example a 360dp-wide
        // column gives a 540dp-tall poster.
        Modifier.fillMaxWidth().aspectRatio(0.6666667f, false)
    } else {
        Modifier.width(160.dp).height(240.dp)
    }
    // The card background shows behind the image until it loads, and Crop fills the frame without
    // letterboxing.
    AsyncImage(
        model = request,
        contentDescription = details.title,
        modifier = sizeModifier
            .clip(RoundedCornerShape(12.dp))
            .background(ink.card),
        contentScale = ContentScale.Crop
    )
}

// Info column of the movie details screen: titles, year/country/quality, genres, ratings,
// the action buttons with their focus wiring, the feedback dialog and the duration line.
@Composable
private fun MovieInfoColumn(
    details: MovieDetails,
    playFocus: FocusRequester,
    scope: CoroutineScope,
    listState: LazyListState,
    menuFocus: FocusRequester?,
    downFocus: FocusRequester,
    isMobile: Boolean,
    onPlay: (MovieDetails, Int, Int) -> Unit,
    favoriteFocus: FocusRequester,
    repository: AuthRepository,
    onLoginRequired: () -> Unit,
    likeFocus: FocusRequester,
    playPending: MutableState<Boolean>,
    dislikeFocus: FocusRequester,
    favoriteState: MutableState<Boolean>,
    favoritePending: MutableState<Boolean>,
    reportFocus: FocusRequester,
    voteState: MutableState<VoteState?>,
    reportOpen: MutableState<Boolean>,
) {
    // Lines that have no data are skipped entirely, so the column collapses to whatever fields the
    // movie has.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Values are trimmed first; the whole line and its spacer appear only when at least one of
        // the three is non-blank.
        val compactTitle = details.titleEn.trim()
        val compactAgeLimit = details.ageLimit.trim()
        val compactMpaaRating = details.mpaaRating.trim()
        if (compactTitle.isNotBlank() || compactAgeLimit.isNotBlank() || compactMpaaRating.isNotBlank()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (compactTitle.isNotBlank()) {
                    Text(
                        text = compactTitle,
                        color = ink.content.copy(alpha = 0.7f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The badge colour comes from mpaaColor, which compares case-insensitively after
                // trimming.
                if (compactMpaaRating.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .background(
                                color = mpaaColor(compactMpaaRating),
                                shape = RoundedCornerShape(4.dp)
                            )
                            .padding(horizontal = 7.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = compactMpaaRating,
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // The age limit is placed after the rating badge in the same row.
                if (compactAgeLimit.isNotBlank()) {
                    Text(
                        text = compactAgeLimit,
                        color = ink.content.copy(alpha = 0.6f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // Год + страна + качество
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank year is simply omitted; country and quality each bring their own dot
            // separator.
            if (details.year.isNotBlank()) {
                Text(
                    text = details.year,
                    color = ink.content.copy(alpha = 0.7f),
                    fontSize = 14.sp
                )
            }
            if (details.country.isNotBlank()) {
                Text(
                    text = "·",
                    color = ink.content.copy(alpha = 0.4f),
                    fontSize = 14.sp
                )
                Text(
                    text = details.country,
                    color = ink.content.copy(alpha = 0.7f),
                    fontSize = 14.sp
                )
            }
            if (details.quality.isNotBlank()) {
                Text(
                    text = "·",
                    color = ink.content.copy(alpha = 0.4f),
                    fontSize = 14.sp
                )
                // The raw quality string is shortened by humanQuality; text matching none of its
                // patterns is shown unchanged.
                Text(
                    text = humanQuality(details.quality),
                    color = Color(0xFF4CAF50),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        // Жанры
        if (details.genres.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = details.genres,
                color = ink.content.copy(alpha = 0.7f),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(Modifier.height(12.dp))

        // Рейтинги
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // "--" and blank values both hide a rating chip, so a movie without ratings shows an
            // empty row followed by the spacer.
            if (details.kpRating != "--" && details.kpRating.isNotBlank()) {
                RatingChip(
                    label = "КП",
                    value = details.kpRating,
                    bgColor = Color(0xFFF57C00)
                )
            }
            if (details.imdbRating != "--" && details.imdbRating.isNotBlank()) {
                RatingChip(
                    label = "IMDb",
                    value = details.imdbRating,
                    bgColor = Color(0xFFFFC107)
                )
            }
        }

        Spacer(Modifier.height(14.dp))


        // Compact touch layouts get taller buttons, and the watch button takes the leftover width.
        val actionButtonHeight = if (isMobile) 60.dp else 48.dp

        // Действия: смотреть, избранное, нравится, не нравится, сообщить о проблеме
        Row(
            horizontalArrangement = Arrangement.spacedBy(if (isMobile) 8.dp else 12.dp),
            verticalAlignment = Alignment.Top,
            modifier = if (isMobile) Modifier.fillMaxWidth() else Modifier
        ) {
            // Left goes to the outer menu only when a menu requester was given, right goes to
            // favourite, and down goes to the row chosen as playDownFocus. Focusing the button
            // scrolls the page back to the header.
            Button(
                onClick = { onPlayClick(onPlay, details, playPending) },
                modifier = Modifier
                    .then(if (isMobile) Modifier.weight(1f) else Modifier)
                    .height(actionButtonHeight)
                    .focusRequester(playFocus)
                    .scrollOnFocus(scope, listState, 0)
                    .applyFocusLinksNullableLeft(menuFocus, favoriteFocus, downFocus),
                colors = actionButtonColors(),
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
                contentPadding = PaddingValues(horizontal = 20.dp)
            ) {
                // While playback is starting, the play button shows a spinner and a loading label
                // instead of the play icon.
                PlayButtonContent(wide = isMobile, isPlayPending = playPending.value)
            }
            // Press handling goes through onFavoriteClick, which checks the pending flag and
            // sign-in before launching the toggle.
            Button(
                onClick = { onFavoriteClick(repository, onLoginRequired, scope, favoritePending, details, favoriteState) },
                modifier = Modifier
                    .widthIn(min = actionButtonHeight)
                    .height(actionButtonHeight)
                    .focusRequester(favoriteFocus)
                    .scrollOnFocus(scope, listState, 0)
                    .applyFocusLinks(playFocus, likeFocus, downFocus),
                colors = actionButtonColors(),
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
                contentPadding = PaddingValues(horizontal = 14.dp)
            ) {
                // Shows a filled or outlined heart from the current favourite flag.
                FavoriteButtonContent(isFavorite = favoriteState.value, wide = isMobile)
            }
            // Focus chain position: favourite on the left, dislike on the right, and the same down
            // target as the other action buttons.
            VoteButton(
                up = true,
                state = voteState.value,
                height = actionButtonHeight,
                touchUi = isMobile,
                modifier = Modifier
                    .focusRequester(likeFocus)
                    .onFocusChanged { scrollTopOnFocus(scope, listState, it) }
                    .applyFocusLinksNullableRight(favoriteFocus, dislikeFocus, downFocus),
                onClick = { onVoteUp(repository, onLoginRequired, scope, voteState, details) }
            )
            // Focus chain position: like on the left and report on the right, set through
            // linkLeftRight.
            VoteButton(
                up = false,
                state = voteState.value,
                height = actionButtonHeight,
                touchUi = isMobile,
                modifier = Modifier
                    .focusRequester(dislikeFocus)
                    .onFocusChanged { scrollTopOnFocusAlt(scope, listState, it) }
                    .focusProperties { linkLeftRight(likeFocus, reportFocus, downFocus, this) },
                onClick = { onVoteDown(repository, onLoginRequired, scope, voteState, details) }
            )
            // The report button ends the chain: right is cancelled so D-pad right stays on it.
            Button(
                onClick = { openFlagDialog(reportOpen) },
                modifier = Modifier
                    .widthIn(min = actionButtonHeight)
                    .height(actionButtonHeight)
                    .focusRequester(reportFocus)
                    .onFocusChanged { scrollTopOnFocus(scope, listState, it) }
                    .focusProperties { linkRightCancel(dislikeFocus, downFocus, this) },
                colors = actionButtonColors(),
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
                contentPadding = PaddingValues(horizontal = 14.dp)
            ) {
                // The icon size follows the touch flag: 26dp on touch layouts and 22dp otherwise.
                ReportFlagIcon(biggerForTv = isMobile)
            }
        }

        // Диалог жалобы
        if (reportOpen.value) {
            // Dismissing closes the dialog and returns focus to the report button, so D-pad users
            // are not left without a focused element.
            FeedbackDialog(
                ctx = FeedbackContext(details.id, details.title),
                categories = FeedbackCategory.forMovie,
                onDismiss = { closeFlagAndFocus(this, reportOpen, reportFocus) }
            )
        }

        // Длительность (скрываем для фильмов < 10 минут)
        val isSeries = details.type.contains("serie", ignoreCase = true) || details.type.contains("serial", ignoreCase = true)
        // The application context is used for the history lookup so the produced state does not
        // hold the Activity.
        val context = LocalContext.current.applicationContext
        // Starts at 0 and reruns when collapsId changes. 0 fails the one-minute check below, so no
        // history-based duration shows until a value of at least 60000 ms arrives.
        val historyDurationMs by produceState(initialValue = 0L, key1 = details.collapsId) {
            loadHistoryDuration(details, context)
        }
        // Only non-series with text of the exact form "<digits> мин" can count as too short. For
        // example, "7 мин" gives 7 < 10, so it is hidden, while a value in hours fails the pattern
        // and is kept.
        val isTooShort = !isSeries && details.duration.matches(Regex("^\\d+ мин$")) &&
                (details.duration.substringBefore(" ").toIntOrNull() ?: 0) < 10
        // The listed duration wins unless it is blank, "0" or too short. Otherwise the history
        // duration is used when it is at least one minute. For example, 2700000 ms gives "45 мин",
        // 7200000 ms gives "2 ч" and 5400000 ms gives "1 ч 30 мин".
        val playerDuration = details.duration.takeIf {
            it.isNotBlank() && it != "0" && !isTooShort
        } ?: historyDurationMs.takeIf { it >= 60_000L }?.let { ms ->
            val totalMins = (ms / 60_000L).toInt()
            when {
                totalMins < 60 -> "$totalMins мин"
                else -> {
                    val h = totalMins / 60; val m = totalMins % 60
                    if (m == 0) "$h ч" else "$h ч $m мин"
                }
            }
        }
        // With no usable duration from either source, the whole line and its spacer are omitted.
        if (!playerDuration.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label reads as episode length for series and running time for movies.
                Text(
                    text = if (isSeries) "Серия" else "Время",
                    color = ink.content.copy(alpha = 0.5f),
                    fontSize = 13.sp
                )
                Text(
                    text = playerDuration,
                    color = ink.content,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}


/**
 * Shared by the play, favourite and report buttons; the vote buttons build their own colours so an
 * active reaction can use an accent colour.
 */
@Composable
private fun actionButtonColors() = ButtonDefaults.colors(
    containerColor = ink.card,
    contentColor = ink.content,
    focusedContainerColor = DalvaTecRed,
    focusedContentColor = Color.White,
    pressedContainerColor = DalvaTecRedPressed,
    pressedContentColor = Color.White
)

// Starts playback from the beginning; repeated presses are ignored while playback is starting.
private fun onPlayClick(
    onPlay: (MovieDetails, Int, Int) -> Unit,
    details: MovieDetails,
    playPendingState: MutableState<Boolean>,
) {
    // The shared pending flag blocks double starts; it is cleared by the 6-second timeout in
    // MovieContent.
    if (playPendingState.value) return
    playPendingState.value = true
    // The play button always starts from position 0 with audio track 0; the episode picker passes
    // its own season and episode instead.
    onPlay(details, 0, 0)
}

// Toggles the favourite flag; asks for login first when the user is signed out.
private fun onFavoriteClick(
    repository: AuthRepository,
    onLoginRequired: () -> Unit,
    scope: CoroutineScope,
    actionPendingState: MutableState<Boolean>,
    details: MovieDetails,
    favoriteState: MutableState<Boolean>,
) {
    // The pending check comes first, so presses during a running toggle are ignored even before
    // sign-in is checked.
    if (actionPendingState.value) return
    if (!repository.isLoggedIn()) {
        onLoginRequired()
        return
    }
    // Set before launching so that a second press arriving before the coroutine runs is already
    // rejected.
    actionPendingState.value = true
    // toggleFavorite receives both the favourite flag and the pending flag.
    scope.launch { toggleFavorite(repository, details, favoriteState, actionPendingState) }
}

@Composable
private fun PlayButtonContent(wide: Boolean, isPlayPending: Boolean) {
    // On wide touch layouts the content fills the button width so the icon and label stay centred
    // in the weighted button.
    Row(modifier = Modifier.fillMaxHeight().then(if (wide) Modifier.fillMaxWidth() else Modifier), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        if (isPlayPending) {
            // The spinner uses the current content colour, so it follows the focused and unfocused
            // button colours.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(if (wide) 28.dp else 24.dp))
        }
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = if (isPlayPending) "Загрузка…" else "Смотреть", fontSize = if (wide) 18.sp else 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun RowScope.FavoriteButtonContent(isFavorite: Boolean, wide: Boolean) {
    Row(modifier = Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
        // The content description names the action that a press performs, depending on the current
        // flag.
        Icon(imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = if (isFavorite) "Убрать из избранного" else "В избранное", modifier = Modifier.size(if (wide) 26.dp else 22.dp))
    }
}

/**
 * A null left target leaves D-pad left to default focus search; right is always set.
 */
private fun Modifier.applyFocusLinksNullableLeft(leftRequester: FocusRequester?, rightRequester: FocusRequester, downRequester: FocusRequester?): Modifier = focusProperties {
    if (leftRequester != null) left = leftRequester
    right = rightRequester
    if (downRequester != null) down = downRequester
}

/**
 * Same links as applyFocusLinks with left and right set in the other order; a null down target
 * falls back to default search.
 */
private fun Modifier.applyFocusLinksNullableRight(leftRequester: FocusRequester, rightRequester: FocusRequester, downRequester: FocusRequester?): Modifier = focusProperties {
    right = rightRequester
    left = leftRequester
    if (downRequester != null) down = downRequester
}

/**
 * Used by the favourite button, which sits between play and like.
 */
private fun Modifier.applyFocusLinks(leftRequester: FocusRequester, rightRequester: FocusRequester, downRequester: FocusRequester?): Modifier = focusProperties {
    left = leftRequester
    right = rightRequester
    if (downRequester != null) down = downRequester
}

/**
 * Reacts only when focus is gained, not when it is lost.
 */
private fun Modifier.scrollOnFocus(scope: kotlinx.coroutines.CoroutineScope, listState: LazyListState, index: Int): Modifier = onFocusChanged { if (it.isFocused) scrollTo(scope, listState, index) }

/**
 * Both handlers share pressVote and differ only in type: +1 here, -1 below.
 */
private fun onVoteUp(
    repository: AuthRepository,
    onLoginRequired: () -> Unit,
    scope: CoroutineScope,
    voteState: MutableState<VoteState?>,
    details: MovieDetails,
) = pressVote(repository, onLoginRequired, scope, voteState, details, type = +1)

/**
 * Same path as onVoteUp with type -1, so pressing dislike twice clears the reaction.
 */
private fun onVoteDown(
    repository: AuthRepository,
    onLoginRequired: () -> Unit,
    scope: CoroutineScope,
    voteState: MutableState<VoteState?>,
    details: MovieDetails,
) = pressVote(repository, onLoginRequired, scope, voteState, details, type = -1)

/** Строка по центру с иконкой флажка. */
@Composable
private fun RowScope.ReportFlagIcon(biggerForTv: Boolean) {
    // The row fills the button height so the flag is vertically centred.
    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Flag,
            contentDescription = "Сообщить о проблеме",
            modifier = Modifier.size(if (biggerForTv) 26.dp else 22.dp),
        )
    }
}

/**
 * The dialog appears on the next recomposition of MovieInfoColumn, which reads this state.
 */
private fun openFlagDialog(flagDialogOpen: MutableState<Boolean>) {
    flagDialogOpen.value = true
}

/**
 * Used by the like and report buttons: gaining focus scrolls the page back to the header at index
 * 0.
 */
private fun scrollTopOnFocus(
    scope: CoroutineScope,
    listState: LazyListState,
    focus: FocusState,
) {
    if (focus.isFocused) scrollTo(scope, listState, 0)
}

/**
 * Same behaviour as scrollTopOnFocus; used by the dislike button.
 */
private fun scrollTopOnFocusAlt(
    scope: CoroutineScope,
    listState: LazyListState,
    focus: FocusState,
) {
    if (focus.isFocused) scrollTo(scope, listState, 0)
}

private fun closeFlagAndFocus(
    scope: ColumnScope,
    flagDialogOpen: MutableState<Boolean>,
    flagRequester: FocusRequester,
) {
    // The dialog is closed before focus is requested, so the request targets the report button
    // rather than the dialog.
    flagDialogOpen.value = false
    // Ошибка запроса фокуса игнорируется
    runCatching { flagRequester.requestFocus() }
}

@Composable
fun LazyItemScope.ShortDescriptionItem(
    descriptionItemFocus: FocusRequester,
    scope: CoroutineScope,
    listState: LazyListState,
    playFocus: FocusRequester,
    menuFocus: FocusRequester?,
    downFocus: FocusRequester?,
    details: MovieDetails,
) {
    // The box is made focusable so the D-pad can stop on the description text. It scrolls the list
    // to index 1, where the description sits whenever it is shown.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(descriptionItemFocus)
            .onFocusChanged { state ->
                if (state.isFocused) scrollTo(scope, listState, 1)
            }
            .focusProperties {
                // Up always returns to the play button, and D-pad right is cancelled so focus
                // stays on the text.
                up = playFocus
                if (menuFocus != null) left = menuFocus
                right = FocusRequester.Cancel
                // The down target is the seasons rail, related row or comments requester chosen by
                // MovieContent.
                if (downFocus != null) {
                    down = downFocus
                }
            }
            .focusable(),
    ) {
        // The text is limited to three lines, so long synopses end with an ellipsis.
        Text(
            text = details.shortDescription,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            color = ink.content.copy(alpha = 0.85f),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Связи фокуса: влево, вправо и, если есть, вниз. */
private fun linkLeftRight(
    leftFocus: FocusRequester,
    rightFocus: FocusRequester,
    downFocus: FocusRequester?,
    focusProperties: androidx.compose.ui.focus.FocusProperties,
) {
    // Writes into the FocusProperties given by the focusProperties block that calls this.
    focusProperties.left = leftFocus
    focusProperties.right = rightFocus
    // Down is linked only when a down target exists.
    if (downFocus != null) focusProperties.down = downFocus
}

private fun linkRightCancel(
    leftFocus: FocusRequester,
    downFocus: FocusRequester?,
    focusProperties: androidx.compose.ui.focus.FocusProperties,
) {
    // Right is cancelled so the last button keeps focus when D-pad right is pressed.
    focusProperties.right = FocusRequester.Cancel
    focusProperties.left = leftFocus
    if (downFocus != null) focusProperties.down = downFocus
}

@Composable
private fun MovieInfoItem(
    details: MovieDetails,
) {
    // The row holds no focus target, so D-pad navigation skips it.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (details.director.isNotBlank()) {
            Text(
                text = "Режиссёр: ${details.director}",
                color = ink.content.copy(alpha = 0.6f),
                fontSize = 13.sp,
                lineHeight = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (details.actors.isNotBlank()) {
            // The gap is only needed when both lines are present.
            if (details.director.isNotBlank()) Spacer(Modifier.height(6.dp))
            Text(
                text = "В ролях: ${details.actors}",
                color = ink.content.copy(alpha = 0.6f),
                fontSize = 13.sp,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun EpisodesItem(
    seasonsFocus: FocusRequester,
    episodesFocus: FocusRequester,
    showDescription: Boolean,
    descriptionFocus: FocusRequester,
    playFocus: FocusRequester,
    showRelated: Boolean,
    relatedFocus: FocusRequester,
    commentsFocus: FocusRequester,
    menuFocus: FocusRequester,
    scope: CoroutineScope,
    listState: LazyListState,
    episodesIndex: Int,
    onPlay: (MovieDetails, Int, Int) -> Unit,
    details: MovieDetails,
    seasonsState: MutableState<List<Season>?>,
    currentEpisodeState: MutableState<Pair<Int, Int>?>,
    watchedState: State<Set<Pair<Int, Int>>>,
    playPendingState: MutableState<Boolean>,
) {
    // Reading through delegates makes this item recompose when the seasons, current episode,
    // watched set or pending flag changes.
    val seasons by seasonsState
    val cur = seasons
    // null means seasons are still loading; an empty list never reaches here because
    // movieListItems hides the row for it.
    if (cur == null) {
        EpisodesSkeleton()
    } else {
        val currentEpisode by currentEpisodeState
        val watchedEpisodes by watchedState
        var playPending by playPendingState
        // onEnter scrolls the outer list to episodesIndex, and each call launches a new animated
        // scroll in scope.
        EpisodesSection(
            seasons = cur,
            current = currentEpisode,
            watched = watchedEpisodes,
            seasonsFocus = seasonsFocus,
            episodesFocus = episodesFocus,
            upFocus = if (showDescription) descriptionFocus else playFocus,
            downFocus = if (showRelated) relatedFocus else commentsFocus,
            menuFocus = menuFocus,
            onEnter = { scope.launch { scrollToEpisode(listState, episodesIndex) } },
            onPick = { season, episode ->
                // Start playback only once.
                if (!playPending) {
                    // Shares the play button's pending flag, so an episode pick is ignored while
                    // any start is pending, and vice versa.
                    playPending = true
                    onPlay(details, season, episode)
                }
            },
        )
    }
}

@Composable
private fun RelatedItem(
    episodesShown: Boolean,
    episodesFocus: FocusRequester,
    showDescription: Boolean,
    descriptionFocus: FocusRequester,
    playFocus: FocusRequester,
    relatedFocus: FocusRequester,
    menuFocus: FocusRequester?,
    listState: LazyListState,
    scope: CoroutineScope,
    onRelatedClick: (Int) -> Unit,
    commentsFocus: FocusRequester,
    relatedIndex: Int,
    relatedState: MutableState<List<MovieCard>?>,
    selectedIndexState: MutableIntState,
) {
    // The up target prefers episodes, then the description, then the play button, depending on
    // which rows are present.
    val relatedItems by relatedState
    // initialIndex comes from state held in MovieContent, and each change of the last selected
    // card is written back. The row can therefore scroll back to that card when it is composed
    // again.
    RelatedRow(
        title = "Похожие",
        movies = relatedItems ?: emptyList(),
        firstItemFocus = relatedFocus,
        upFocusRequester = if (episodesShown) episodesFocus else if (showDescription) descriptionFocus else playFocus,
        menuFocus = menuFocus,
        parentListState = listState,
        parentScope = scope,
        initialIndex = selectedIndexState.intValue,
        onLastIndexChanged = { selectedIndexState.intValue = it },
        onMovieClick = { onRelatedClick(it.id) },
        downFocus = commentsFocus,
        scrollIndex = relatedIndex,
    )
}

@Composable
private fun CommentsItem(
    details: MovieDetails,
    onSignIn: () -> Unit,
    commentsFocus: FocusRequester,
    showRelated: Boolean,
    relatedFocus: FocusRequester,
    episodesShown: Boolean,
    episodesFocus: FocusRequester,
    showDescription: Boolean,
    descriptionFocus: FocusRequester,
    playFocus: FocusRequester,
    userState: State<AuthUser?>,
) {
    // A null user means signed out, and CommentsSection receives that as signedIn false.
    val user by userState
    // Fallback focus goes by priority: the first true flag wins, and playFocus is used when
    // none are set.
    CommentsSection(
        movieId = details.id,
        signedIn = user != null,
        onSignIn = onSignIn,
        initialFocus = commentsFocus,
        upFocus = when {
            showRelated -> relatedFocus
            episodesShown -> episodesFocus
            showDescription -> descriptionFocus
            else -> playFocus
        },
        onScrollTop = { },
    )
}

private fun movieContentNoop() = Unit

/**
 * Titled horizontal row of related movies.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RelatedRow(
    title: String,
    movies: List<MovieCard>,
    firstItemFocus: FocusRequester,
    upFocusRequester: FocusRequester,
    menuFocus: FocusRequester?,
    parentListState: LazyListState,
    parentScope: CoroutineScope,
    initialIndex: Int,
    onLastIndexChanged: (Int) -> Unit,
    onMovieClick: (MovieCard) -> Unit,
    downFocus: FocusRequester,
    scrollIndex: Int = 3,
) {
    // The row's own horizontal list state, separate from the page's vertical listState.
    val rowListState = rememberLazyListState()
    
    // Reruns only when initialIndex changes. Index 0 needs no scroll, and an index outside the
    // current list is skipped.
    LaunchedEffect(initialIndex) {
        if (initialIndex > 0 && initialIndex < movies.size) {
            runCatching { rowListState.scrollToItem(initialIndex) }
        }
    }

    // Remembers whether focus was already inside the row, so the page scrolls only on entry.
    val childHasFocus = remember { mutableStateOf(false) }
    
    Column(
        modifier = Modifier.fillMaxWidth().onFocusChanged { st ->
            relatedRowFocusChanged(parentScope, childHasFocus, parentListState, scrollIndex, st)
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = ink.content,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        // Same narrow-phone test as the header. For example, a 400dp phone takes the computed
        // width, while a tablet or TV uses a fixed 160dp.
        val isMobile = isPhone() && screenWidthDp() < 700.dp
        val cardW = if (isMobile) relatedCardWidth() else 160.dp

        // On narrow phones, focused items are brought into view aligned to the start, offset by the screen gutter.
        val contentPad = if (isMobile) screenGutter else 0.dp
        // On narrow phones a focused card is scrolled to the start edge, offset by the screen
        // gutter, instead of the default alignment.
        CompositionLocalProvider(LocalBringIntoViewSpec provides rememberStartAlignedBringIntoViewSpec(contentPad)) {
            // All cards and focus links are built by relatedRowItems, which gets the card width
            // computed above.
            relatedRowItems(
                isMobile, rowListState, movies, onMovieClick, downFocus, upFocusRequester,
                menuFocus, onLastIndexChanged, initialIndex, firstItemFocus, cardW
            )
        }
    }
}

/**
 * Wraps the state read so relatedRowFocusChanged reads like a flag check.
 */
private fun isRelatedFocused(state: MutableState<Boolean>) = state.value
private fun setRelatedFocused(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// Scrolls the page to the row only when focus first enters it, not on moves between its cards.
private fun relatedRowFocusChanged(
    parentScope: CoroutineScope,
    childHasFocus: MutableState<Boolean>,
    parentListState: LazyListState,
    scrollIndex: Int,
    focus: FocusState,
) {
    // Scrolls only on a transition from no focus inside to focus inside. For example, entering the
    // row scrolls the page, moving from card 2 to card 3 does not, and leaving then re-entering
    // scrolls again.
    if (focus.hasFocus && !isRelatedFocused(childHasFocus)) {
        parentScope.launch { scrollToRelatedIndex(parentListState, scrollIndex) }
    }
    // Recorded on every focus event, including loss, so the next entry is detected.
    setRelatedFocused(childHasFocus, focus.hasFocus)
}

@Composable
private fun relatedRowItems(
    isMobile: Boolean,
    rowListState: LazyListState,
    movies: List<MovieCard>,
    onMovieClick: (MovieCard) -> Unit,
    downFocus: FocusRequester,
    upFocusRequester: FocusRequester,
    menuFocus: FocusRequester?,
    onLastIndexChanged: (Int) -> Unit,
    initialIndex: Int,
    firstItemFocus: FocusRequester,
    cardWidth: Dp,
) {
    // Built once per composition of the row and used for every card via itemContent.
    val content = RelatedRowItemContent(
        movies, movies, onMovieClick, downFocus, upFocusRequester, menuFocus,
        onLastIndexChanged, initialIndex, firstItemFocus, cardWidth,
    )
    // On narrow phones the row is widened with bleedHorizontal and padded inside by the same
    // gutter, so the first card lines up with the text above.
    LazyRow(
        modifier = if (isMobile) Modifier.bleedHorizontal(screenGutter) else Modifier,
        state = rowListState,
        contentPadding = PaddingValues(horizontal = if (isMobile) screenGutter else 0.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The key lambda passed in returns movie.id, so ids in the list need to be unique; LazyRow
        // rejects duplicate keys.
        items(
            count = movies.size,
            key = RelatedRowItemKey({ _, movie -> movie.id }, movies),
            contentType = RelatedRowItemContentType(movies),
        ) { index ->
            with(content) { itemContent(index) }
        }
    }
}


@Composable
private fun RatingChip(label: String, value: String, bgColor: Color) {
    // A coloured label box followed by the value in bold.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .background(bgColor, RoundedCornerShape(4.dp))
                .padding(horizontal = 9.dp, vertical = 3.dp),
        ) {
            Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(7.dp))
        Text(value, color = ink.content, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Matching ignores case and surrounding spaces; any rating not listed gets the fallback colour.
 */
private fun mpaaColor(mpaa: String): Color = when (mpaa.uppercase().trim()) {
    "G" -> Color(0xFF4CAF50)
    "PG" -> Color(0xFF8BC34A)
    "PG-13" -> Color(0xFFFFA726)
    "R" -> Color(0xFFE53935)
    "NC-17" -> Color(0xFFB71C1C)
    "NR" -> Color(0xFF757575)
    else -> Color(0xFF616161)
}

// Превращаем "1080p BluRay x264" в "HD" для бейджа качества
private fun humanQuality(raw: String): String = when {
    "2160" in raw.uppercase() || "4K" in raw.uppercase() -> "4K"
    "1440" in raw.uppercase() -> "2K"
    "1080" in raw.uppercase() || "FHD" in raw.uppercase() -> "HD"
    "720" in raw.uppercase() || "HD" in raw.uppercase() -> "HD"
    "480" in raw.uppercase() || "SD" in raw.uppercase() -> "SD"
    else -> raw
}

/**
 * Mirrors RelatedRow's layout: the same title, card widths and 14dp spacing, with six shimmer
 * cards, so swapping in the real row shifts little.
 */
@Composable
internal fun RelatedRowSkeleton() {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "Похожие",
            color = ink.content,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        // На телефоне уже 700dp ширина карточки берётся из relatedCardWidth(), иначе 160dp
        val isPhone = isPhone() && screenWidthDp() < 700.dp
        // relatedCardWidth subtracts two 24dp gutters and two 14dp gaps, divides by 2.3 and
        // enforces at least 160dp. For example, a 600dp screen gives 524 / 2.3 ≈ 228dp, while a
        // 400dp screen gives about 141dp, raised to 160dp.
        val cardWidth: Dp = if (isPhone) relatedCardWidth() else 160.dp
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
            modifier = if (isPhone) Modifier.bleedHorizontal(screenGutter).padding(start = screenGutter) else Modifier,
        ) {
            // Each placeholder card is 1.5 times as tall as it is wide, followed by two text bars.
            repeat(6) {
                Column {
                    Box(
                        modifier = Modifier
                            .width(cardWidth)
                            .height(cardWidth * 1.5f)
                            .background(shimmerBrush(), RoundedCornerShape(10.dp)),
                    )
                    Spacer(Modifier.height(6.dp))
                    Box(
                        modifier = Modifier
                            .width(110.dp)
                            .height(16.dp)
                            .background(shimmerBrush(), RoundedCornerShape(4.dp)),
                    )
                    Spacer(Modifier.height(4.dp))
                    Box(
                        modifier = Modifier
                            .width(140.dp)
                            .height(14.dp)
                            .background(shimmerBrush(), RoundedCornerShape(4.dp)),
                    )
                }
            }
        }
    }
}

/** Ширина карточки похожих фильмов: видно ~2.3 карточки, но не меньше 160.dp. */
@Composable
private fun relatedCardWidth(): Dp =
    ((screenWidthDp() - 24.dp * 2 - 14.dp * 2) / 2.3f).coerceAtLeast(160.dp)

// ============================================================================
// Button
// ============================================================================

/** Кнопка оценки (👍 / 👎) со счётчиком голосов. */
@Composable
private fun VoteButton(
    up: Boolean,
    state: VoteState?,
    height: Dp,
    touchUi: Boolean,
    modifier: Modifier,
    wide: Boolean = false,
    minWidth: Dp = height,
    onClick: () -> Unit,
) {
    // A null state counts as 0. The if/else selects the likes or dislikes count, each with its own
    // null fallback.
    val count = if (up) state?.likes ?: 0 else state?.dislikes ?: 0
    // Active only when the user's own reaction matches this button; a null state is never active.
    val active = state?.my == if (up) 1 else -1
    val accent = if (up) Color(0xFF4CAF50) else DalvaTecRed
    // Touch layouts use the raised background, while TV uses the card colour like the other action
    // buttons.
    val bg = if (touchUi) ink.raised else ink.card
    // minWidth defaults to the height, so the padding is 14dp unless a smaller minimum width is
    // passed, which gives 8dp.
    Button(
        onClick = onClick,
        modifier = modifier.height(height).widthIn(min = minWidth),
        scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = bg,
            contentColor = if (active) accent else ink.content,
            focusedContainerColor = DalvaTecRed,
            focusedContentColor = Color.White,
            pressedContainerColor = DalvaTecRedPressed,
            pressedContentColor = Color.White,
        ),
        contentPadding = PaddingValues(horizontal = if (minWidth >= height) 14.dp else 8.dp, vertical = 0.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxHeight().then(if (wide) Modifier.fillMaxWidth() else Modifier),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (up) Icons.Filled.ThumbUp else Icons.Filled.ThumbDown,
                contentDescription = if (up) "Нравится" else "Не нравится",
                modifier = Modifier.size(22.dp),
            )
            // A count of zero hides both the spacer and the number, leaving only the icon.
            if (count > 0) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = count.toString(),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * The season switcher and episode picker.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun EpisodesSection(
    seasons: List<Season>,
    current: Pair<Int, Int>?,
    watched: Set<Pair<Int, Int>>,
    seasonsFocus: FocusRequester,
    episodesFocus: FocusRequester,
    upFocus: FocusRequester,
    downFocus: FocusRequester,
    menuFocus: FocusRequester,
    onEnter: () -> Unit,
    onPick: (season: Int, episode: Int) -> Unit,
) {
    // Start on the season that actually holds the current episode.
    val seasonIdxState = remember(current, seasons) {
        // Starts on the current episode's season when that season exists in the list, else on the
        // first season. seasons must be non-empty, since first() throws on an empty list. The
        // value is a season number, not a list position.
        mutableIntStateOf(
            current?.first?.takeIf { s -> seasons.any { it.season == s } }
                ?: seasons.first().season
        )
    }
    // Changing this state, for example from a season chip, switches the episode row below.
    val seasonIdx by seasonIdxState
    // Falls back to the first season if the stored number is no longer in the list.
    val season = seasons.firstOrNull { it.season == seasonIdx } ?: seasons.first()

    // Position of the current episode within the shown season, or 0. For example, current (2, 5)
    // with season 2's episodes numbered 1 to 10 gives 4; an unknown episode gives -1, which is
    // raised to 0.
    val startIndex =
        if (current == null || current.first != season.season) 0
        else season.episodes.indexOfFirst { it.episode == current.second }.coerceAtLeast(0)
    val listState = rememberLazyListState()
    // Scroll to the episode before the current one, so both are in view.
    LaunchedEffect(season.season, startIndex) {
        // Scrolls to one tile before the current episode; a start at 0 stays at 0.
        runCatching { listState.scrollToItem((startIndex - 1).coerceAtLeast(0)) }
    }
    // The season row is shown only when there is more than one season.
    val showSeasons = seasons.size > 1
    // Tracks whether focus is inside the section, so onEnter fires once per entry.
    val sectionFocused = remember { mutableStateOf(false) }
    // Used for both rows, so focusing a tile scrolls its row only as much as needed.
    val bringIntoView = rememberMinimalBringIntoViewSpec()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged {
                // Fires onEnter only on entry into the section, not on moves between tiles or rows
                // inside it.
                if (it.hasFocus && !sectionFocused.value) onEnter()
                sectionFocused.value = it.hasFocus
            },
    ) {
        Text(
            text = "Серии",
            modifier = Modifier.padding(bottom = 10.dp),
            color = ink.content,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        CompositionLocalProvider(LocalBringIntoViewSpec provides bringIntoView) {
        // With a single season the chip row is omitted and the episode row is the section's only
        // focus target.
        if (showSeasons) {
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(seasonsFocus)
                    .focusRestorer()
                    // Explicit exits: DPAD-down goes to the episode rail, DPAD-up to upFocus.
                    .focusProperties {
                        // Down leads to the episode row; when episodesFocus is Default, default
                        // focus search is used instead.
                        down = if (episodesFocus != FocusRequester.Default) episodesFocus else FocusRequester.Default
                        up = if (upFocus != FocusRequester.Default) upFocus else FocusRequester.Default
                    },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            ) {
                // Each chip can set seasonIdxState to choose which season's episodes are listed.
                items(
                    count = seasons.size,
                    key = SeasonsRowItemKey({ _, s -> s.season }, seasons),
                    contentType = SeasonsRowItemContentType(seasons),
                ) { index ->
                    SeasonChip(index, seasons, season, seasonsFocus, upFocus, episodesFocus, menuFocus, seasonIdxState)
                }
            }
        }

        // The requester is attached only when a real one is given, since FocusRequester.Default
        // cannot be attached.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (episodesFocus != FocusRequester.Default) Modifier.focusRequester(episodesFocus) else Modifier)
                .focusRestorer()
                .focusProperties {
                    // Explicit DPAD-up/down exits.
                    if (downFocus != FocusRequester.Default) down = downFocus
                    // Up from the episode row goes to menuFocus.
                    up = menuFocus
                },
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        ) {
            // Keys combine season and episode numbers, for example "2-5", so tiles from different
            // seasons never share a key.
            itemsIndexed(season.episodes, key = { _, it -> "${season.season}-${it.episode}" }) { index, _ ->
                // The tile at startIndex (the current episode, or the first one) takes
                // episodesFocus; the first tile exits DPAD-left to menuFocus.
                EpisodeTile(
                    index, season.episodes, current, season, watched, startIndex, episodesFocus,
                    showSeasons, seasonsFocus, upFocus, downFocus, menuFocus,
                    onPick = { s, ep -> onPick(s.season, ep.episode) },
                )
            }
        }
        }
    }
}

// Loading placeholder for the movie details screen: a header row followed by
// shimmer blocks for the poster, info, text lines and a row of cards.
@Composable
internal fun MovieDetailsSkeleton() {
    // Shared corner shape for the header's icon placeholder.
    val shape = RoundedCornerShape(8.dp)
    Column(
        Modifier.fillMaxSize()
    ) {
        // Header: icon button + title
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(headerHeight)
                .padding(start = screenGutter, end = screenGutter),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Sized like the back button's icon area: the button size minus its padding on both
            // sides.
            Box(Modifier.size(iconButtonSize - ICON_BG_PADDING * 2).background(shimmerBrush(), shape))
            Box(Modifier.width(320.dp).height(28.dp).background(shimmerBrush(), RoundedCornerShape(6.dp)))
        }

        // Body
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = screenGutter, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Hero (poster + info); stacked vertically on narrow phones
            val isCompact = isPhone() && screenWidthDp() < 700.dp
            val heroGap = 28.dp
            // Uses the same dimensions as MoviePoster in each layout, so the real poster replaces
            // it without a jump.
            val heroPosterContent: @Composable () -> Unit = {
                val base = if (isCompact) Modifier.fillMaxWidth().aspectRatio(2f/3f) else Modifier.width(160.dp).height(240.dp)
                Box(base.background(shimmerBrush(), RoundedCornerShape(12.dp)))
            }
            // Uses the same narrow-phone test as MovieHeaderItem, so the skeleton and the loaded
            // header choose the same layout.
            if (isCompact) {
                Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                    heroPosterContent()
                    MovieDetailsInfoSkeleton()
                }
            } else {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(heroGap)) {
                    heroPosterContent()
                    MovieDetailsInfoSkeleton()
                }
            }
            // Synopsis (3 lines)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Three bars of decreasing width stand in for the short description.
                Box(Modifier.fillMaxWidth(0.95f).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
                Box(Modifier.fillMaxWidth(0.9f).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
                Box(Modifier.fillMaxWidth(0.6f).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
            }
            // Two text lines
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.width(320.dp).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
                Box(Modifier.fillMaxWidth(0.85f).height(16.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
            }
            // Title + cards row
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.width(120.dp).height(24.dp).background(shimmerBrush(), RoundedCornerShape(4.dp)))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    // Five fixed 160 by 240dp cards, without the phone-width sizing used by
                    // RelatedRowSkeleton.
                    repeat(5) {
                        Box(
                            Modifier
                                .width(160.dp)
                                .height(240.dp)
                                .background(shimmerBrush(), RoundedCornerShape(12.dp))
                        )
                    }
                }
            }
        }
    }
}

// Loading placeholder for the info column beside the poster.
@Composable
private fun MovieDetailsInfoSkeleton() = MovieDetailsSkeletons.infoSkeleton()

// Placeholder for the episodes section while seasons are loading.
@Composable
private fun EpisodesSkeleton() {
// Placeholder for EpisodesSection while seasons are still null; it keeps the section title so the
// page does not shift when the real section replaces it.
Column(modifier = Modifier.fillMaxWidth()) {
Text(
"\u0421\u0435\u0440\u0438\u0438",
modifier = Modifier.padding(bottom = 10.dp),
color = ink.content,
fontSize = 20.sp,
fontWeight = FontWeight.SemiBold,
)
Row(
modifier = Modifier.padding(vertical = 4.dp),
horizontalArrangement = Arrangement.spacedBy(10.dp),
verticalAlignment = Alignment.Top,
) {
// Six 150 by 64dp shimmer tiles stand in for the episode row.
repeat(6) {
Box(
modifier = Modifier
.width(150.dp)
.height(64.dp)
.background(shimmerBrush(), RoundedCornerShape(8.dp)),
)
}
}
}
}
