/*
 * Zero-argument callback; each invocation calls the player connection's cycleRepeat once.
 */
package com.syreno.app.ui

import com.syreno.app.player.PlayerConnection

private class RepeatCycle(private val player: PlayerConnection) : () -> Unit {
    override fun invoke() = player.cycleRepeat()
}
