/*
 * Declares the HTTP calls to one backend script, each picking its action through a fixed method
 * query parameter, and builds one shared client for all of them. Callers use the lazily built
 * instance. An OkHttp interceptor adds the companion's token to every outgoing request whenever
 * that token is set, so a token must be assigned before calls that need a session. Reads use GET
 * with query parameters and writes POST form fields. Gson maps each reply onto its response data
 * class.
 */
package com.syreno.app.data

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every method is a suspend function, so Retrofit throws on a non-2xx HTTP status or a network
 * error rather than returning a failed response object.
 */
interface MusicApi {
    @GET("api.php?method=for_you")
    suspend fun forYou(): TracksResponse

    /**
     * A paged list; with no arguments it requests page 1 with 50 items, and top(2) asks for the
     * second page of 50.
     */
    @GET("api.php?method=top")
    suspend fun top(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 50
    ): TracksResponse

    @GET("api.php?method=genre")
    suspend fun genre(@Query("id") id: Int): TracksResponse

    @GET("api.php?method=search")
    suspend fun search(@Query("q") query: String, @Query("limit") limit: Int = 30): TracksResponse

    @GET("api.php?method=cover")
    suspend fun cover(@Query("id") id: Int): CoverResponse

    @GET("api.php?method=lyrics")
    suspend fun lyrics(@Query("id") id: Int): LyricsResponse

    @FormUrlEncoded
    @POST("api.php?method=register")
    suspend fun register(
        @Field("nick") nick: String,
        @Field("password") password: String
    ): AuthResponse

    @FormUrlEncoded
    @POST("api.php?method=login")
    suspend fun login(
        @Field("nick") nick: String,
        @Field("password") password: String
    ): AuthResponse

    @FormUrlEncoded
    @POST("api.php?method=play")
    suspend fun play(@Field("id") id: Int): SimpleResponse

    @GET("api.php?method=recent")
    suspend fun recent(): TracksResponse

    /**
     * Sends every id together in one form field as a single string, not as repeated fields.
     */
    @FormUrlEncoded
    @POST("api.php?method=recent_sync")
    suspend fun recentSync(@Field("ids") ids: String): TracksResponse

    @GET("api.php?method=favorites")
    suspend fun favorites(): TracksResponse

    @FormUrlEncoded
    @POST("api.php?method=favorites_sync")
    suspend fun favoritesSync(@Field("ids") ids: String): TracksResponse

    @FormUrlEncoded
    @POST("api.php?method=favorite_add")
    suspend fun favoriteAdd(@Field("id") id: Int): SimpleResponse

    @FormUrlEncoded
    @POST("api.php?method=favorite_remove")
    suspend fun favoriteRemove(@Field("id") id: Int): SimpleResponse

    @GET("api.php?method=top_artists")
    suspend fun topArtists(): TopArtistsResponse

    @GET("api.php?method=artist")
    suspend fun artist(@Query("name") name: String): ArtistResponse

    @GET("api.php?method=collections")
    suspend fun collections(): CollectionsResponse

    @GET("api.php?method=collection")
    suspend fun collection(@Query("id") id: Int): TracksResponse

    /**
     * Album ids are Long, unlike the Int ids used by the other calls, and the artist name is sent
     * with the id.
     */
    @GET("api.php?method=album")
    suspend fun album(@Query("id") id: Long, @Query("artist") artist: String): AlbumResponse

    @GET("api.php?method=genres")
    suspend fun genres(): GenresResponse

    /**
     * Recipients go in a single nicks string, together with the message and the track id.
     */
    @FormUrlEncoded
    @POST("api.php?method=recommend")
    suspend fun recommend(
        @Field("id") trackId: Int,
        @Field("nicks") nicks: String,
        @Field("message") message: String
    ): SimpleResponse

    @GET("api.php?method=recommendations")
    suspend fun recommendations(): RecommendationsResponse

    @FormUrlEncoded
    @POST("api.php?method=recommendation_delete")
    suspend fun recommendationDelete(@Field("id") id: Int): SimpleResponse

    /**
     * Sends Authorization explicitly, but when token is non-null the interceptor's header() call
     * replaces this value with the Bearer token.
     */
    @POST("api.php?method=logout")
    suspend fun logout(@Header("Authorization") authorization: String): SimpleResponse

    @GET("api.php?method=friends")
    suspend fun friends(): FriendsResponse

    /**
     * Friend changes reply with a FriendsResponse instead of a SimpleResponse.
     */
    @FormUrlEncoded
    @POST("api.php?method=friend_add")
    suspend fun friendAdd(@Field("nick") nick: String): FriendsResponse

    @FormUrlEncoded
    @POST("api.php?method=friend_accept")
    suspend fun friendAccept(@Field("nick") nick: String): FriendsResponse

    @FormUrlEncoded
    @POST("api.php?method=friend_remove")
    suspend fun friendRemove(@Field("nick") nick: String): FriendsResponse

    companion object {
        /**
         * Every relative path such as api.php resolves against this base, and Retrofit rejects a
         * base URL that lacks the trailing slash.
         */
        private const val BASE = "https://music-api.example/"

        /** Токен сессии. Подставляется интерцептором
         *  в каждый запрос как Authorization: Bearer. */
        @Volatile
        var token: String? = null

        /**
         * Built on first access and then shared; by lazy is synchronized, so concurrent first
         * callers still get a single client.
         */
        val instance: MusicApi by lazy {
            // Only the read timeout is raised to 30 seconds; connect and write timeouts keep
            // OkHttp's defaults.
            val client = OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val t = token
                    // The token was copied to t first, so the null check and the header both use
                    // one value even if another thread changes token in between.
                    chain.proceed(
                        if (t == null) chain.request()
                        else chain.request().newBuilder()
                            .header("Authorization", "Bearer $t")
                            .build()
                    )
                }
                .build()
            // Gson turns each JSON reply into the return type declared on the method.
            Retrofit.Builder()
                .baseUrl(BASE)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MusicApi::class.java)
        }
    }
}
