package com.dalvatec.app.ui.movie

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.model.Season
import com.dalvatec.app.data.model.VoteState
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.MovieRepository
import com.dalvatec.app.data.repository.PlayerRepository
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.ui.common.headerHeight
import com.dalvatec.app.ui.common.headerStartPadding
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.navigation.HeaderBackButton
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.isTv
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf

/* --------------------------- контент --------------------------- */

@Composable
private fun MovieContent(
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
    val movieRepo = remember { MovieRepository() }
    val scope = rememberCoroutineScope()

    /* favorite: читаем список избранного один раз при входе */
    val isFavoriteState = remember { mutableStateOf(false) }
    var isFavorite by isFavoriteState
    val animateOutAndBack = remember { mutableStateOf(false) }

    /* МНЕНИЕ ЗРИТЕЛЕЙ: выбранная реакция */
    val voteState = remember {
        mutableStateOf<VoteState?>(null)
    }
    var vote by voteState

    val episodeFocus = remember { FocusRequester() }
    val seasonFocus = remember { FocusRequester() }
    /* тип контента: фильм или сериал */
    val isSeries = movie.type.contains("serie", ignoreCase = true) ||
        movie.type.contains("serial", ignoreCase = true)

    /* СЕРИАЛ: сезоны + серии, подгружаются ТОЛЬКО для сериалов.
     * Заблокированные и пустые сезоны скрываем. */
    val seasonsState = remember {
        mutableStateOf<List<Season>?>(null)
    }
    var seasons by seasonsState
    /* рейка сезонов: если сезонов > 1 — широкая, иначе узкая */
    val seasonsWideFocus = remember { FocusRequester() }      // широкая рейка (>1 сезон)
    val seasonsNarrowFocus = remember { FocusRequester() }     // узкая grid-рейка (1 сезон)

    /* «НЕ ДОСМОТРЕНО»: просмотренные серии этого сериала (по collaps_id).
     * `watchedFlow(collapsId)` реактивен. null collaps_id → пусто. */
    val context = LocalContext.current.applicationContext
    val collapsIdNum = movie.collapsId.toIntOrNull()
    // Keyed on collapsIdNum so the flow is built once per id. A new flow object on each
    // recomposition would make collectAsState resubscribe every time. A non-numeric collapsId
    // gives a flow that stays an empty set.
    val watchedFlow = remember(collapsIdNum) {
        if (collapsIdNum != null) WatchHistoryRepository(context).watchedFlow(collapsIdNum) else flowOf(emptySet())
    }
    val watched = watchedFlow.collectAsState(emptySet())

    /* ПОСЛЕДНЯЯ ОТКРЫТАЯ серия. Грузим из истории и перечитываем
     * при каждом возврате на экран (ON_RESUME). */
    val currentEpisodeState = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var currentEpisode by currentEpisodeState
    var resumeTick by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeTick++ }
    // resumeTick changes on every ON_RESUME, which restarts this effect and rereads the saved
    // episode after returning from the player. Without a numeric id, currentEpisode is left as it
    // was.
    LaunchedEffect(collapsIdNum, resumeTick) {
        val id = collapsIdNum ?: return@LaunchedEffect
        currentEpisode = WatchHistoryRepository(context).loadState(id)?.let { it.season to it.episode }
    }

    /* оверлей «запускаю плеер» */
    val startingState = remember { mutableStateOf(false) }
    var starting by startingState
    /* таймаут запуска плеера: если загрузка дольше 6с — оверлей прячется */
    LaunchedEffect(starting) {
        if (starting) {
            delay(6000)
            starting = false
        }
    }

    val relatedState = remember { mutableStateOf<List<MovieCard>?>(null) }
    var related by relatedState
    val headerFocus = remember { FocusRequester() }
    val defaultPlayFocus = remember { FocusRequester() }
    val playFocus = firstFocusRequester ?: defaultPlayFocus
    val isMobile = !LocalContext.current.isTv()
    val tvFocus = remember { FocusRequester() }
    val ratingFocus = remember { FocusRequester() }
    val focusReady = remember { mutableStateOf(false) }
    val descriptionFocus = remember { FocusRequester() }
    val relatedFocus = remember { FocusRequester() }
    /* пустышка на случай, когда нет ни сезонов, ни related */
    val actionPanelFocus = remember { FocusRequester() }

    val authUser = authRepository.userFlow.collectAsState()

    val listState = rememberLazyListState()
    /* максимально глубокий элемент, до которого доходил список */
    val maxItemIndex = remember { mutableIntStateOf(0) }

    val hasDescription = movie.shortDescription.isNotBlank()
    // related stays null until the fetch below finishes, so null means "loading" and an empty list
    // means "nothing to show".
    val hasRelated = related?.isNotEmpty() == true
    /* related ещё грузится */
    val relatedLoading = related == null
    val hasSeasons = isSeries && seasons?.isNotEmpty() == true
    // A null, empty or single-season list all pick the narrow rail. Only two or more seasons pick
    // the wide one.
    val seasonsRailFocus = if ((seasons?.size ?: 0) > 1) seasonsWideFocus else seasonsNarrowFocus
    // Example: director blank, actors set, description set gives 1 + 1 + 1 = 3. A series adds one,
    // so totalItems is 4.
    val infoRowCount = 1 + (if (movie.director.isNotBlank() || movie.actors.isNotBlank()) 1 else 0) + (if (movie.shortDescription.isNotBlank()) 1 else 0)
    val totalItems = infoRowCount + (if (isSeries) 1 else 0)

    /* вниз из описания: рейка сезонов (если есть) ИНАЧЕ related (если загружены) ИНАЧЕ пустышка */
    val descriptionDownFocus = if (hasSeasons) seasonsRailFocus else if (hasRelated) relatedFocus else actionPanelFocus
    /* вниз от кнопки «Смотреть»: описание, если оно есть, иначе как из описания */
    val playDownFocus = if (hasDescription) descriptionFocus else descriptionDownFocus

    LaunchedEffect(movie.id) {
        // A failed request leaves vote as null, the same as no reaction.
        vote = authRepository.voteState(movie.id).getOrNull()
    }
    /* сезоны/серии для сериалов; без collaps_id — пусто */
    LaunchedEffect(movie.id) {
        if (!isSeries) return@LaunchedEffect
        // A missing or non-numeric collaps_id sets an empty list rather than leaving null.
        // hasSeasons is then false and the seasons section stops waiting.
        val id = collapsIdNum ?: run { seasons = emptyList(); return@LaunchedEffect }
        val resp = PlayerRepository().getPlayer(id).getOrNull()
        // A failed request also ends as an empty list. Blocked seasons and seasons without
        // episodes are never shown.
        seasons = resp?.seasons?.filter { !it.blocked && it.episodes.isNotEmpty() } ?: emptyList()
    }
    /* is_favorite (только для вошедших) + related */
    LaunchedEffect(movie.id) {
        if (authRepository.isLoggedIn()) {
            // A failed favorites request counts as not favorite.
            isFavorite = authRepository.getFavorites().getOrNull()?.contains(movie.id) == true
        }
        // Related is requested only after the favorites call returns. On failure it becomes empty,
        // so relatedLoading turns false instead of staying true.
        related = movieRepo.getRelated(movie.id, 12).getOrNull() ?: emptyList()
    }
    /* после первого кадра — фокус на «Смотреть», затем сообщаем о готовности */
    LaunchedEffect(Unit) {
        // Waiting one frame lets the play button attach its requester first. runCatching absorbs
        // the exception requestFocus throws if it still is not attached. onFocusReady is called
        // either way.
        withFrameNanos { }
        runCatching { playFocus.requestFocus() }
        onFocusReady()
    }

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
            HeaderBackButton(
                onClick =  {onBack() },
                onFocus = { runCatching { playFocus.requestFocus() } },
                modifier = Modifier.focusRequester(headerFocus)
            )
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
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = screenGutter, top = 16.dp, end = screenGutter, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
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
               tvFocus,
               authRepository,
               onRequireLogin,
               ratingFocus,
               startingState,
               episodeFocus,
               isFavoriteState,
               animateOutAndBack,
               seasonFocus,
               voteState,
               focusReady,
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
               maxItemIndex,
               authUser,
           )
        }
    }
}
