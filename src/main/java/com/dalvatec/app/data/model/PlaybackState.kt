package com.dalvatec.app.data.model

import com.dalvatec.app.data.api.ServerClock

/**
 * Состояние просмотра одного тайтла (ключ — collapsId). Поля 1-в-1 с [RemoteProgress] и записью
 * WatchHistoryRepository. isSeries null — тип неизвестен; hidden — скрыт из «Продолжить».
 */
data class PlaybackState(
    val movieId: Int = 0,
    val collapsId: Int,
    val movieTitle: String = "",
    val moviePoster: String = "",
    val season: Int = 1,
    val episode: Int = 1,
    val episodeTitle: String = "",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val qualityId: String = "auto",
    val audioIndex: Int = 0,
    val isSeries: Boolean? = null,
    val updatedAt: Long = ServerClock.now(),
    val hidden: Boolean = false,
) {
    /** Доля просмотренного, 0..1; без длительности — 0. */
    val progress: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    /** Досмотрено почти до конца: 95 % или меньше минуты до конца. */
    fun isNearEnd(): Boolean =
        durationMs > 0 && (progress >= 0.95f || durationMs - positionMs < 60_000L)
}
