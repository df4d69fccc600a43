/*
 * Zero-argument callback; each invocation calls the player connection's toggleShuffle.
 */
package com.syreno.app.ui

import com.syreno.app.player.PlayerConnection

private class ShuffleToggle(private val player: PlayerConnection) : () -> Unit {
    override fun invoke() = player.toggleShuffle()
}
