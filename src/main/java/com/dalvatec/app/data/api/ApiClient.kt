/*
 * Builds the app's single HTTP stack: a lazy OkHttpClient with fixed timeouts, the shared
 * SessionCookieJar and two interceptors, under a Retrofit instance whose DalvaTecApi proxy is
 * exposed as api. Every response passes through sessionExpiryInterceptor, which reports a lost
 * session to AuthRepository.
 */
package com.dalvatec.app.data.api

import com.dalvatec.app.data.repository.AuthRepository
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {

    // Client with our cookie jar, the server clock interceptor and the session-expiry interceptor.
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .cookieJar(SessionCookieJar)
            .addInterceptor(ServerClock.interceptor)
            .addInterceptor(sessionExpiryInterceptor)
            .build()
    }

    /**
     * Parsed from the same base URL that Retrofit uses. If parsing fails, this is null and no
     * response host can equal it, so the 401 check never fires.
     */
    private val apiHost: String? = "https://cinema-api.example/".toHttpUrlOrNull()?.host

    private val passwordActions = setOf("login", "register", "delete", "delete_account")

    // A 401 from the API host means the session is gone, except for actions that check a password.
    private val sessionExpiryInterceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        val u = response.request.url
        if (response.code == 401 && u.host == apiHost) {
            val action = u.queryParameter("action")
            // A missing action gives null, which is not in the set. So a 401 from api_tubus.php or
            // from action=favorites calls onServerSaysLoggedOut, but a 401 from action=login does
            // not.
            if (action !in passwordActions) {
                AuthRepository.onServerSaysLoggedOut()
            }
        }
        // The response is passed on unchanged, so the caller still receives the 401.
        response
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl("https://cinema-api.example/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val api: DalvaTecApi by lazy { retrofit.create(DalvaTecApi::class.java) }
}
