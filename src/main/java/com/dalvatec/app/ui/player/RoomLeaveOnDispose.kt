/*
 * On dispose, leaves the room through RoomSession, using the room id at that moment, which may be
 * null.
 */
package com.dalvatec.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.dalvatec.app.data.room.RoomSession

internal class RoomLeaveOnDispose(
    private val currentRoomId: State<Int?>,
) : DisposableEffectResult {
    override fun dispose() {
        RoomSession.leave(currentRoomId.value)
    }
}
