package com.syreno.app.data

/** Рекомендация трека от другого пользователя. */
data class Recommendation(
    val id: Int,
    val from: String,
    val message: String,
    val created: Long,
    val seen: Boolean,
    val track: Track
)
