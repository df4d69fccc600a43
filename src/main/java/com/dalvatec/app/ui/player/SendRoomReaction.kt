/*
 * Sends a reaction of the given kind to room id.
 */
package com.dalvatec.app.ui.player

import com.dalvatec.app.data.room.RoomRepository

/** Эмодзи-реакция в комнате. */
internal suspend fun sendRoomReaction(roomRepo: RoomRepository, id: Int, kind: String) {
    roomRepo.react(id, kind)
}
