/*
 * Suspends and forwards the name unchanged to Friends.remove, adding no logic.
 */
package com.syreno.app.ui

import com.syreno.app.data.Friends

internal suspend fun removeFriendFromSection(friends: Friends, name: String) {
    friends.remove(name)
}
