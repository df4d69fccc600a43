/*
 * Holds one displayed reaction, identified by key, with a name and a kind.
 */
package com.dalvatec.app.ui.player

data class ShownReaction(val key: Long, val name: String, val kind: String)
