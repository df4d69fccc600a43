/*
 * Three exclusive lyrics states, where only Loaded carries a Lyrics value.
 */
package com.syreno.app.ui

import com.syreno.app.data.Lyrics

sealed interface LyricsState {
    data object Loading : LyricsState
    data object Missing : LyricsState
    data class Loaded(val lyrics: Lyrics) : LyricsState
}
