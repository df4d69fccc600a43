/*
 * Runs a TV search screen in two modes. In the input mode, an on-screen keyboard, and optionally
 * voice recognition, builds a query string. In the results mode, a paged movie list is shown. All
 * state lives in remembered vars inside the composable. submit() resets paging and launches a
 * tracked request for page 1. loadMore() appends later pages without duplicate ids, and a
 * recognized phrase replaces the query and calls submit(). Changing mode swaps the content, and
 * re-entering input mode moves focus back to the first keyboard key.
 */
package com.dalvatec.app.ui.search

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.ui.auth.KeyboardScreen
import com.dalvatec.app.ui.auth.TvKeyboard
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.common.ICON_BG_PADDING
import com.dalvatec.app.ui.common.headerHeight
import com.dalvatec.app.ui.movies.MovieResultsPage
import com.dalvatec.app.ui.navigation.HeaderBackButton
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(
    onMovieClick: (MovieCard) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    lastCardRequester: MutableState<FocusRequester?>? = null,
) {
    // submit() switches to RESULTS, and the results page's back action returns to INPUT with the
    // query kept for editing.
    var mode by remember { mutableStateOf(SearchMode.INPUT) }
    var query by remember { mutableStateOf("") }
    var shift by remember { mutableStateOf(false) }
    
    // Toggling the language also turns shift off.
    var russian by remember { mutableStateOf(true) }

    // loading covers only the page-1 request, so the results page and loadMore() can tell a fresh
    // search from appending.
    var loading by remember { mutableStateOf(false) }
    // error holds the message for an unsuccessful reply, while errorThrowable holds a caught
    // exception; submit() clears both before each request.
    var error by remember { mutableStateOf<String?>(null) }
    var errorThrowable by remember { mutableStateOf<Throwable?>(null) }
    var results by remember { mutableStateOf<List<MovieCard>>(emptyList()) }
    var searched by remember { mutableStateOf(false) } 

    // Only submit()'s request is kept here, so a new submit or the results back action can cancel
    // it; loadMore() coroutines are not tracked.
    var job by remember { mutableStateOf<Job?>(null) }

    // Focus
    val headerFocus = remember { FocusRequester() }
    val keyboardFocus = remember { FocusRequester() }
    val lastKeyFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // searchPage is the last page merged into results, and hasMore is searchPage < totalPages. For
    // example, with totalPages = 3, loadMore() fetches page 2, then page 3, then stops.
    var searchPage by remember { mutableIntStateOf(1) }
    var totalPages by remember { mutableIntStateOf(1) }
    var total by remember { mutableIntStateOf(0) }
    var loadingMore by remember { mutableStateOf(false) }
    var moreFailed by remember { mutableStateOf(false) }

    // Keyboard screen focus
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { keyboardFocus.requestFocus() } }
    // Waiting one frame lets the keyboard be composed before focus is requested; runCatching
    // ignores the failure if the requester is not attached yet.
    LaunchedEffect(mode) {
        if (mode == SearchMode.INPUT) { withFrameNanos { }; runCatching { keyboardFocus.requestFocus() } }
    }

    // Typing clears the error message; backspace on an empty query does nothing.
    fun onChar(s: String) { query += s; error = null }
    fun onBackspace() { if (query.isNotEmpty()) query = query.dropLast(1) }
    fun onSpace() { query += " " }
    fun submit() {
        // Whitespace-only queries never reach the network.
        if (query.isBlank()) return
        searchPage = 1; loadingMore = false; moreFailed = false
        // Cancelling the previous request keeps a slow older reply from overwriting the new
        // search.
        job?.cancel()
        loading = true; error = null; errorThrowable = null; searched = true
        // Old results are cleared so they never show under the new title while page 1 loads.
        results = emptyList()
        mode = SearchMode.RESULTS
        job = scope.launch {
            try {
                val resp = ApiClient.api.search(query = query.trim(), limit = 60, page = 1)
                // After the suspending call, a cancelled job must not touch state now owned by a
                // newer submit.
                if (!isActive) return@launch
                if (resp.success) {
                    results = resp.data
                    // Missing pagination or a value below 1 becomes 1, which makes hasMore false.
                    // total falls back to the size of the returned list.
                    totalPages = (resp.pagination?.totalPages ?: 1).coerceAtLeast(1)
                    total = resp.pagination?.total ?: resp.data.size
                } else error = "Ничего не найдено"
            } catch (t: Exception) {
                if (isActive) errorThrowable = t
            }
            if (isActive) loading = false
        }
    }
    // подгрузить следующую страницу результатов поиска.
    fun loadMore() {
        // This returns while page 1 is loading, while another append is pending, or on the last
        // page; for example, searchPage 2 with totalPages 2 returns at once.
        if (loading || loadingMore || searchPage >= totalPages) return
        // The query and page number are captured now, so the reply can be checked against the
        // query current when it arrives.
        val q = query.trim()
        val next = searchPage + 1
        loadingMore = true; moreFailed = false
        scope.launch {
            try {
                val resp = ApiClient.api.search(query = q, limit = 60, page = next)
                // A page for an older query, or one that arrives while a new submit loads page 1,
                // is dropped without flagging failure. Only an unsuccessful reply or an exception
                // sets moreFailed.
                if (resp.success && q == query.trim() && !loading) {
                    // New items are merged by id. For example, existing ids [1,2,3] plus a page
                    // with [3,4] gives [1,2,3,4].
                    val seen = results.map { it.id }.toHashSet()
                    results = results + resp.data.filter { it.id !in seen }
                    // searchPage advances only when a page is accepted, so a failed or dropped
                    // page is requested again with the same number.
                    searchPage = next
                } else if (!resp.success) moreFailed = true
            } catch (e: Exception) {
                moreFailed = true
            }
            // The flag is reset after success, a dropped reply or a caught exception, so the next
            // loadMore() call is not blocked.
            loadingMore = false
        }
    }

    // Voice
    val hasVoice = remember {
        // A recognizer is looked up once with the same intent the button launches; if none is
        // found, the voice button and the spoken-input hint are hidden.
        context.packageManager.queryIntentActivities(
            voiceSearchIntent(), 0
        ).isNotEmpty()
    }
    // Only the first recognized phrase is used, trimmed; a cancelled result or empty text leaves
    // the query unchanged.
    val voiceLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val text = res.data
            ?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()?.trim().orEmpty()
        if (res.resultCode == android.app.Activity.RESULT_OK && text.isNotEmpty()) {
            // The spoken text replaces the typed query entirely rather than being appended.
            query = text
            submit()
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (mode) {
            SearchMode.INPUT -> KeyboardScreen(
                top = {
                    Row(
                        modifier = Modifier
                            .height(headerHeight)
                            .offset(x = -ICON_BG_PADDING),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Leaving the back button toward the content sends focus to the first
                        // keyboard key.
                        HeaderBackButton(
                            onClick = onBack,
                            onExitToContent = { runCatching { keyboardFocus.requestFocus() } },
                            modifier = Modifier.focusRequester(headerFocus),
                        )
                        Spacer(Modifier.width(16.dp))
                        Icon(
                            imageVector = Icons.Filled.Search,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = ink.content
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            text = "Поиск",
                            color = ink.content,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Search field in a row with the voice button
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The field is display-only and is filled by the keyboard callbacks; while
                        // it is empty it shows a dimmed placeholder, which mentions speaking only
                        // when a recognizer exists.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(ink.card)
                                .padding(horizontal = 16.dp, vertical = 14.dp)
                        ) {
                                Text(
                                    text = if (query.isEmpty())
                                        if (hasVoice) "Введите или скажите название" else "Введите название..."
                                    else query,
                                    color = if (query.isEmpty()) ink.content.copy(alpha = 0.4f) else ink.content,
                                    fontSize = 20.sp
                                )
                            }
                            if (hasVoice) {
                                Spacer(Modifier.width(12.dp))
                                VoiceButton(onClick = { runCatching { voiceLauncher.launch(voiceSearchIntent()) } })
                            }
                        }
                    },
                keyboard = {
                    TvKeyboard(
                        shift = shift,
                        isRussian = russian,
                        onChar = ::onChar,
                        onBackspace = ::onBackspace,
                        onSpace = ::onSpace,
                        onSubmit = ::submit,
                        onShiftToggle = { shift = !shift },
                        onLayoutToggle = { russian = !russian; shift = false },
                        firstKeyFocus = keyboardFocus,
                        okFocus = lastKeyFocus,
                    )
                },
            )

            // The title shows the trimmed query. Retry reruns submit() with the same query, and
            // back cancels a pending page-1 request before returning to INPUT, which triggers the
            // focus effect.
            SearchMode.RESULTS -> MovieResultsPage(
                title = "«${query.trim()}»",
                movies = results,
                loading = loading,
                onBack = { job?.cancel(); mode = SearchMode.INPUT },
                onMovieClick = onMovieClick,
                lastCardRequester = lastCardRequester,
                emptyText = error ?: "Ничего не найдено",
                error = errorThrowable,
                onRetry = { submit() },
                total = total,
                hasMore = searchPage < totalPages,
                loadingMore = loadingMore,
                moreFailed = moreFailed,
                onLoadMore = ::loadMore,
            )
        }
    }
}

