/*
 * Declares the Retrofit service for the cinema API. Catalogue reads all go to api_tubus.php and
 * are told apart by a "method" query value. The auth, comments, room, feedback and progress
 * scripts each pick their operation through an "action" query that is fixed in the relative URL.
 * ApiClient implements this interface, so every call passes through its cookie jar and
 * interceptors. Every function is suspend and returns the parsed body directly, so a non-2xx reply
 * is thrown as an HttpException instead of being returned.
 */
package com.dalvatec.app.data.api

import com.dalvatec.app.data.model.AuthResponse
import com.dalvatec.app.data.model.CollectionsResponse
import com.dalvatec.app.data.model.CommentAddResponse
import com.dalvatec.app.data.model.CommentRepliesResponse
import com.dalvatec.app.data.model.CommentsListResponse
import com.dalvatec.app.data.model.FavoritesResponse
import com.dalvatec.app.data.model.FeedbackListResponse
import com.dalvatec.app.data.model.FiltersResponse
import com.dalvatec.app.data.model.MovieDetailsResponse
import com.dalvatec.app.data.model.MoviesListResponse
import com.dalvatec.app.data.model.PlayerResponse
import com.dalvatec.app.data.model.ProgressListResponse
import com.dalvatec.app.data.model.RegisterMethodsResponse
import com.dalvatec.app.data.model.RegisterStartResponse
import com.dalvatec.app.data.model.RegisterStatusResponse
import com.dalvatec.app.data.model.RoomInvitesResponse
import com.dalvatec.app.data.model.RoomResponse
import com.dalvatec.app.data.model.SimpleResponse
import com.dalvatec.app.data.model.VoteState
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface DalvaTecApi {
    /**
     * method is a parameter with a default value instead of being fixed in the URL, so a caller
     * can override it. With all defaults, the request asks for page 1 with a limit of 100 and no
     * sort or filter parameters.
     */
    @GET("api_tubus.php")
    suspend fun getMovies(
        @Query("method") method: String = "movies",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100,
        @Query("sort") sort: String? = null,
        @Query("category") category: String? = null,
        @Query("genre") genre: String? = null,
        @Query("country") country: String? = null,
        @Query("year") year: String? = null,
    ): MoviesListResponse

    @GET("api_tubus.php")
    suspend fun getMovie(
        @Query("method") method: String = "movie",
        @Query("id") id: Int,
    ): MovieDetailsResponse

    // Фильмы по списку id.
    @GET("api_tubus.php")
    suspend fun getMoviesByIds(
        @Query("method") method: String = "by_ids",
        @Query("ids") ids: String,
    ): MoviesListResponse

    /**
     * Uses the same method value "movie" as getMovie, but identifies the title by collaps_id
     * instead of id, and it yields the same MovieDetailsResponse type.
     */
    @GET("api_tubus.php")
    suspend fun getMovieByCollapsId(
        @Query("method") method: String = "movie",
        @Query("collaps_id") collapsId: Int,
    ): MovieDetailsResponse

    @GET("api_tubus.php")
    suspend fun getPlayer(
        @Query("method") method: String = "player",
        @Query("id") id: Int,
    ): PlayerResponse

    /**
     * The search text goes out URL-encoded as q. With the defaults, the request asks for the first
     * page of 50 results.
     */
    @GET("api_tubus.php")
    suspend fun search(
        @Query("method") method: String = "search",
        @Query("q") query: String,
        @Query("limit") limit: Int = 50,
        @Query("page") page: Int = 1,
    ): MoviesListResponse

    @GET("api_tubus.php")
    suspend fun getFilters(
        @Query("method") method: String = "filters",
    ): FiltersResponse

    @GET("api_tubus.php")
    suspend fun getCollections(
        @Query("method") method: String = "collections_with_posters",
    ): CollectionsResponse

    // Фильмы подборки.
    @GET("api_tubus.php")
    suspend fun getMoviesByCollection(
        @Query("method") method: String = "movies",
        @Query("collection") collection: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100,
        @Query("sort") sort: String? = null,
    ): MoviesListResponse

    /**
     * Takes one title id. The limit defaults to 12, which is smaller than the defaults of the list
     * and search calls.
     */
    @GET("api_tubus.php")
    suspend fun getRelated(
        @Query("method") method: String = "related",
        @Query("id") id: Int,
        @Query("limit") limit: Int = 12,
    ): MoviesListResponse

    // ===== Авторизация / аккаунт =====
    @FormUrlEncoded
    @POST("api_auth.php?action=login")
    suspend fun login(
        @Field("login") login: String,
        @Field("password") password: String,
    ): AuthResponse

    @GET("api_auth.php?action=register_methods")
    suspend fun registerMethods(): RegisterMethodsResponse

    /**
     * The action here is register_start, which is not in ApiClient's exempt set of login,
     * register, delete and delete_account. A 401 reply from this call therefore calls
     * onServerSaysLoggedOut.
     */
    @FormUrlEncoded
    @POST("api_auth.php?action=register_start")
    suspend fun registerStart(
        @Field("login") login: String,
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("method") method: String,
    ): RegisterStartResponse

    // Подтверждение кода ([code]) либо повторная отправка ([resend]).
    @FormUrlEncoded
    @POST("api_auth.php?action=register_code")
    suspend fun registerCode(
        @Field("token") token: String,
        @Field("code") code: String? = null,
        @Field("resend") resend: String? = null,
    ): RegisterStatusResponse

    /**
     * Takes the same kind of token String as registerCode, but sends it as a query parameter of a
     * GET instead of as a form field.
     */
    @GET("api_auth.php?action=register_status")
    suspend fun registerStatus(
        @Query("token") token: String,
    ): RegisterStatusResponse

    /**
     * Takes no arguments, so the request carries only what ApiClient's client adds to it, such as
     * cookies from SessionCookieJar.
     */
    @POST("api_auth.php?action=logout")
    suspend fun logout(): SimpleResponse

    /**
     * Returns the same VoteState type as voteState, so a caller can update its vote display from
     * either reply.
     */
    @FormUrlEncoded
    @POST("api_auth.php?action=vote")
    suspend fun vote(
        @Field("movie_id") movieId: Int,
        @Field("vote") vote: Int,
    ): VoteState

    @GET("api_auth.php?action=favorites")
    suspend fun getFavorites(): FavoritesResponse

    @GET("api_auth.php?action=vote_state")
    suspend fun voteState(
        @Query("movie_id") movieId: Int,
    ): VoteState

    /**
     * This favorite call and removeFavorite name their field news_id, while vote and voteState
     * send movie_id.
     */
    @FormUrlEncoded
    @POST("api_auth.php?action=add_favorite")
    suspend fun addFavorite(@Field("news_id") newsId: Int): SimpleResponse

    @FormUrlEncoded
    @POST("api_auth.php?action=remove_favorite")
    suspend fun removeFavorite(@Field("news_id") newsId: Int): SimpleResponse

    /**
     * delete_account is in ApiClient's exempt action set, so a 401 reply here does not call
     * AuthRepository.onServerSaysLoggedOut.
     */
    @FormUrlEncoded
    @POST("api_auth.php?action=delete_account")
    suspend fun deleteAccount(@Field("password") password: String): SimpleResponse

    // ===== Комментарии =====
    @GET("api_comments.php?action=list")
    suspend fun comments(
        @Query("movie_id") movieId: Int,
        @Query("page") page: Int = 1,
    ): CommentsListResponse

    /**
     * parentId defaults to null, and a null value leaves parent_id out of the form body.
     */
    @FormUrlEncoded
    @POST("api_comments.php?action=add")
    suspend fun addComment(
        @Field("movie_id") movieId: Int,
        @Field("text") text: String,
        @Field("parent_id") parentId: Int? = null,
    ): CommentAddResponse

    /**
     * ApiClient's interceptor checks only the action value and not the script path. Because this
     * action is "delete", it is exempt from the session-expiry handling just as account deletion
     * is.
     */
    @FormUrlEncoded
    @POST("api_comments.php?action=delete")
    suspend fun deleteComment(@Field("id") id: Int): SimpleResponse

    @FormUrlEncoded
    @POST("api_comments.php?action=report")
    suspend fun reportComment(@Field("id") id: Int, @Field("reason") reason: String): SimpleResponse

    // Ответы на мои комментарии и отметка их прочитанными.
    @GET("api_comments.php?action=replies")
    suspend fun commentReplies(): CommentRepliesResponse

    /**
     * Sends lastId as an Int form field named last_id.
     */
    @FormUrlEncoded
    @POST("api_comments.php?action=replies_seen")
    suspend fun commentRepliesSeen(@Field("last_id") lastId: Int): SimpleResponse

    // ===== Просмотр с друзьями =====
    @FormUrlEncoded
    @POST("api_room.php?action=create")
    suspend fun roomCreate(
        @Field("collaps_id") collapsId: Int,
        @Field("movie_id") movieId: Int,
        @Field("title") title: String,
        @Field("poster") poster: String,
        @Field("season") season: Int,
        @Field("episode") episode: Int,
        @Field("position_ms") positionMs: Long,
        @Field("playing") playing: Int,
    ): RoomResponse

    /**
     * The invitee is identified by a username String, while the room is identified by its Int id.
     */
    @FormUrlEncoded
    @POST("api_room.php?action=invite")
    suspend fun roomInvite(@Field("room_id") roomId: Int, @Field("username") username: String): SimpleResponse

    @GET("api_room.php?action=invites")
    suspend fun roomInvites(): RoomInvitesResponse

    /**
     * accept is sent as an Int instead of a Boolean, so the caller chooses how it is encoded. The
     * reply type is RoomResponse, the same as for create, state and update.
     */
    @FormUrlEncoded
    @POST("api_room.php?action=respond")
    suspend fun roomRespond(@Field("invite_id") inviteId: Int, @Field("accept") accept: Int): RoomResponse

    /**
     * The Kotlin parameter afterEvent goes out under the query name "after". Because this is a
     * GET, both values travel in the query string.
     */
    @GET("api_room.php?action=state")
    suspend fun roomState(@Query("room_id") roomId: Int, @Query("after") afterEvent: Int): RoomResponse

    /**
     * Sends the same season, episode, position_ms and playing fields as roomCreate, but for an
     * existing room_id and without the movie and title fields.
     */
    @FormUrlEncoded
    @POST("api_room.php?action=update")
    suspend fun roomUpdate(
        @Field("room_id") roomId: Int,
        @Field("season") season: Int,
        @Field("episode") episode: Int,
        @Field("position_ms") positionMs: Long,
        @Field("playing") playing: Int,
    ): RoomResponse

    @FormUrlEncoded
    @POST("api_room.php?action=leave")
    suspend fun roomLeave(@Field("room_id") roomId: Int): SimpleResponse

    /**
     * kind is an unconstrained String, and its allowed values are not checked on the client side.
     */
    @FormUrlEncoded
    @POST("api_room.php?action=react")
    suspend fun roomReact(@Field("room_id") roomId: Int, @Field("kind") kind: String): SimpleResponse

    // ===== Отзывы (обратная связь) =====
    @FormUrlEncoded
    @POST("api_feedback.php?action=send")
    suspend fun sendFeedback(
        @Field("client_id") clientId: String,
        @Field("category") category: String,
        @Field("message") message: String?,
        @Field("movie_id") movieId: Int?,
        @Field("season") season: Int?,
        @Field("episode") episode: Int?,
        @Field("app_version") appVersion: String,
        @Field("device") device: String,
    ): SimpleResponse

    /**
     * Feedback calls pass client_id explicitly. In sendFeedback, a null message, movie_id, season
     * or episode is left out of the form body.
     */
    @GET("api_feedback.php?action=list")
    suspend fun feedbackList(@Query("client_id") clientId: String): FeedbackListResponse

    /**
     * ids is a single string, so the caller decides how several ids are joined.
     */
    @FormUrlEncoded
    @POST("api_feedback.php?action=mark_read")
    suspend fun feedbackMarkRead(
        @Field("client_id") clientId: String,
        @Field("ids") ids: String,
    ): SimpleResponse

    // ===== Прогресс просмотра =====
    @GET("api_progress.php?action=list")
    suspend fun progressList(): ProgressListResponse

    /**
     * Both lists must already be serialized to JSON strings by the caller. They are sent as
     * ordinary URL-encoded form fields named items and watched.
     */
    @FormUrlEncoded
    @POST("api_progress.php?action=push")
    suspend fun progressPush(
        @Field("items") itemsJson: String,
        @Field("watched") watchedJson: String,
    ): SimpleResponse

    /**
     * Each of collaps_id and all is sent only when it is non-null. A call with neither one sends
     * an empty form body.
     */
    @FormUrlEncoded
    @POST("api_progress.php?action=remove")
    suspend fun progressRemove(
        @Field("collaps_id") collapsId: Int? = null,
        @Field("all") all: String? = null,
    ): SimpleResponse
}
