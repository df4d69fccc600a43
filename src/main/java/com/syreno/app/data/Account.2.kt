package com.syreno.app.data

import com.google.gson.Gson
import retrofit2.HttpException

/**
 * Returns the server's error text, or null if reading or parsing fails.
 */
fun HttpException.errorMessage(): String? = runCatching {
    val body = response()?.errorBody()?.string()
    val parsed = Gson().fromJson(body, SimpleResponse::class.java)
    parsed?.error
}.getOrNull()
