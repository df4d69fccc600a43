package com.dalvatec.app.data.repository

import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.model.PlayerResponse
import java.net.URLEncoder

class PlayerRepository {

    suspend fun getPlayer(id: Int): Result<PlayerResponse> {
        return try {
            // Any thrown error becomes a failure, and the response body is not checked here.
            val response = ApiClient.api.getPlayer(id = id)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * HLS goes through the proxy with the original .m3u8 url encoded as a query parameter.
     */
    fun buildProxyUrl(originalHls: String): String {
        // Encoding keeps the original URL's own ? and & out of the proxy query, e.g. a?b=1 becomes
        // a%3Fb%3D1.
        val encoded = URLEncoder.encode(originalHls, "UTF-8")
        return "https://proxy.example/proxy.php?url=$encoded"
    }
}
