/*
 * Runs one title in an ExoPlayer on a TV screen, optionally in sync with a shared watch-together
 * room. The remembered state holders are the shared state. PlayerListener, the key, tap and drag
 * handlers and the effects below all write into them, and Compose redraws from them. play() is the
 * path that loads any episode, and it leaves the restore position that the listener seeks to.
 * Scrubbing only moves the pending value in scrubMs until commitScrub seeks, and a guest in a live
 * room gets a notice instead of a seek. The host pushes its state whenever its play state, episode
 * or push tick changes, while a room poll every 2 s refreshes members and reactions and lets a
 * guest follow the host.
 */
package com.dalvatec.app.ui.player

import android.content.Context
import android.os.SystemClock
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.api.ServerClock
import com.dalvatec.app.data.model.Episode
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.model.RoomState
import com.dalvatec.app.data.model.Season
import com.dalvatec.app.data.repository.AppSettingsRepository
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.PlayerRepository
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.data.repository.WatchSync
import com.dalvatec.app.data.room.RoomRepository
import com.dalvatec.app.data.room.RoomSession
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.DalvaTecRed
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Shown to a guest whose pause went to the host as a request; PlayerScreen sends the request. */
internal const val ASK_PAUSE_NOTICE = "Попросили ведущего поставить паузу"
/**
 * Shown by guestHeld and by the episodes button when a guest in a live room tries to steer
 * playback.
 */
private const val GUEST_NOTICE = "Перемотку и серии выбирает ведущий"

/**
 * Plays seasons from startSeason/startEpisode, resuming saved history unless explicitEpisodeEntry
 * is set or roomId is nonzero; a roomId above 0 joins that room with isHost as the starting role,
 * and onExit runs when back is pressed with nothing left to close.
 */
