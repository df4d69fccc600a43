/*
 * Describes one episode's streams and audio tracks, and chooses the HLS address for a given track.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class Episode(
    @SerializedName("episode") val episode: Int,
    @SerializedName("id") val id: Int,
    @SerializedName("video_key") val videoKey: Int = 0,
    @SerializedName("hls") val hls: String,
    @SerializedName("dash") val dash: String = "",
    @SerializedName("audio_names") val audioNames: List<String> = emptyList(),
    /** Отдельные потоки на дорожку (индекс == audio_names). null — общий hls. */
    @SerializedName("audio_hls") val audioHls: List<String>? = null,
    @SerializedName("duration") val duration: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("preview") val preview: String = ""
) {
    /**
     * False for both a null and an empty audioHls.
     */
    val audioIsSeparateStreams: Boolean get() = !audioHls.isNullOrEmpty()

    /**
     * Returns hls when audioHls is null, the index is out of range or the entry is blank; with two
     * entries, hlsFor(2) gives hls.
     */
    fun hlsFor(audioIndex: Int): String =
        audioHls?.getOrNull(audioIndex)?.takeIf { it.isNotBlank() } ?: hls
}
