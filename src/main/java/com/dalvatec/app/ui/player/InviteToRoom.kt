/*
 * Invites a name into the room held in activeRoomId, then calls done with null on success or with
 * the failure's message, using a fixed fallback text.
 */
package com.dalvatec.app.ui.player

import androidx.compose.runtime.MutableIntState

import com.dalvatec.app.data.room.RoomRepository

/** Пригласить участника в комнату по имени. */
internal suspend fun inviteToRoom(
    roomRepo: RoomRepository,
    name: String,
    activeRoomId: MutableIntState,
    done: (String?) -> Unit,
) {
    val id = activeRoomId.intValue
    val result = roomRepo.invite(id, name)
    done(result.exceptionOrNull()?.let { it.message ?: "Не удалось пригласить" })
}
