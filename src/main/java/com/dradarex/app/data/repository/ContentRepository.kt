/*
 * Wraps each remote call of the API service in a Kotlin Result, so callers get a value or a
 * failure instead of a thrown exception. Each suspend method makes one call. On a successful
 * response with a body, it returns the body or one list or ticket field from it. Otherwise
 * parseError reads the error body into an ApiException, with a per-method code and message used
 * when fields are missing. The Gson instance is the only state the methods share, and the two
 * helpdesk methods that need the user read its id from SecurePreferences on every call.
 */
package com.dradarex.app.data.repository

import android.content.Context
import com.google.gson.Gson
import com.dradarex.app.core.network.ActorItemDto
import com.dradarex.app.core.network.ApiClient
import com.dradarex.app.core.network.ApiErrorResponse
import com.dradarex.app.core.network.BannerDto
import com.dradarex.app.core.network.ChannelItemDto
import com.dradarex.app.core.network.GenericSuccessResponse
import com.dradarex.app.core.network.HelpDeskTicketDto
import com.dradarex.app.core.network.LectureDto
import com.dradarex.app.core.network.LikeVideoResponse
import com.dradarex.app.core.network.NoticesResponse
import com.dradarex.app.core.network.PollDto
import com.dradarex.app.core.network.DradarexApiService
import com.dradarex.app.core.network.SegmentTokenResponse
import com.dradarex.app.core.network.SubmitTicketRequest
import com.dradarex.app.core.network.SubmitTicketResponse
import com.dradarex.app.core.network.UserProfileResponse
import com.dradarex.app.core.network.VideoManifestResponse
import com.dradarex.app.core.network.VideoTokenRequest
import com.dradarex.app.core.network.VideoTokenResponse
import com.dradarex.app.core.network.VoteRequest
import com.dradarex.app.core.storage.SecurePreferences
import okhttp3.ResponseBody

/**
 * The context is kept for SecurePreferences as well as for building the default service. A caller
 * may pass a different DradarexApiService instead of the one from ApiClient.getService.
 */
