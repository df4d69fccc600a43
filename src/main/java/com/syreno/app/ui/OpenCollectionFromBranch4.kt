/*
 * Adds openCollectionFromBranch4 to MusicViewModel, which passes the collection unchanged to
 * openCollection.
 */
package com.syreno.app.ui

import com.syreno.app.data.Collection

fun MusicViewModel.openCollectionFromBranch4(collection: Collection) = openCollection(collection)
