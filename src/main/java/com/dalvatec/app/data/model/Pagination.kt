/*
 * Totals of a paged list from the server: item count and page count.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

data class Pagination(
    @SerializedName("total") val total: Int,
    @SerializedName("total_pages") val totalPages: Int,
)
