/*
 * Turns calls on ApiClient.api into suspend functions that return a Kotlin Result instead of
 * throwing. Each method makes one request. List filters are joined into comma-separated strings,
 * or sent as null when the list is empty. The response's success flag then decides between
 * returning the payload and a failure with a fixed message. Any exception thrown during the call
 * becomes Result.failure carrying that exception, and the class keeps no state between calls.
 */
package com.dalvatec.app.data.repository

import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.model.FiltersResponse
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.model.MovieDetailsResponse
import com.dalvatec.app.data.model.MoviesListResponse
import com.dalvatec.app.data.model.Pagination

class MovieRepository {

    /**
     * The whole response is returned rather than a data field, so callers read the filter lists
     * from FiltersResponse itself.
     */
    suspend fun getFilters(): Result<FiltersResponse> = try {
        val response = ApiClient.api.getFilters()
        if (response.success) Result.success(response)
        else Result.failure(Exception("Failed to load filters"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun getMovie(id: Int): Result<MovieDetails> = try {
        val response = ApiClient.api.getMovie(id = id)
        val data = response.data
        // Success needs both the flag and non-null data, so a successful response with null data
        // still becomes a "Movie not found" failure.
        if (response.success && data != null) Result.success(data)
        else Result.failure(Exception("Movie not found"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Same checks as getMovie, but the lookup uses collapsId against its own endpoint.
     */
    suspend fun getMovieByCollapsId(collapsId: Int): Result<MovieDetails> = try {
        val response = ApiClient.api.getMovieByCollapsId(collapsId = collapsId)
        val data = response.data
        if (response.success && data != null) Result.success(data)
        else Result.failure(Exception("Movie not found"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun getMoviesByIds(ids: List<Int>): Result<List<MovieCard>> = try {
        // An empty id list returns an empty success without making any request.
        if (ids.isEmpty()) Result.success(emptyList())
        else {
            // For example, ids [3, 17, 42] become the single parameter "3,17,42".
            val idsStr = ids.joinToString(",")
            val response = ApiClient.api.getMoviesByIds(ids = idsStr)
            if (response.success) Result.success(response.data)
            else Result.failure(Exception("by_ids failed"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Fetches one page with no category, genre, country or year filter; by default this is page 1
     * with 100 items and no sort.
     */
    suspend fun getMovies(
        sort: String? = null,
        page: Int = 1,
        limit: Int = 100
    ): Result<List<MovieCard>> = try {
        val response = ApiClient.api.getMovies(
            page = page,
            limit = limit,
            sort = sort
        )
        if (response.success) Result.success(response.data)
        else Result.failure(Exception("Failed to load movies"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun getMoviesPage(
        page: Int,
        limit: Int,
        sort: String? = null,
        categories: List<Int> = emptyList()
    ): Result<Pair<List<MovieCard>, Pagination?>> = try {
        // An empty category list sends null rather than an empty string.
        val categoriesStr = if (categories.isEmpty()) null else categories.joinToString(",")
        val response = ApiClient.api.getMovies(
            page = page,
            limit = limit,
            sort = sort,
            category = categoriesStr
        )
        if (response.success) {
            // Pagination may be null and is passed through unchanged, so callers must handle
            // missing page information.
            Result.success(response.data to response.pagination)
        } else Result.failure(Exception("Failed to load movies"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun getRelated(id: Int, limit: Int = 12): Result<List<MovieCard>> = try {
        val response = ApiClient.api.getRelated(id = id, limit = limit)
        if (response.success) Result.success(response.data)
        else Result.failure(Exception("Failed to load related"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Always requests page 1, so at most limit results (200 by default) come back;
     * getMoviesByFilterPage reaches later pages.
     */
    suspend fun getMoviesByFilter(
        categories: List<Int> = emptyList(),
        genres: List<String> = emptyList(),
        countries: List<String> = emptyList(),
        years: List<Int> = emptyList(),
        limit: Int = 200,
        sort: String? = null
    ): Result<List<MovieCard>> = try {
        val response = ApiClient.api.getMovies(
            page = 1,
            limit = limit,
            sort = sort,
            category = if (categories.isEmpty()) null else categories.joinToString(","),
            genre = if (genres.isEmpty()) null else genres.joinToString(","),
            country = if (countries.isEmpty()) null else countries.joinToString(","),
            year = if (years.isEmpty()) null else years.joinToString(",")
        )
        if (response.success) Result.success(response.data)
        else Result.failure(Exception("Failed to load"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Unlike getMoviesByFilter, sort defaults to "rating" here; passing null explicitly sends no
     * sort.
     */
    suspend fun getMoviesByFilterPage(
        page: Int,
        limit: Int,
        categories: List<Int> = emptyList(),
        genres: List<String> = emptyList(),
        countries: List<String> = emptyList(),
        years: List<Int> = emptyList(),
        sort: String? = "rating"
    ): Result<Pair<List<MovieCard>, Pagination?>> = try {
        val response = ApiClient.api.getMovies(
            page = page,
            limit = limit,
            sort = sort,
            category = if (categories.isEmpty()) null else categories.joinToString(","),
            genre = if (genres.isEmpty()) null else genres.joinToString(","),
            country = if (countries.isEmpty()) null else countries.joinToString(","),
            year = if (years.isEmpty()) null else years.joinToString(",")
        )
        if (response.success) {
            // Returns the page items together with their pagination data, matching getMoviesPage's
            // result shape.
            Result.success(response.data to response.pagination)
        } else Result.failure(Exception("Failed to load"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
