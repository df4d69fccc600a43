/*
 * Zero-argument callback; each invocation calls the player connection's previous once.
 */
package com.syreno.app.ui

import com.syreno.app.player.PlayerConnection

private class PreviousTrack(private val player: PlayerConnection) : () -> Unit {
    override fun invoke() {
        player.previous()
    }
}
