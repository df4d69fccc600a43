/*
 * Gson shape of the collections reply: a success flag and the list of collection cards.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class CollectionsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("collections") val collections: List<CollectionCard> = emptyList(),
)
