/*
 * Same forwarding as MiniNextTrack: invoking it calls the player connection's next.
 */
package com.syreno.app.ui

import com.syreno.app.player.PlayerConnection

private class NextTrack(private val player: PlayerConnection) : () -> Unit {
    override fun invoke() {
        player.next()
    }
}
