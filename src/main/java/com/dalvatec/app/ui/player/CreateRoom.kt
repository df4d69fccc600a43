/*
 * Creates a watch room from the current title, season, episode and player position through the
 * repository. On success it stores the returned room in shared Compose state and marks this device
 * as host. On failure it puts the error text into roomError. roomBusy is cleared on both paths.
 */
package com.dalvatec.app.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.dalvatec.app.data.model.Episode
import com.dalvatec.app.data.model.RoomState
import com.dalvatec.app.data.room.RoomRepository

/** Создать комнату под текущий фильм/серию. */
internal suspend fun createRoom(
    roomRepo: RoomRepository,
    collapsId: Int,
    movieId: Int,
    movieTitle: String,
    moviePoster: String,
    currentEpisode: Episode,
    exoPlayer: ExoPlayer,
    currentSeasonNum: MutableIntState,
    room: MutableState<RoomState?>,
    isRoomHost: MutableState<Boolean>,
    lastEventId: MutableIntState,
    activeRoomId: MutableIntState,
    roomError: MutableState<String?>,
    roomBusy: MutableState<Boolean>,
) {
    // The position is clamped so that a negative player reading is sent as 0.
    roomRepo.create(
        collapsId,
        movieId,
        movieTitle,
        moviePoster,
        currentSeasonNum.intValue,
        currentEpisode.episode,
        exoPlayer.currentPosition.coerceAtLeast(0),
        exoPlayer.isPlaying,
    ).onSuccess {
        room.value = it
        isRoomHost.value = true
        // Event tracking restarts from 0 for the new room.
        lastEventId.value = 0
        activeRoomId.value = it.roomId
    }.onFailure { roomError.value = it.message ?: "Не удалось создать комнату" }
    // This runs after either branch, so the busy flag never stays set.
    roomBusy.value = false
}
