/*
 * Zero-argument callback delegating each invocation to the player connection's toggle.
 */
package com.syreno.app.ui

import com.syreno.app.player.PlayerConnection

private class PlayPauseToggle(private val player: PlayerConnection) : () -> Unit {
    override fun invoke() = player.toggle()
}
