/*
 * Zero-argument callback; each invocation calls the player connection's next once.
 */
package com.syreno.app.ui

import com.syreno.app.player.PlayerConnection

private class MiniNextTrack(private val player: PlayerConnection) : () -> Unit {
    override fun invoke() {
        player.next()
    }
}