@Composable
fun PlayerScreen(
    seasons: List<Season>,
    startSeason: Int,
    startEpisode: Int,
    explicitEpisodeEntry: Boolean,
    collapsId: Int,
    movieTitle: String,
    moviePoster: String,
    movieId: Int,
    roomId: Int,
    isHost: Boolean,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val historyRepo = remember { WatchHistoryRepository(context) }
    val roomRepo = remember { RoomRepository() }
    val playerRepo = remember { PlayerRepository() }
    // Built once per composition; the DisposableEffects and the position loop are keyed on this
    // instance.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }

    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(true) }
    val playedOnce = remember { mutableStateOf(false) }
    // A plain list, not Compose state, so changes to it never recompose; only PlayerListener is
    // handed it.
    val stallTimes = remember { mutableListOf<Long>() }
    // Uptime of the last deliberate seek, set by jumpTo and the guest resync, and handed to
    // PlayerListener.
    val lastJumpAt = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val savedPositionToRestore = remember { mutableLongStateOf(0L) }
    val shouldRestorePosition = remember { mutableStateOf(false) }
    val episodeEnded = remember { mutableStateOf(false) }
    val currentVideoHeight = remember { mutableIntStateOf(0) }
    val availableVideoHeights = remember { mutableStateOf(emptySet<Int>()) }
    val currentSeasonNum = remember { mutableIntStateOf(startSeason) }
    val currentEpisodeNum = remember { mutableIntStateOf(startEpisode) }
    // Either "auto" or a height id such as "720p", as read by applyQuality.
    val qualityId = remember { mutableStateOf("auto") }
    val audioIndex = remember { mutableIntStateOf(0) }
    val autoNext = remember { mutableStateOf(true) }
    // Stays null until a saved state supplies a value, and is copied into every latestState.
    val isSeries = remember { mutableStateOf<Boolean?>(null) }
    // latestState is refreshed by the position loop, and startState records where this session
    // opened; both go to PlaybackSaveOnDispose.
    val latestState = remember { mutableStateOf<PlaybackState?>(null) }
    val startState = remember { mutableStateOf<PlaybackState?>(null) }

    val controlsVisible = remember { mutableStateOf(true) }
    val selectorOpen = remember { mutableStateOf(false) }
    val selectorSeason = remember { mutableIntStateOf(startSeason) }
    val qualityOpen = remember { mutableStateOf(false) }
    val audioOpen = remember { mutableStateOf(false) }
    // Wall-clock time of the last input; the auto-hide effect waits until 5 s have passed since
    // it.
    val lastActionAt = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // When true as the panel appears, focus goes to the seek bar instead of play/pause; the focus
    // effect resets it.
    val focusBarOnShow = remember { mutableStateOf(false) }
    // Pending scrub target in ms; null means no scrub is in progress and the bar shows the real
    // position.
    val scrubMs = remember { mutableStateOf<Long?>(null) }

    val room = remember { mutableStateOf<RoomState?>(null) }
    val isRoomHost = remember { mutableStateOf(isHost) }
    // Zero or less means no room; leaving, or the room ending in the poll, sets it to 0, which
    // cancels the poll loop.
    val activeRoomId = remember { mutableIntStateOf(roomId) }
    // Cursor sent with each poll so that only newer events come back as reactions.
    val lastEventId = remember { mutableIntStateOf(0) }
    val roomNotice = remember { mutableStateOf<String?>(null) }
    val roomError = remember { mutableStateOf<String?>(null) }
    val roomBusy = remember { mutableStateOf(false) }
    val roomDialogOpen = remember { mutableStateOf(false) }
    val pickerOpen = remember { mutableStateOf(false) }
    // Bumped by jumpTo so that the host push effect relaunches after a seek, which changes none of
    // its other keys.
    val roomPushTick = remember { mutableIntStateOf(0) }
    val reactions = remember { mutableStateListOf<ShownReaction>() }
    // Recomputed on each recomposition; the handlers below capture this value, so pointerInput is
    // keyed on it to restart when it changes.
    val roomGuest = activeRoomId.intValue > 0 && !isRoomHost.value

    // A null user means not logged in, which the room dialog receives as loggedIn.
    val user by remember { AuthRepository(context) }.userFlow.collectAsState()
    val watched by remember { historyRepo.watchedFlow(collapsId) }.collectAsState(emptySet())
    // Null when the current numbers match no episode; the control panel and the audio and room
    // dialogs are then not shown.
    val episode = episodeOf(seasons, currentSeasonNum.intValue, currentEpisodeNum.intValue)

    // Starts an episode from [fromMs]; the listener seeks there once the stream is ready.
    fun play(season: Int, episodeNum: Int, fromMs: Long) {
        // An unknown season or episode returns before any state or the player is touched.
        val ep = episodeOf(seasons, season, episodeNum) ?: return
        currentSeasonNum.intValue = season
        currentEpisodeNum.intValue = episodeNum
        episodeEnded.value = false
        // The panel shows which episode starts.
        controlsVisible.value = true
        lastActionAt.longValue = System.currentTimeMillis()
        savedPositionToRestore.longValue = fromMs
        // A start of 0 leaves no restore pending, so the listener is not asked to seek.
        shouldRestorePosition.value = fromMs > 0
        // The proxy URL ends in .php, so the stream type is named.
        exoPlayer.setMediaItem(
            MediaItem.Builder().setUri(playerRepo.buildProxyUrl(ep.hlsFor(audioIndex.intValue)))
                .setMimeType(MimeTypes.APPLICATION_M3U8).build()
        )
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    // The listener writes player events into the holders; PlayerListenerRemoval, returned as the
    // effect result, detaches it when the screen leaves.
    DisposableEffect(exoPlayer) {
        val listener = PlayerListener(
            isPlaying, exoPlayer, stallTimes, isBuffering, playedOnce, lastJumpAt, durationMs,
            savedPositionToRestore, shouldRestorePosition, episodeEnded, currentVideoHeight, availableVideoHeights,
        )
        exoPlayer.addListener(listener)
        PlayerListenerRemoval(exoPlayer, listener)
    }
    // Handed the holders themselves rather than their current values, so whatever they hold when
    // the effect is disposed is what it sees.
    DisposableEffect(exoPlayer) { PlaybackSaveOnDispose(exoPlayer, latestState, startState, context, historyRepo) }
    // Keyed on Unit and given the activeRoomId holder, so room changes made later are still
    // visible to it.
    DisposableEffect(Unit) { RoomLeaveOnDispose(activeRoomId) }

    // Runs once: settings and quality first, then the choice of start episode and position, then
    // play.
    LaunchedEffect(Unit) {
        val saved = historyRepo.loadState(collapsId)
        val settings = AppSettingsRepository(context).getSettings()
        autoNext.value = settings.autoNext
        qualityId.value = settings.defaultQuality
        applyQuality(exoPlayer, settings.defaultQuality)
        // The saved episode is taken unless the entry chose one, or a room sets it.
        val useSaved = saved != null && !explicitEpisodeEntry && roomId == 0
        val season = if (useSaved) saved!!.season else startSeason
        val ep = if (useSaved) saved!!.episode else startEpisode
        // The saved position is used only for the same episode outside a room. Saved S2E5 at
        // 600000 with a plain entry gives S2E5 from 600000. An explicit S1E1 entry gives S1E1 from
        // 0. In a room, the start is always 0.
        val from = if (saved != null && roomId == 0 && saved.season == season && saved.episode == ep) saved.positionMs else 0L
        // The saved audio index is applied even when a different episode starts.
        audioIndex.intValue = saved?.audioIndex ?: 0
        isSeries.value = saved?.isSeries
        // Set before play, because the position loop publishes latestState only once startState is
        // non-null.
        startState.value = PlaybackState(collapsId = collapsId, season = season, episode = ep, positionMs = from)
        play(season, ep, from)
    }

    // Position for the bar and the state saved on leaving.
    LaunchedEffect(exoPlayer) {
        // Cancelled with the composition, since it is launched in a keyed LaunchedEffect.
        while (true) {
            positionMs.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
            val ep = episodeOf(seasons, currentSeasonNum.intValue, currentEpisodeNum.intValue)
            // The duration check skips the time before the stream reports a length, so no state
            // with an unknown duration is published.
            if (ep != null && startState.value != null && exoPlayer.duration > 0) {
                latestState.value = PlaybackState(
                    movieId = movieId, collapsId = collapsId, movieTitle = movieTitle, moviePoster = moviePoster,
                    season = currentSeasonNum.intValue, episode = currentEpisodeNum.intValue, episodeTitle = ep.title,
                    positionMs = positionMs.longValue, durationMs = exoPlayer.duration, qualityId = qualityId.value,
                    audioIndex = audioIndex.intValue, isSeries = isSeries.value,
                )
            }
            delay(500)
        }
    }

    // A finished episode is marked watched; auto-next goes on unless a host leads this guest.
    LaunchedEffect(episodeEnded.value) {
        // play() resets episodeEnded to false, which relaunches this effect only to return here.
        if (!episodeEnded.value) return@LaunchedEffect
        val s = currentSeasonNum.intValue
        val e = currentEpisodeNum.intValue
        historyRepo.markWatched(collapsId, s, e)
        WatchSync.pushWatched(context, collapsId, s, e)
        val next = nextEpisode(seasons, s, e)
        // Read from the holders now rather than from the roomGuest snapshot, since the role may
        // have changed while the episode played.
        val guest = activeRoomId.intValue > 0 && !isRoomHost.value
        // Without auto-next, or at the last episode, or for a guest, the panel is shown so the
        // user can choose what comes next.
        if (autoNext.value && next != null && !guest) play(next.first, next.second, 0L) else controlsVisible.value = true
    }

    // The panel hides after 5 s without input while playing; a pending scrub is committed first.
    LaunchedEffect(controlsVisible.value, isPlaying.value) {
        // Relaunched whenever visibility or the play state changes, so a paused player keeps its
        // panel.
        if (!controlsVisible.value || !isPlaying.value) return@LaunchedEffect
        // Any input moves lastActionAt forward and extends the wait; with 500 ms polls, hiding
        // happens 5 to 5.5 s after the last input.
        while (System.currentTimeMillis() - lastActionAt.longValue < 5_000L) delay(500)
        commitScrub(roomGuest, room, roomNotice, scrubMs, roomPushTick, exoPlayer, lastJumpAt, positionMs)
        controlsVisible.value = false
    }

    // Setting the same notice text again while it is showing leaves the key unchanged, so neither
    // the reaction nor the 3 s timer is repeated.
    LaunchedEffect(roomNotice.value) {
        val notice = roomNotice.value ?: return@LaunchedEffect
        if (notice == ASK_PAUSE_NOTICE) sendRoomReaction(roomRepo, activeRoomId.intValue, REACTION_PAUSE)
        delay(3_000)
        roomNotice.value = null
    }

    // The host pushes play, pause, seek and episode changes.
    LaunchedEffect(roomPushTick.intValue, isPlaying.value, currentSeasonNum.intValue, currentEpisodeNum.intValue, activeRoomId.intValue, isRoomHost.value) {
        val id = activeRoomId.intValue
        if (id <= 0 || !isRoomHost.value) return@LaunchedEffect
        roomRepo.update(id, currentSeasonNum.intValue, currentEpisodeNum.intValue, exoPlayer.currentPosition.coerceAtLeast(0L), isPlaying.value)
    }

    // Members and reactions for everyone; a guest also follows the host's playback.
    LaunchedEffect(activeRoomId.intValue) {
        val id = activeRoomId.intValue
        if (id <= 0) return@LaunchedEffect
        while (true) {
            // Failed polls are skipped, and the loop tries again after the 2 s delay.
            roomRepo.state(id, lastEventId.intValue).onSuccess { poll ->
                if (poll == null) {
                    room.value = null
                    activeRoomId.intValue = 0
                    isRoomHost.value = false
                    roomNotice.value = "Совместный просмотр завершён"
                    return@LaunchedEffect
                }
                room.value = poll.room
                lastEventId.intValue = poll.lastEvent
                for (ev in poll.events) {
                    val shown = ShownReaction(ev.id.toLong(), ev.name, ev.kind)
                    reactions += shown
                    // Each event is shown for 4 s by a child coroutine of this loop.
                    launch { delay(4_000); reactions -= shown }
                }
                if (!isRoomHost.value) {
                    val r = poll.room
                    // The host's position is advanced by server time elapsed while playing. Stored
                    // 60000, playing and updated 1500 ms ago gives 61500; paused gives 60000.
                    // Clamping keeps clock skew from moving it backwards.
                    val expected = r.positionMs + if (r.playing) (ServerClock.now() - r.updatedAt).coerceAtLeast(0L) else 0L
                    // A different episode restarts at the expected position. Otherwise, a drift of
                    // more than 3 s triggers a seek: local 57000 against 61500 is 4500 apart, so
                    // it seeks.
                    if (r.season != currentSeasonNum.intValue || r.episode != currentEpisodeNum.intValue) {
                        play(r.season, r.episode, expected)
                    } else if (abs(exoPlayer.currentPosition - expected) > 3_000L) {
                        exoPlayer.seekTo(expected)
                        lastJumpAt.longValue = SystemClock.uptimeMillis()
                    }
                    // The guest copies the host's play or pause on every poll, even when no seek
                    // was needed.
                    exoPlayer.playWhenReady = r.playing
                }
            }
            delay(2_000)
        }
    }

    val rootFocus = remember { FocusRequester() }
    val playPauseFocus = remember { FocusRequester() }
    val seekBarFocus = remember { FocusRequester() }
    // Waiting one frame lets a newly composed panel attach its focus requesters. requestFocus
    // throws when a requester is not attached, for example when the episode is null and no panel
    // is drawn, so the call is wrapped.
    LaunchedEffect(controlsVisible.value) {
        withFrameNanos {}
        runCatching {
            when {
                !controlsVisible.value -> rootFocus.requestFocus()
                focusBarOnShow.value -> seekBarFocus.requestFocus()
                else -> playPauseFocus.requestFocus()
            }
        }
        focusBarOnShow.value = false
    }

    // Closes the innermost overlay first: the episode, quality or audio selector, then the panel,
    // and only then exits.
    BackHandler {
        when {
            selectorOpen.value -> selectorOpen.value = false
            qualityOpen.value -> qualityOpen.value = false
            audioOpen.value -> audioOpen.value = false
            controlsVisible.value -> controlsVisible.value = false
            else -> onExit()
        }
    }

    // Rebuilt on each recomposition, so it always holds the current roomGuest snapshot.
    val keyHandler = PlayerKeyHandler(
        selectorOpen, qualityOpen, audioOpen, controlsVisible, lastActionAt, exoPlayer, roomGuest, room,
        roomNotice, focusBarOnShow, scrubMs, durationMs,
    )
    // The root takes focus while the panel is hidden, so remote keys still reach keyHandler.
    Box(
        Modifier.fillMaxSize().background(Color.Black).focusRequester(rootFocus).onKeyEvent(keyHandler).focusable()
    ) {
        AndroidView(factory = { ctx: Context ->
            PlayerView(ctx).apply {
                // The built-in controller is off; all controls are drawn in Compose over the
                // video.
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                player = exoPlayer
            }
        }, modifier = Modifier.fillMaxSize())
        // A full-screen layer that receives taps on the video; its gesture handler restarts when
        // roomGuest changes, because it captures that value.
        Box(
            Modifier.fillMaxSize().pointerInput(roomGuest) {
                handlePlayerTaps(
                    exoPlayer, lastActionAt, roomGuest, room, roomNotice, roomPushTick, durationMs,
                    lastJumpAt, positionMs, controlsVisible,
                )
            }
        )
        // Hidden once the episode has ended, so the end state shows no loading text.
        if (isBuffering.value && !episodeEnded.value) {
            Text("Загрузка…", Modifier.align(Alignment.Center), color = Color.White, fontSize = 18.sp)
        }

        room.value?.let { RoomMembersBar(it, Modifier.align(Alignment.TopStart).padding(24.dp)) }
        ReactionFeed(reactions, isRoomHost.value, Modifier.align(Alignment.CenterEnd).padding(24.dp))
        roomNotice.value?.let {
            Text(
                it, Modifier.align(Alignment.TopCenter).padding(24.dp)
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(8.dp)).padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color.White, fontSize = 16.sp,
            )
        }

        if (controlsVisible.value && episode != null) {
            // A title with one season holding one episode counts as a film: no season line and no
            // episodes button.
            val series = seasons.size > 1 || seasons.any { it.episodes.size > 1 }
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 32.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(movieTitle, color = Color.White, fontSize = 22.sp)
                if (series) Text("Сезон ${currentSeasonNum.intValue} · Серия ${currentEpisodeNum.intValue}", color = Color.White.copy(alpha = 0.7f), fontSize = 16.sp)
                val shownMs = scrubMs.value ?: positionMs.longValue
                // Shows the pending scrub when there is one. A 30 min scrub in a 60 min episode
                // gives 0.5; with an unknown duration the fill is 0.
                val fraction = if (durationMs.longValue > 0) (shownMs.toFloat() / durationMs.longValue).coerceIn(0f, 1f) else 0f
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The bar takes D-pad keys, taps and drags; the tap and drag handlers are
                    // keyed on roomGuest like the video layer.
                    Box(
                        Modifier.weight(1f).height(20.dp)
                            .focusRequester(seekBarFocus)
                            .onKeyEvent(PlayerSeekBarKeyHandler(
                                playPauseFocus, exoPlayer, lastActionAt, roomGuest, room, roomNotice, scrubMs,
                                durationMs, roomPushTick, lastJumpAt, positionMs, controlsVisible,
                            ))
                            .focusable()
                            .pointerInput(roomGuest, PlayerTapGestureHandler(
                                durationMs, scrubMs, roomGuest, room, roomNotice, roomPushTick, exoPlayer, lastJumpAt, positionMs,
                            ))
                            .pointerInput(roomGuest, PlayerDragGestureHandler(
                                lastActionAt, durationMs, scrubMs, roomGuest, room, roomNotice, roomPushTick, exoPlayer, lastJumpAt, positionMs,
                            )),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Box(Modifier.fillMaxWidth().height(4.dp).background(Color.White.copy(alpha = 0.3f)))
                        Box(Modifier.fillMaxWidth(fraction).height(4.dp).background(DalvaTecRed))
                    }
                    Spacer(Modifier.width(16.dp))
                    Text("${formatTime(shownMs)} / ${formatTime(durationMs.longValue)}", color = Color.White, fontSize = 16.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ControlButton(
                        if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (isPlaying.value) "Пауза" else "Смотреть", Modifier.focusRequester(playPauseFocus),
                    ) { togglePlayPause(exoPlayer, lastActionAt, roomGuest, room, roomNotice, controlsVisible) }
                    // A guest in a live room gets the notice. Anyone else opens the selector on
                    // the season now playing.
                    if (series) ControlButton(Icons.Filled.VideoLibrary, "Серии") {
                        if (roomGuest && room.value != null) roomNotice.value = GUEST_NOTICE
                        else { selectorSeason.intValue = currentSeasonNum.intValue; selectorOpen.value = true }
                    }
                    ControlButton(Icons.Filled.HighQuality, "Качество") { qualityOpen.value = true }
                    // Shown only when the episode names its voice tracks.
                    if (episode.audioNames.isNotEmpty()) ControlButton(Icons.Filled.RecordVoiceOver, "Озвучка") { audioOpen.value = true }
                    // Clears any earlier error so the dialog opens clean.
                    ControlButton(Icons.Filled.Groups, "Смотреть вместе") { roomError.value = null; roomDialogOpen.value = true }
                    if (room.value != null) ControlButton(Icons.Filled.EmojiEmotions, "Реакции") { pickerOpen.value = true }
                }
            }
        }

        if (selectorOpen.value) {
            // onEpisodeSelected plays from selectorSeason, which the user may have moved away from
            // the current season.
            MediaSelector(
                seasons = seasons,
                currentSeason = selectorSeason.intValue,
                currentEpisode = currentEpisodeNum.intValue,
                watched = watched,
                onSeasonSelected = { selectorSeason.intValue = it },
                onEpisodeSelected = { e -> selectorOpen.value = false; play(selectorSeason.intValue, e, 0L) },
                onClose = { selectorOpen.value = false },
            )
        }
        if (qualityOpen.value) {
            QualitySelector(
                currentQualityId = qualityId.value,
                availableHeights = availableVideoHeights.value,
                onQualitySelected = { q -> qualityId.value = q.id; applyQuality(exoPlayer, q.id); qualityOpen.value = false },
                onClose = { qualityOpen.value = false },
            )
        }
        if (audioOpen.value && episode != null) {
            AudioTrackSelector(
                audioNames = episode.audioNames,
                currentIndex = audioIndex.intValue,
                onAudioSelected = { i ->
                    audioOpen.value = false
                    audioIndex.intValue = i
                    // Separate streams per track restart the stream at the same position.
                    if (episode.audioIsSeparateStreams) play(currentSeasonNum.intValue, currentEpisodeNum.intValue, exoPlayer.currentPosition)
                    else selectAudioTrack(exoPlayer, i)
                },
                onClose = { audioOpen.value = false },
            )
        }
        if (roomDialogOpen.value && episode != null) {
            // onLeave sends the leave with the id still set, then zeros it; zeroing stops the poll
            // loop and the host pushes.
            RoomDialog(
                loggedIn = user != null,
                room = room.value,
                isHost = isRoomHost.value,
                busy = roomBusy.value,
                error = roomError.value,
                onCreate = {
                    roomBusy.value = true
                    roomError.value = null
                    scope.launch {
                        createRoom(
                            roomRepo, collapsId, movieId, movieTitle, moviePoster, episode, exoPlayer, currentSeasonNum,
                            room, isRoomHost, lastEventId, activeRoomId, roomError, roomBusy,
                        )
                    }
                },
                onInvite = { nick, done -> scope.launch { inviteToRoom(roomRepo, nick, activeRoomId, done) } },
                onLeave = {
                    RoomSession.leave(activeRoomId.intValue)
                    activeRoomId.intValue = 0
                    room.value = null
                    isRoomHost.value = false
                    reactions.clear()
                    roomDialogOpen.value = false
                },
                onDismiss = { roomDialogOpen.value = false },
            )
        }
        if (pickerOpen.value) {
            ReactionPicker(
                isHost = isRoomHost.value,
                onPick = { kind ->
                    pickerOpen.value = false
                    scope.launch { sendRoomReaction(roomRepo, activeRoomId.intValue, kind) }
                },
                onDismiss = { pickerOpen.value = false },
            )
        }
    }
}