class ContentRepository(
    private val context: Context,
    private val apiService: DradarexApiService = ApiClient.getService(context)
) {
    /**
     * Used only by parseError, one instance for all error bodies.
     */
    private val gson = Gson()

    /**
     * Fetch Homepage Banners
     */
    suspend fun getBanners(): Result<List<BannerDto>> {
        return try {
            val response = apiService.getBanners()
            // Success needs both a 2xx status and a non-null body. A 2xx reply with no body falls
            // through to the error branch. There errorBody() is null, so parseError gives code
            // "unknown" and the method-specific fallback below is never reached.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.banners)
            } else {
                val errorBody = parseError(response.errorBody())
                // The fallbacks apply only when the error JSON parses but lacks a field. For
                // example, a body of {} gives a null error and message, so the result is
                // ApiException("banners_failed", "Failed to load banners").
                Result.failure(ApiException(errorBody.error ?: "banners_failed", errorBody.message ?: "Failed to load banners"))
            }
        } catch (e: Exception) {
            // Network and I/O errors, and any other exception from the call, come back as the
            // original exception rather than an ApiException, so callers that check for
            // ApiException must also handle other failure types.
            Result.failure(e)
        }
    }

    /**
     * Fetch Lectures
     */
    suspend fun getLectures(): Result<List<LectureDto>> {
        return try {
            val response = apiService.getLectures()
            if (response.isSuccessful && response.body() != null) {
                // Only the lectures list is returned, and any other fields of the response body
                // are dropped.
                Result.success(response.body()!!.lectures)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "lectures_failed", errorBody.message ?: "Failed to load lectures"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Toggles like for a video by ID
     */
    suspend fun toggleLikeVideo(videoId: String): Result<LikeVideoResponse> {
        return try {
            // The id is passed through unchanged. The returned LikeVideoResponse is whatever the
            // server reports after the toggle.
            val response = apiService.toggleLikeVideo(videoId)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "like_failed", errorBody.message ?: "Failed to like video"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Request video access token for a lecture
     */
    suspend fun getVideoToken(lectureId: String): Result<VideoTokenResponse> {
        return try {
            // The same request type, holding only the lecture id, is reused by getVideoManifest
            // and getSegmentToken.
            val request = VideoTokenRequest(lectureId)
            val response = apiService.getVideoToken(request)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "video_token_failed", errorBody.message ?: "Failed to generate video access"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Request video manifest for a lecture
     */
    suspend fun getVideoManifest(lectureId: String): Result<VideoManifestResponse> {
        return try {
            val request = VideoTokenRequest(lectureId)
            // Each call to this method makes a new request; nothing here caches a previous
            // manifest.
            val response = apiService.getVideoManifest(request)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "manifest_failed", errorBody.message ?: "Failed to refresh video manifest"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Request video segment token
     */
    suspend fun getSegmentToken(lectureId: String): Result<SegmentTokenResponse> {
        return try {
            val request = VideoTokenRequest(lectureId)
            // Like the two methods above, this method sends only the lecture id and keeps no token
            // between calls.
            val response = apiService.getSegmentToken(request)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "segment_failed", errorBody.message ?: "Failed to refresh segment token"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Call heartbeat; result tells whether the server accepted it
     */
    suspend fun sendHeartbeat(): Result<Boolean> {
        return try {
            val response = apiService.sendHeartbeat()
            // Only the status is checked, and the body is never read.
            if (response.isSuccessful) {
                Result.success(true)
            } else {
                // A rejected heartbeat is a success holding false, not a failure. Only a thrown
                // exception produces a failure, so callers must check the Boolean as well as the
                // Result.
                Result.success(false)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Get channels
     */
    suspend fun getChannels(): Result<List<ChannelItemDto>> {
        return try {
            val response = apiService.getChannels()
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.channels)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "channels_failed", errorBody.message ?: "Failed to load channels"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetch instructors (actors)
     */
    suspend fun getActors(): Result<List<ActorItemDto>> {
        return try {
            val response = apiService.getActors()
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.actors)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "actors_failed", errorBody.message ?: "Failed to load instructors"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetch user profile and entitlements
     */
    suspend fun getProfile(): Result<UserProfileResponse> {
        return try {
            val response = apiService.getProfile()
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "profile_failed", errorBody.message ?: "Failed to load profile & entitlements"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Submit helpdesk ticket
     */
    suspend fun submitTicket(
        contactInfo: String,
        subject: String,
        message: String,
        screenshotBase64: String? = null,
        filename: String? = null
    ): Result<SubmitTicketResponse> {
        return try {
            // A new SecurePreferences is created on each call, so the id read is the one stored at
            // that moment.
            val prefs = SecurePreferences(context)
            val userId = prefs.userId
            
            // The user id goes into the request as read, possibly null, whereas getUserTickets
            // substitutes an empty string.
            val request = SubmitTicketRequest(userId, contactInfo, subject, message, screenshotBase64, filename)
            val response = apiService.submitTicket(request)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "ticket_failed", errorBody.message ?: "Failed to submit ticket"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetch helpdesk tickets by userId
     */
    suspend fun getUserTickets(): Result<List<HelpDeskTicketDto>> {
        return try {
            val prefs = SecurePreferences(context)
            // With no stored id, an empty string is sent as the user id rather than failing
            // locally.
            val userId = prefs.userId ?: ""
            
            val response = apiService.getUserTickets(userId)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.tickets)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "tickets_failed", errorBody.message ?: "Failed to load tickets"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetch a ticket details by ID
     */
    suspend fun getTicketById(ticketId: String): Result<HelpDeskTicketDto> {
        return try {
            val response = apiService.getTicketById(ticketId)
            if (response.isSuccessful && response.body() != null) {
                // Returns only the ticket field of the response body.
                Result.success(response.body()!!.ticket)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "ticket_not_found", errorBody.message ?: "Ticket not found"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Reply to a ticket
     */
    suspend fun replyToTicket(ticketId: String, message: String): Result<HelpDeskTicketDto> {
        return try {
            // The reply text is sent as a one-entry map keyed "message", with the ticket id passed
            // separately.
            val bodyMap = mapOf("message" to message)
            val response = apiService.replyToTicket(ticketId, bodyMap)
            if (response.isSuccessful && response.body() != null) {
                // The result is the ticket object from the response, not the message that was
                // sent.
                Result.success(response.body()!!.ticket)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "reply_failed", errorBody.message ?: "Failed to send reply"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetch notices board
     */
    suspend fun getNotices(): Result<NoticesResponse> {
        return try {
            val response = apiService.getNotices()
            if (response.isSuccessful && response.body() != null) {
                // Unlike the list methods, this returns the whole notices response.
                Result.success(response.body()!!)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "notices_failed", errorBody.message ?: "Failed to load notices"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetch polling surveys
     */
    suspend fun getPolls(): Result<List<PollDto>> {
        return try {
            val response = apiService.getPolls()
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.polls)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "polls_failed", errorBody.message ?: "Failed to load polls"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Vote poll option
     */
    suspend fun votePoll(pollId: String, optionId: String): Result<GenericSuccessResponse> {
        return try {
            // The request carries only the option, and the poll is identified by the separate
            // pollId argument.
            val request = VoteRequest(optionId)
            val response = apiService.votePoll(pollId, request)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                val errorBody = parseError(response.errorBody())
                Result.failure(ApiException(errorBody.error ?: "vote_failed", errorBody.message ?: "Failed to submit vote"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Private helper to parse error JSON body
     */
    private fun parseError(errorBody: ResponseBody?): ApiErrorResponse {
        // Never throws. It yields the server's parsed error, a fixed "unknown" error, or a fixed
        // "parsing_error" when reading or parsing fails.
        return try {
            if (errorBody != null) {
                // string() reads the error body to its end. OkHttp bodies can be read only once,
                // so nothing else should read this body before or after.
                val jsonString = errorBody.string()
                if (jsonString != null) {
                    // Gson returns null for an empty body, and the !! turns that into an exception
                    // caught below. For example, a body of "" gives parsing_error, as does an HTML
                    // error page that is not valid JSON.
                    gson.fromJson(jsonString, ApiErrorResponse::class.java)!!
                } else {
                    ApiErrorResponse("unknown", "Unknown server error")
                }
            } else {
                // Reached when there is no error body at all, such as a 2xx reply whose body was
                // null.
                ApiErrorResponse("unknown", "Unknown server error")
            }
        } catch (e: Exception) {
            // Any failure while reading or parsing collapses to this one code, and the original
            // exception is discarded.
            ApiErrorResponse("parsing_error", "An unexpected error occurred.")
        }
    }
}
