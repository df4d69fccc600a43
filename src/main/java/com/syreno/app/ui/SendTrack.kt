/*
 * Sends a track with a message to the chosen friends, then reports the outcome through result,
 * whose Boolean marks an error.
 */
package com.syreno.app.ui

import androidx.compose.runtime.MutableState
import com.syreno.app.data.Friends
import com.syreno.app.data.Track

internal suspend fun sendTrack(
    friends: Friends,
    track: Track,
    chosen: MutableState<Set<String>>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    result: MutableState<Pair<String, Boolean>?>,
) {
    val err = friends.send(track, chosen.value.toList(), message.value)
    // busy is cleared before result is set, whether or not the send failed.
    busy.value = false
    if (err == null) {
        // Built before chosen is cleared below, since it reads its size; one friend is named,
        // three chosen give a count of 3.
        result.value =
            (if (chosen.value.size == 1) "Ушло к ${chosen.value.first()}"
            else "Ушло друзьям: ${chosen.value.size}") to false
        // chosen and message reset only on success; on error they stay as entered.
        chosen.value = emptySet()
        message.value = ""
    } else {
        result.value = err to true
    }
}
