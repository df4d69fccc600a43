package com.dalvatec.app.data.feedback

/**
 * Контекст фидбека — фильм и серия, к которым относится отзыв.
 */
data class FeedbackContext(
    val movieId: Int? = null,
    val movieTitle: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
)
