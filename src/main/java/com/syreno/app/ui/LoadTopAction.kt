package com.syreno.app.ui

/**
 * Adds loadTopAction to MusicViewModel, which simply calls loadTop and returns its result.
 */
fun MusicViewModel.loadTopAction() = loadTop()
