/*
 * Adds a friend by trimmed nick, then posts a note whose Boolean marks an error, and clears busy.
 */
package com.syreno.app.ui

import androidx.compose.runtime.MutableState
import com.syreno.app.data.Friends

internal suspend fun addFriend(
    friends: Friends,
    nick: MutableState<String>,
    note: MutableState<Pair<String, Boolean>?>,
    busy: MutableState<Boolean>,
) {
    val n = nick.value.trim()
    val err = friends.add(n)
    note.value =
        when {
            err != null -> err to true
            // A case-insensitive match already in the list picks this note over the request-sent
            // one.
            friends.friends.any { it.equals(n, true) } -> "$n теперь с вами" to false
            else -> "Заявка ушла к $n" to false
        }
    // The nick stays in the field on error and is cleared only on success.
    if (err == null) nick.value = ""
    busy.value = false
}
