package com.syreno.app.ui

/**
 * Adds openAllGenresAction to MusicViewModel, which simply calls openAllGenres and returns its
 * result.
 */
fun MusicViewModel.openAllGenresAction() = openAllGenres()
