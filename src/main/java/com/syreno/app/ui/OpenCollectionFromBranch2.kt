/*
 * Adds openCollectionFromBranch2 to MusicViewModel, which passes the collection unchanged to
 * openCollection.
 */
package com.syreno.app.ui

import com.syreno.app.data.Collection

fun MusicViewModel.openCollectionFromBranch2(collection: Collection) = openCollection(collection)
