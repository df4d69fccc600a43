/*
 * Removes the given PlayerListener from the player when its Compose effect is disposed, so its
 * state holders stop receiving updates.
 */
package com.dalvatec.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerRemoval(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
