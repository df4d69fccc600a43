/*
 * Suspends and returns the result of the collection repository's getCollections call, unchanged.
 */
package com.dalvatec.app.ui.home

import com.dalvatec.app.data.repository.CollectionRepository

suspend fun fetchCollections(collectionRepo: CollectionRepository) = collectionRepo.getCollections()
