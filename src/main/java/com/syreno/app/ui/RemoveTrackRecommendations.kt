/*
 * Deletes through friends every recommendation listed under a track's id in byTrack.
 */
package com.syreno.app.ui

import com.syreno.app.data.Friends
import com.syreno.app.data.Recommendation
import com.syreno.app.data.Track

suspend fun removeTrackRecommendations(
    byTrack: Map<Int, List<Recommendation>>,
    track: Track,
    friends: Friends,
) {
    // If the map has no entry for the id, nothing is deleted.
    val list = byTrack[track.id] ?: return

    // Deletes run in list order, and an exception stops the later ones.
    list.forEach { rec ->
        friends.delete(rec)
    }
}
