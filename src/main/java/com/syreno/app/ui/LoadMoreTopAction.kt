/*
 * Adds loadMoreTopAction to MusicViewModel, which simply calls loadMoreTop and returns its result.
 */
package com.syreno.app.ui

fun MusicViewModel.loadMoreTopAction() = loadMoreTop()
