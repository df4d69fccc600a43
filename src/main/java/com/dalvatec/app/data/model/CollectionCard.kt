package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Подборка. style — ключ оформления заголовка, color — акцент "#RRGGBB"; оба могут отсутствовать.
 */
data class CollectionCard(
    @SerializedName("name") val name: String,
    @SerializedName("count") val count: Int = 0,
    @SerializedName("posters") val posters: List<String>? = null,
    @SerializedName("style") val style: String? = null,
    @SerializedName("color") val color: String? = null,
)
