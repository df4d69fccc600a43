@file:JvmName("MusicViewModelKt")

package com.syreno.app.ui

import android.util.Log
import com.syreno.app.data.TracksResponse
import kotlinx.coroutines.CancellationException

/**
 * The old message is cleared, but tracks change only on success.
 */
suspend fun fetchInto(state: TrackListState, call: suspend () -> TracksResponse) {
    state.loading = true; state.message = null
    val result = runCatching { call() }
    // A cancelled call leaves the state to the newer one that replaced it.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    // Loading is cleared even when the call fails.
    state.loading = false
    result.getOrNull()?.let {
        if (it.success) {
            state.tracks = it.tracks ?: emptyList()
            if (state.tracks.isEmpty()) state.message = "Ничего не нашлось"
        } else state.message = it.error ?: "Ошибка сервера"
    }
    result.exceptionOrNull()?.let {
        Log.w("MusicViewModel", "load failed", it)
        state.message = "Нет связи с сервером"
    }
}
