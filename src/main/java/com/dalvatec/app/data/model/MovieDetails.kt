package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Карточка фильма целиком. collaps_id — строка (пустая, если плеера нет); type — "movie" или
 * "series".
 */
data class MovieDetails(
    @SerializedName("id") val id: Int,
    @SerializedName("collaps_id") val collapsId: String = "",
    @SerializedName("title") val title: String,
    @SerializedName("title_en") val titleEn: String = "",
    @SerializedName("poster") val poster: String = "",
    @SerializedName("short_description") val shortDescription: String = "",
    @SerializedName("year") val year: String = "",
    @SerializedName("country") val country: String = "",
    @SerializedName("genres") val genres: String = "",
    @SerializedName("quality") val quality: String = "",
    @SerializedName("duration") val duration: String = "",
    @SerializedName("age_limit") val ageLimit: String = "",
    @SerializedName("mpaa_rating") val mpaaRating: String = "",
    @SerializedName("director") val director: String = "",
    @SerializedName("actors") val actors: String = "",
    @SerializedName("kp_rating") val kpRating: String = "--",
    @SerializedName("imdb_rating") val imdbRating: String = "--",
    @SerializedName("type") val type: String = "movie",
)