@Composable
private fun ControlButton(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The icon has no content description; the text label beside it names the action.
    Button(onClick = onClick, modifier = modifier) {
        Icon(icon, null, Modifier.size(22.dp))
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

/**
 * Returns null when the season is missing or has no episode with that number.
 */
private fun episodeOf(seasons: List<Season>, season: Int, episode: Int): Episode? =
    seasons.firstOrNull { it.season == season }?.episodes?.firstOrNull { it.episode == episode }

/** The episode after (season, episode): the next one in the season, else the first of a later open season. */
private fun nextEpisode(seasons: List<Season>, season: Int, episode: Int): Pair<Int, Int>? {
    // The list index of the season, used both to find its episodes and to search the seasons after
    // it.
    val s = seasons.indexOfFirst { it.season == season }
    val eps = seasons.getOrNull(s)?.episodes.orEmpty()
    // At the last episode, the index past the end yields null and the search moves on to later
    // seasons.
    eps.getOrNull(eps.indexOfFirst { it.episode == episode } + 1)?.let { return season to it.episode }
    // Blocked or empty seasons are skipped. At S1E10, the last of season 1, with season 2 blocked
    // and season 3 open, this returns season 3 with its first episode.
    return seasons.drop(s + 1).firstOrNull { !it.blocked && it.episodes.isNotEmpty() }?.let { it.season to it.episodes.first().episode }
}

/** "auto" lifts the limits; "720p" holds the video at that height. */
private fun applyQuality(exoPlayer: ExoPlayer, id: String) {
    // "720p" gives 720, while "auto" parses to nothing and gives 0.
    val h = id.removeSuffix("p").toIntOrNull() ?: 0
    // A height h sets both the max and the min height to h, so only that rendition is picked. A
    // height of 0 leaves the max unlimited and the min at 0.
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
        .setMaxVideoSize(Int.MAX_VALUE, if (h > 0) h else Int.MAX_VALUE)
        .setMinVideoSize(0, h)
        .build()
}

/** The index-th audio track of the stream (audio names follow the stream's order). */
private fun selectAudioTrack(exoPlayer: ExoPlayer, index: Int) {
    // Flattens every audio group into (group, track) pairs in stream order. With group A holding 2
    // tracks and group B holding 1, index 2 is (B, 0).
    val tracks = exoPlayer.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        .flatMap { g -> (0 until g.length).map { g to it } }
    // An index beyond the tracks found leaves the selection unchanged.
    val (group, i) = tracks.getOrNull(index) ?: return
    // Setting the override for the audio type replaces any audio override set before.
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i)).build()
}

