/*
 * Wraps the collection-list and collection-movies API calls into Kotlin Result values. A response
 * whose success flag is false becomes a failure with a fixed message, and any thrown exception
 * becomes a failure carrying that exception.
 */
package com.dalvatec.app.data.repository

import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.model.CollectionCard
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.Pagination

class CollectionRepository {

    suspend fun getCollections(): Result<List<CollectionCard>> {
        return try {
            val response = ApiClient.api.getCollections()
            if (response.success) {
                Result.success(response.collections)
            } else {
                Result.failure(Exception("Failed to load collections"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Defaults request page 1 with up to 100 items and no sort; on success the movie list is
     * paired with the pagination, which may be null.
     */
    suspend fun getMoviesByCollection(
        name: String,
        page: Int = 1,
        limit: Int = 100,
        sort: String? = null
    ): Result<Pair<List<MovieCard>, Pagination?>> {
        return try {
            val response = ApiClient.api.getMoviesByCollection(collection = name, page = page, limit = limit, sort = sort)
            if (response.success) {
                Result.success(response.data to response.pagination)
            } else {
                Result.failure(Exception("Failed to load collection"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
