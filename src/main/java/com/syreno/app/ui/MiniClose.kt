/*
 * Zero-argument callback that forwards each invocation to the player connection's close.
 */
package com.syreno.app.ui

import com.syreno.app.player.PlayerConnection

private class MiniClose(private val player: PlayerConnection) : () -> Unit {
    override fun invoke() = player.close()
}
