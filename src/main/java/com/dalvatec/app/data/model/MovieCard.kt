/*
 * Describes one movie listing as Gson maps it from JSON, with titles, poster, year, genres,
 * country, quality, link, two ratings, a video type and a news counter.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id and title lack defaults; when the constructor is called without them, the text fields
 * become empty, both ratings become "--" and newsRead becomes 0.
 */
data class MovieCard(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("title_ru") val titleRu: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("poster") val poster: String = "",
    @SerializedName("year") val year: String = "",
    @SerializedName("genres") val genres: String = "",
    @SerializedName("country") val country: String = "",
    @SerializedName("quality") val quality: String = "",
    @SerializedName("url") val url: String = "",
    @SerializedName("kp_rating") val kpRating: String = "--",
    @SerializedName("imdb_rating") val imdbRating: String = "--",
    @SerializedName("video_type") val videoType: String = "Фильм",
    @SerializedName("news_read") val newsRead: Int = 0
)