/**
 * Lays out three placeholder rows built by searchSkeletonRow, with 20 dp between rows.
 */
@Composable
private fun SearchResultsSkeleton() {
    // Скелет списка результатов поиска
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(top = 8.dp, bottom = 24.dp)
    ) {
        items(3, itemContent = searchSkeletonRow)
    }
}

// Speech recognition intent for voice search

private fun voiceSearchIntent(): Intent =
    Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        // Free-form speech recognition
        putExtra(
            android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        // Recognition language stays Russian whatever keyboard layout is selected.
        putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        putExtra(
            android.speech.RecognizerIntent.EXTRA_PROMPT,
            "Скажите название фильма или сериала"
        )
        // Asking for a single result matches the launcher, which reads only the first entry.
        putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }

//Voice
@Composable
private fun VoiceButton(onClick: () -> Unit) {
    // The button is a fixed 52 dp square that does not grow on focus; focus is shown only by
    // swapping container and content colors, and zero padding keeps the icon centered.
    Button(
        onClick = onClick,
        modifier = Modifier.size(52.dp),
        scale = ButtonDefaults.scale(
            focusedScale = 1f
        ),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = ink.card,
            contentColor = ink.content,
            focusedContainerColor = DalvaTecRed,
            focusedContentColor = Color.White
        ),
        contentPadding = PaddingValues(0.dp),
        content = voiceButtonContent,
    )
}
