/*
 * Suspends and hands the given name straight to Friends.accept, adding nothing else.
 */
package com.syreno.app.ui

import com.syreno.app.data.Friends

internal suspend fun acceptFriend(friends: Friends, name: String) {
    friends.accept(name)
}
