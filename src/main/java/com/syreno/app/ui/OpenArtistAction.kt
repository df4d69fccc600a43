package com.syreno.app.ui

/**
 * Adds openArtistAction to MusicViewModel, which passes the artist string unchanged to openArtist.
 */
fun MusicViewModel.openArtistAction(artist: String) = openArtist(artist)
