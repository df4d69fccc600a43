package com.dalvatec.app.data.room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Выход из комнаты, когда экран уже закрывается: запрос уходит в фоне и переживает экран. */
object RoomSession {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** null или 0 — комнаты нет, ничего не делает. */
    fun leave(roomId: Int?) {
        if (roomId == null || roomId <= 0) return
        scope.launch { RoomRepository().leave(roomId) }
    }
}
