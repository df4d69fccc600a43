/*
 * Maps a server progress record, using Gson's snake_case JSON names, to and from the local
 * PlaybackState. The conversion goes one way through toState and the other way through the
 * companion's from. Boolean flags travel as integers on the wire. hidden is always sent as 0 or 1,
 * while isSeries stays nullable so that an unknown value is kept as unknown across the round trip.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Запись прогресса на сервере; поля соответствуют PlaybackState 1-в-1,
 * чтобы при round-trip ничего не терялось.
 */
data class RemoteProgress(
    @SerializedName("collaps_id") val collapsId: Int,
    @SerializedName("movie_id") val movieId: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("poster") val poster: String = "",
    @SerializedName("season") val season: Int = 1,
    @SerializedName("episode") val episode: Int = 1,
    @SerializedName("episode_title") val episodeTitle: String = "",
    @SerializedName("position_ms") val positionMs: Long = 0,
    @SerializedName("duration_ms") val durationMs: Long = 0,
    @SerializedName("quality") val quality: String = "auto",
    @SerializedName("audio_index") val audioIndex: Int = 0,
    @SerializedName("is_series") val isSeries: Int? = null, // 0/1, null если неизвестно
    @SerializedName("updated_at") val updatedAt: Long,
    @SerializedName("hidden") val hidden: Int = 0,
) {
    /**
     * Only an exact 1 becomes true, so an isSeries or hidden value of 2 turns into false, and a
     * null isSeries stays null rather than defaulting to false.
     */
    fun toState(): PlaybackState = PlaybackState(
        movieId = movieId,
        collapsId = collapsId,
        movieTitle = title,
        moviePoster = poster,
        season = season,
        episode = episode,
        episodeTitle = episodeTitle,
        positionMs = positionMs,
        durationMs = durationMs,
        qualityId = quality,
        audioIndex = audioIndex,
        isSeries = isSeries?.let { it == 1 },
        updatedAt = updatedAt,
        hidden = hidden == 1,
    )

    companion object {
        // The reverse encoding sends true as 1 and false as 0 and passes a null isSeries through,
        // so from(s).toState() returns the same flags as s.
        fun from(s: PlaybackState): RemoteProgress = RemoteProgress(
            collapsId = s.collapsId,
            movieId = s.movieId,
            title = s.movieTitle,
            poster = s.moviePoster,
            season = s.season,
            episode = s.episode,
            episodeTitle = s.episodeTitle,
            positionMs = s.positionMs,
            durationMs = s.durationMs,
            quality = s.qualityId,
            audioIndex = s.audioIndex,
            isSeries = s.isSeries?.let { if (it) 1 else 0 },
            updatedAt = s.updatedAt,
            hidden = if (s.hidden) 1 else 0,
        )
    }
}
