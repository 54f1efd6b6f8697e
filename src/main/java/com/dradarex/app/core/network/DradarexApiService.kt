/*
 * Declares the Retrofit client for the app's backend: each suspend function maps to one HTTP call
 * covering auth, account, content, polls, video tokens and helpdesk tickets. Each one returns
 * Response<T>, so callers must check the status code and body themselves, because a non-2xx reply
 * does not throw. Paths carry no leading slash, so Retrofit resolves them against the base URL.
 */
package com.dradarex.app.core.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DradarexApiService {
    @POST("api/apk/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * Takes no body or parameters, so the request carries only what the client adds outside this
     * interface.
     */
    @POST("api/apk/auth/logout")
    suspend fun logout(): Response<GenericSuccessResponse>

    @POST("api/apk/auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<GenericSuccessResponse>

    @POST("api/apk/auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<GenericSuccessResponse>

    @POST("api/apk/auth/reverify-device")
    suspend fun reverifyDevice(@Body request: ReverifyDeviceRequest): Response<ReverifyDeviceResponse>

    @POST("api/apk/account/setup")
    suspend fun setupAccount(@Body request: AccountSetupRequest): Response<AccountSetupResponse>

    @GET("api/apk/account/profile")
    suspend fun getProfile(): Response<UserProfileResponse>

    @GET("api/apk/content/banners")
    suspend fun getBanners(): Response<BannersResponse>

    @GET("api/apk/content/lectures")
    suspend fun getLectures(): Response<LecturesResponse>

    /**
     * Sends a bare POST to the lecture's like route; the new like state comes back in
     * LikeVideoResponse.
     */
    @POST("api/apk/content/lectures/{id}/like")
    suspend fun toggleLikeVideo(@Path("id") videoId: String): Response<LikeVideoResponse>

    /**
     * Sits outside the api/apk prefix that most calls here share.
     */
    @GET("api/notices")
    suspend fun getNotices(): Response<NoticesResponse>

    /**
     * The media channel and actor lists use the api/public prefix.
     */
    @GET("api/public/media/channels")
    suspend fun getChannels(): Response<ChannelsResponse>

    @GET("api/public/media/actors")
    suspend fun getActors(): Response<ActorsResponse>

    @GET("api/apk/polls")
    suspend fun getPolls(): Response<PollsResponse>

    /**
     * The poll id fills the path segment, and the chosen option travels in the JSON body.
     */
    @POST("api/apk/polls/{id}/vote")
    suspend fun votePoll(@Path("id") pollId: String, @Body request: VoteRequest): Response<GenericSuccessResponse>

    @POST("api/apk/token/verify")
    suspend fun verifyToken(@Body request: TokenVerifyRequest): Response<TokenVerifyResponse>

    /**
     * The segment-token, manifest and video-token calls all send the same VideoTokenRequest body.
     */
    @POST("api/apk/content/segment-token")
    suspend fun getSegmentToken(@Body request: VideoTokenRequest): Response<SegmentTokenResponse>

    @POST("api/apk/content/video-manifest")
    suspend fun getVideoManifest(@Body request: VideoTokenRequest): Response<VideoManifestResponse>

    @POST("api/apk/content/video-token")
    suspend fun getVideoToken(@Body request: VideoTokenRequest): Response<VideoTokenResponse>

    @POST("api/apk/content/heartbeat")
    suspend fun sendHeartbeat(): Response<HeartbeatResponse>

    /**
     * Hits the root health path rather than an api route.
     */
    @GET("health")
    suspend fun checkHealth(): Response<HealthResponse>

    @POST("api/helpdesk/tickets")
    suspend fun submitTicket(@Body request: SubmitTicketRequest): Response<SubmitTicketResponse>

    /**
     * Retrofit appends userId as an URL-encoded user_id query parameter.
     */
    @GET("api/helpdesk/user-tickets")
    suspend fun getUserTickets(@Query("user_id") userId: String): Response<UserTicketsResponse>

    @GET("api/helpdesk/tickets/{id}")
    suspend fun getTicketById(@Path("id") ticketId: String): Response<SingleTicketResponse>

    /**
     * The converter sends the map as a flat JSON object of string keys and values.
     */
    @POST("api/helpdesk/tickets/{id}/reply")
    suspend fun replyToTicket(@Path("id") ticketId: String, @Body body: Map<String, String>): Response<SingleTicketResponse>
}
