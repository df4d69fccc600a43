/*
 * Carries the filter choices a response offers, with genre and country names as strings and years
 * as integers.
 */
package com.dalvatec.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each list defaults to empty when the constructor is called without it.
 */
data class FiltersResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("genres") val genres: List<String> = emptyList(),
    @SerializedName("countries") val countries: List<String> = emptyList(),
    @SerializedName("years") val years: List<Int> = emptyList()
)