private fun formatTime(ms: Long): String {
    val s = ms.coerceAtLeast(0L) / 1000
    // 3725000 ms gives 3725 s, shown as "1:02:05"; 65000 ms shows as "1:05"; negative input shows
    // as "0:00".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

// ─── Helpers the key, tap and drag handlers share ─────────────────────────────

internal fun readScrubMs(scrubMs: MutableState<Long?>): Long? = scrubMs.value

internal fun setScrubMs(scrubMs: MutableState<Long?>, value: Long?) {
    scrubMs.value = value
}

internal fun readDurationMs(durationMs: MutableLongState): Long = durationMs.longValue

internal fun setLastActionAt(lastActionAt: MutableLongState, value: Long) {
    lastActionAt.longValue = value
}

/** A guest in a live room does not steer playback: a notice says so and true is returned. */
private fun guestHeld(roomGuest: Boolean, room: MutableState<RoomState?>, roomNotice: MutableState<String?>): Boolean {
    // The block needs both the guest role and a received room; until the first poll fills room, a
    // guest's input goes through.
    if (!roomGuest || room.value == null) return false
    roomNotice.value = GUEST_NOTICE
    return true
}

private fun jumpTo(
    exoPlayer: ExoPlayer,
    target: Long,
    roomPushTick: MutableIntState,
    lastJumpAt: MutableLongState,
    positionMs: MutableLongState,
) {
    exoPlayer.seekTo(target)
    // The bar updates now instead of waiting for the next 500 ms position tick.
    positionMs.longValue = target
    lastJumpAt.longValue = SystemClock.uptimeMillis()
    // Triggers a host push; for a guest, or with no room, the push effect returns without sending.
    roomPushTick.intValue++
}

/** Play or pause; a guest's pause asks the host instead. Pausing shows the panel. */
internal fun togglePlayPause(
    exoPlayer: ExoPlayer,
    lastActionAt: MutableLongState,
    roomGuest: Boolean,
    room: MutableState<RoomState?>,
    roomNotice: MutableState<String?>,
    controlsVisible: MutableState<Boolean>,
) {
    // Counted as input even for a guest, so the panel stays up while the notice shows.
    setLastActionAt(lastActionAt, System.currentTimeMillis())
    if (roomGuest && room.value != null) {
        roomNotice.value = ASK_PAUSE_NOTICE
        return
    }
    // Flips the intent to play rather than the isPlaying state, so a buffering player also
    // switches.
    exoPlayer.playWhenReady = !exoPlayer.playWhenReady
    if (!exoPlayer.playWhenReady) controlsVisible.value = true
}

/** Moves the pending scrub position by 10 s, more the longer the key is held; commitScrub seeks. */
internal fun scrubBy(
    exoPlayer: ExoPlayer,
    lastActionAt: MutableLongState,
    roomGuest: Boolean,
    room: MutableState<RoomState?>,
    roomNotice: MutableState<String?>,
    scrubMs: MutableState<Long?>,
    durationMs: MutableLongState,
    direction: Int,
    keyRepeats: Int,
) {
    setLastActionAt(lastActionAt, System.currentTimeMillis())
    if (guestHeld(roomGuest, room, roomNotice)) return
    // Each held key adds one 10 s step per 10 repeats: repeats 0–9 give 10 s, 10–19 give 20 s, and
    // 50 or more give the 60 s cap.
    val step = 10_000L * (1 + keyRepeats / 10).coerceAtMost(6)
    // Starting from the pending value lets several presses add up before a single seek.
    val base = readScrubMs(scrubMs) ?: exoPlayer.currentPosition
    val duration = readDurationMs(durationMs)
    val target = (base + direction * step).coerceAtLeast(0L)
    // With an unknown duration (0), only the floor of 0 applies. With a 60 min duration, a target
    // past the end stops at 60 min.
    setScrubMs(scrubMs, if (duration > 0) target.coerceAtMost(duration) else target)
}

/** Seeks to the pending scrub position, if any, and clears it. */
internal fun commitScrub(
    roomGuest: Boolean,
    room: MutableState<RoomState?>,
    roomNotice: MutableState<String?>,
    scrubMs: MutableState<Long?>,
    roomPushTick: MutableIntState,
    exoPlayer: ExoPlayer,
    lastJumpAt: MutableLongState,
    positionMs: MutableLongState,
) {
    val target = readScrubMs(scrubMs) ?: return
    // Cleared before the guest check, so a held guest's pending scrub is dropped rather than kept.
    setScrubMs(scrubMs, null)
    if (guestHeld(roomGuest, room, roomNotice)) return
    jumpTo(exoPlayer, target, roomPushTick, lastJumpAt, positionMs)
}

/** Seeks by [deltaMs] from the current position, within the duration. */
internal fun seekBy(
    exoPlayer: ExoPlayer,
    lastActionAt: MutableLongState,
    roomGuest: Boolean,
    room: MutableState<RoomState?>,
    roomNotice: MutableState<String?>,
    roomPushTick: MutableIntState,
    durationMs: MutableLongState,
    lastJumpAt: MutableLongState,
    positionMs: MutableLongState,
    deltaMs: Long,
) {
    setLastActionAt(lastActionAt, System.currentTimeMillis())
    if (guestHeld(roomGuest, room, roomNotice)) return
    val duration = readDurationMs(durationMs)
    val target = (exoPlayer.currentPosition + deltaMs).coerceAtLeast(0L)
    // At 50 s with deltaMs of −60000, the target clamps to 0; past the end it stops at the
    // duration, when the duration is known.
    jumpTo(exoPlayer, if (duration > 0) target.coerceAtMost(duration) else target, roomPushTick, lastJumpAt, positionMs)
}

/** True when the player closes on the episode and about the position it opened at (under 5 s apart). */
internal fun nothingWatched(startState: MutableState<PlaybackState?>, st: PlaybackState): Boolean {
    // With no recorded start, the session never counts as "nothing watched".
    val start = startState.value ?: return false
    // Opened at S1E2 at 120000 and closed at 123000 gives true; a different episode, or a gap of 5
    // s or more, gives false.
    return start.season == st.season && start.episode == st.episode && abs(st.positionMs - start.positionMs) < 5_000L
}
