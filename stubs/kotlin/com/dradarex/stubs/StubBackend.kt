/*
 * STAND-IN for the Dradarex backend server, which cannot be had here. A small in-memory HTTP server
 * on 127.0.0.1 (free port) that serves every path of DradarexApiService with the app's own DTO
 * shapes and does the work for real: access tokens, setup, users (hashed passwords), sessions,
 * Telegram OTPs, lockout, captcha demands, device binding, content, likes, polls, help-desk tickets,
 * video tokens and the HLS stream. Methods marked "stub-only" stand for things that happen outside
 * the app (a token bought, an OTP delivered on Telegram, an admin's action).
 */
package com.dradarex.stubs

import com.dradarex.app.core.network.AccountSetupRequest
import com.dradarex.app.core.network.AccountSetupResponse
import com.dradarex.app.core.network.ActorItemDto
import com.dradarex.app.core.network.ActorsResponse
import com.dradarex.app.core.network.ApiErrorResponse
import com.dradarex.app.core.network.BannerDto
import com.dradarex.app.core.network.BannersResponse
import com.dradarex.app.core.network.ChannelItemDto
import com.dradarex.app.core.network.ChannelsResponse
import com.dradarex.app.core.network.EntitlementDto
import com.dradarex.app.core.network.ForgotPasswordRequest
import com.dradarex.app.core.network.GenericSuccessResponse
import com.dradarex.app.core.network.HealthResponse
import com.dradarex.app.core.network.HeartbeatResponse
import com.dradarex.app.core.network.HelpDeskTicketDto
import com.dradarex.app.core.network.LectureDto
import com.dradarex.app.core.network.LecturesResponse
import com.dradarex.app.core.network.LikeVideoResponse
import com.dradarex.app.core.network.LoginRequest
import com.dradarex.app.core.network.LoginResponse
import com.dradarex.app.core.network.NoticeDto
import com.dradarex.app.core.network.NoticesResponse
import com.dradarex.app.core.network.PlanDto
import com.dradarex.app.core.network.PollDto
import com.dradarex.app.core.network.PollTallyDto
import com.dradarex.app.core.network.PollsResponse
import com.dradarex.app.core.network.ResetPasswordRequest
import com.dradarex.app.core.network.ReverifyDeviceRequest
import com.dradarex.app.core.network.ReverifyDeviceResponse
import com.dradarex.app.core.network.SegmentTokenResponse
import com.dradarex.app.core.network.SingleTicketResponse
import com.dradarex.app.core.network.SubmitTicketRequest
import com.dradarex.app.core.network.SubmitTicketResponse
import com.dradarex.app.core.network.TokenVerifyRequest
import com.dradarex.app.core.network.TokenVerifyResponse
import com.dradarex.app.core.network.UserEntitlementDto
import com.dradarex.app.core.network.UserProfileResponse
import com.dradarex.app.core.network.UserTicketsResponse
import com.dradarex.app.core.network.VideoManifestResponse
import com.dradarex.app.core.network.VideoTokenRequest
import com.dradarex.app.core.network.VideoTokenResponse
import com.dradarex.app.core.network.VoteRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object StubBackend {
    const val MAX_ATTEMPTS = 6
    const val CAPTCHA_AFTER_FAILURES = 3
    var lockoutSeconds = 1800L
    var segmentTokenSeconds = 180
    var manifestSeconds = 3600

    private class HttpError(val status: Int, val body: ApiErrorResponse) : Exception(body.message)
    private fun fail(status: Int, error: String, message: String, attemptsLeft: Int? = null, retryAfter: Long? = null,
                     otp: Boolean = false, reverify: Boolean = false): Nothing =
        throw HttpError(status, ApiErrorResponse(error, message, otp, reverify, null, retryAfter, attemptsLeft))

    private class User(val id: String, var salt: String, var passwordHash: String, var device: String, val planId: String,
                       val mobile: String?, val startsAt: Instant) {
        var blocked = false
        var failures = 0
        var lockedUntil = 0L
        var loginOtpRequired = false
    }
    private class Session(val id: String, val userId: String, var active: Boolean = true)
    private class SegmentToken(val lectureId: String, val device: String, val expiresAt: Long)

    private val gson = Gson()
    private val random = SecureRandom()
    private val seed: JsonObject = StubBackend::class.java.getResourceAsStream("/stub-seed.json")!!
        .reader().use { gson.fromJson(it, JsonObject::class.java) }
    private inline fun <reified T> seedList(key: String): List<T> =
        gson.fromJson(seed.get(key), object : TypeToken<List<T>>() {}.type)
    private val plans: List<PlanDto> = seedList("plans")
    private val seedPolls: List<PollDto> = seedList("polls")

    // ===== state (cleared by reset) =====
    private val accessTokens = mutableMapOf<String, String>()          // token -> plan id
    private val usedTokens = mutableSetOf<String>()
    private val setupSessions = mutableMapOf<String, String>()         // setup session -> plan id
    private val failuresByKey = mutableMapOf<String, Int>()            // captcha demand counters
    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, Session>()
    private val otps = mutableMapOf<String, String>()                  // "purpose:user" -> otp
    private val likes = mutableMapOf<String, MutableSet<String>>()     // lecture -> users
    private val votes = mutableMapOf<String, MutableMap<String, String>>() // poll -> user -> option
    private val tickets = mutableListOf<HelpDeskTicketDto>()
    private val segmentTokens = mutableMapOf<String, SegmentToken>()
    private val refusals = mutableMapOf<String, Int>()                 // path -> HTTP status, once
    /** Heartbeats received, of any user. */
    @Volatile var heartbeats = 0
    /** Every segment or playlist request of the stream: path and the x-segment-token it carried. */
    val streamRequests = CopyOnWriteArrayList<Pair<String, String?>>()

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        createContext("/") { exchange -> handle(exchange) }
        start()
    }
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    @Synchronized fun reset() {
        listOf(accessTokens, setupSessions, failuresByKey, users, sessions, otps, likes, votes, segmentTokens, refusals)
            .forEach { it.clear() }
        usedTokens.clear(); tickets.clear(); streamRequests.clear(); heartbeats = 0
        lockoutSeconds = 1800L; segmentTokenSeconds = 180; manifestSeconds = 3600
    }

    // ===== stub-only calls: what happens outside the app =====
    /** An access token bought for [planId], delivered to the buyer outside the app. */
    @Synchronized fun issueAccessToken(planId: String = "gold"): String =
        ("DRX-" + hex(8).uppercase()).also { accessTokens[it] = planId }
    /** The last Telegram OTP sent to [userId], as the user reads it in Telegram. */
    @Synchronized fun lastOtp(userId: String): String? =
        otps.entries.lastOrNull { it.key.endsWith(":$userId") }?.value
    @Synchronized fun blockUser(userId: String) { users.getValue(userId).blocked = true }
    /** An admin ends every session of [userId]. */
    @Synchronized fun endSessions(userId: String) = sessions.values.filter { it.userId == userId }.forEach { it.active = false }
    /** The account gets bound to another device, so this device no longer matches. */
    @Synchronized fun bindToOtherDevice(userId: String) { users.getValue(userId).device = "other-" + hex(8) }
    /** Telegram two-step login switched on for [userId]. */
    @Synchronized fun requireLoginOtp(userId: String) { users.getValue(userId).loginOtpRequired = true }
    @Synchronized fun adminReply(ticketId: String, reply: String, status: String = "answered") {
        val i = tickets.indexOfFirst { it.id == ticketId }
        tickets[i] = tickets[i].copy(adminReply = reply, status = status)
    }
    @Synchronized fun ticket(id: String): HelpDeskTicketDto? = tickets.firstOrNull { it.id == id }
    /** The next request to [path] (e.g. "api/apk/account/profile") is refused with [status]. */
    @Synchronized fun refuseNext(path: String, status: Int = 503) { refusals[path] = status }

    // ===== HTTP =====
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val (status, body, type) = try {
            if (path.startsWith("stream/")) StreamServer.serve(ex, path)
            else synchronized(this) {
                refusals.remove(path)?.let { fail(it, "service_unavailable", "The service is temporarily unavailable.") }
                Triple(200, gson.toJson(route(ex, path)).toByteArray(), "application/json")
            }
        } catch (e: HttpError) {
            Triple(e.status, gson.toJson(e.body).toByteArray(), "application/json")
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private inline fun <reified T> HttpExchange.read(): T = gson.fromJson(requestBody.reader().readText(), T::class.java)
    private fun HttpExchange.query(name: String): String? = requestURI.rawQuery?.split('&')
        ?.map { it.split('=', limit = 2) }?.firstOrNull { it[0] == name }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }

    private fun route(ex: HttpExchange, path: String): Any {
        val post = ex.requestMethod == "POST"
        return when {
            path == "health" -> HealthResponse("ok", "dradarex-stub")
            path == "api/apk/token/verify" && post -> verifyToken(ex.read())
            path == "api/apk/account/setup" && post -> setupAccount(ex.read())
            path == "api/apk/auth/login" && post -> login(ex.read())
            path == "api/apk/auth/forgot-password" && post -> forgotPassword(ex.read())
            path == "api/apk/auth/reset-password" && post -> resetPassword(ex.read())
            path == "api/apk/auth/reverify-device" && post -> reverifyDevice(ex.read(), ex)
            path == "api/public/media/channels" -> ChannelsResponse(true, seedList<ChannelItemDto>("channels"))
            path == "api/public/media/actors" -> ActorsResponse(true, seedList<ActorItemDto>("actors"))
            path == "api/helpdesk/tickets" && post -> submitTicket(ex.read())
            path == "api/helpdesk/user-tickets" ->
                UserTicketsResponse(true, tickets.filter { it.userId == ex.query("user_id") }.reversed())
            path.startsWith("api/helpdesk/tickets/") -> ticketCall(ex, path.removePrefix("api/helpdesk/tickets/"))
            else -> authenticated(ex, path, post, session(ex))
        }
    }

    private fun authenticated(ex: HttpExchange, path: String, post: Boolean, s: Session): Any {
        val user = users.getValue(s.userId)
        return when {
            path == "api/apk/auth/logout" && post -> { s.active = false; GenericSuccessResponse(true, "Logged out.") }
            path == "api/apk/account/profile" -> profile(user)
            path == "api/apk/content/banners" -> BannersResponse(true, seedList<BannerDto>("banners").sortedBy { it.displayOrder })
            path == "api/apk/content/lectures" -> LecturesResponse(true, lectures(user))
            path.matches(Regex("api/apk/content/lectures/[^/]+/like")) && post -> toggleLike(user, path.split('/')[4])
            path == "api/apk/content/heartbeat" && post -> { heartbeats++; HeartbeatResponse(true, System.currentTimeMillis()) }
            path == "api/apk/content/video-token" && post -> videoToken(user, ex.read<VideoTokenRequest>().lectureId)
            path == "api/apk/content/segment-token" && post -> unlocked(user, ex.read<VideoTokenRequest>().lectureId).let {
                SegmentTokenResponse(true, newSegmentToken(it.id, user.device), segmentTokenSeconds)
            }
            path == "api/apk/content/video-manifest" && post -> unlocked(user, ex.read<VideoTokenRequest>().lectureId).let {
                VideoManifestResponse(true, manifestUrl(it.id), manifestSeconds)
            }
            path == "api/notices" -> NoticesResponse(true, seedList<NoticeDto>("notices"), polls(user))
            path == "api/apk/polls" -> PollsResponse(true, polls(user))
            path.matches(Regex("api/apk/polls/[^/]+/vote")) && post -> vote(user, path.split('/')[3], ex.read<VoteRequest>().optionId)
            else -> fail(404, "not_found", "No such endpoint: $path")
        }
    }

    private fun session(ex: HttpExchange): Session {
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val s = sessions[bearer] ?: fail(401, "session_invalid", "Your session is not valid. Please log in again.")
        if (!s.active) fail(401, "session_terminated", "Your session was ended. Please log in again.")
        val user = users.getValue(s.userId)
        if (user.blocked) fail(403, "account_blocked", "This account has been blocked.")
        if (ex.requestHeaders.getFirst("x-device-fingerprint") != user.device)
            fail(403, "device_mismatch", "This account is bound to another device.", reverify = true)
        return s
    }

    // ===== auth =====
    private fun demandCaptcha(key: String, captchaToken: String?, error: String = "requires_captcha") {
        if ((failuresByKey[key] ?: 0) >= CAPTCHA_AFTER_FAILURES && captchaToken.isNullOrBlank())
            fail(400, error, "Please complete the security check.")
    }
    private fun countFailure(key: String) { failuresByKey[key] = (failuresByKey[key] ?: 0) + 1 }

    private fun verifyToken(r: TokenVerifyRequest): TokenVerifyResponse {
        if (r.integrityToken.isBlank()) fail(400, "integrity_failed", "Device integrity could not be verified.")
        demandCaptcha("verify:${r.deviceId}", r.captchaToken, "rate_limited")
        val planId = accessTokens[r.token]
        if (planId == null || r.token in usedTokens) {
            countFailure("verify:${r.deviceId}")
            fail(400, "invalid_token", "This access token is not valid or was already used.")
        }
        usedTokens += r.token
        val setupId = "setup-" + hex(12)
        setupSessions[setupId] = planId
        return TokenVerifyResponse(true, setupId, "REF-" + hex(4).uppercase(), plan(planId))
    }

    private fun setupAccount(r: AccountSetupRequest): AccountSetupResponse {
        val planId = setupSessions[r.setupSessionId] ?: fail(400, "setup_session_invalid", "Setup session expired. Please verify your token again.")
        demandCaptcha("setup:${r.setupSessionId}", r.captchaToken)
        if (!r.userId.matches(Regex("^[a-z0-9_]{4,20}$")) || r.password.length < 8) {
            countFailure("setup:${r.setupSessionId}")
            fail(400, "invalid_input", "User ID or password does not meet the rules.")
        }
        if (r.userId in users) {
            countFailure("setup:${r.setupSessionId}")
            fail(409, "user_exists", "This User ID is already taken.")
        }
        val salt = hex(8)
        users[r.userId] = User(r.userId, salt, hash(salt, r.password), r.deviceFingerprint, planId, r.mobileNumber, Instant.now())
        setupSessions.remove(r.setupSessionId)
        return AccountSetupResponse(true, newSession(r.userId).id, r.userId, plan(planId))
    }

    private fun login(r: LoginRequest): LoginResponse {
        val user = users[r.userId]
        val now = System.currentTimeMillis()
        if (user != null && user.lockedUntil > now)
            fail(429, "locked_out", "Too many failed attempts.", 0, (user.lockedUntil - now + 999) / 1000)
        if (user?.blocked == true) fail(403, "account_blocked", "This account has been blocked.")
        if (r.integrityToken.isBlank()) fail(400, "integrity_failed", "Device integrity could not be verified.")
        val failures = user?.failures ?: (failuresByKey["login:${r.userId}"] ?: 0)
        if (failures >= CAPTCHA_AFTER_FAILURES && r.captchaToken.isNullOrBlank())
            fail(400, "requires_captcha", "Please complete the security check.", MAX_ATTEMPTS - failures)
        if (user == null || hash(user.salt, r.password) != user.passwordHash) {
            if (user == null) { countFailure("login:${r.userId}"); fail(401, "invalid_credentials", "Incorrect User ID or password.") }
            user.failures++
            if (user.failures >= MAX_ATTEMPTS) {
                user.failures = 0
                user.lockedUntil = now + lockoutSeconds * 1000
                fail(429, "locked_out", "Too many failed attempts.", 0, lockoutSeconds)
            }
            fail(401, "invalid_credentials", "Incorrect User ID or password.", MAX_ATTEMPTS - user.failures)
        }
        if (r.deviceId != user.device)
            fail(409, "device_mismatch", "This account is bound to another device. Verify this device with Telegram.", reverify = true)
        if (user.loginOtpRequired) {
            if (r.telegramOtp.isNullOrBlank()) {
                otps["login:${user.id}"] = newOtp()
                fail(400, "otp_required", "Enter the OTP sent to your Telegram.", otp = true)
            }
            if (otps["login:${user.id}"] != r.telegramOtp) fail(400, "invalid_otp", "The OTP is not correct.", otp = true)
            otps.remove("login:${user.id}")
        }
        user.failures = 0
        val p = plan(user.planId)
        return LoginResponse(true, newSession(user.id).id, user.id,
            listOf(EntitlementDto("ent-${user.id}", user.planId, "active", p.features)))
    }

    private fun forgotPassword(r: ForgotPasswordRequest): GenericSuccessResponse {
        users[r.userId] ?: fail(404, "user_not_found", "No account with this User ID.")
        otps["reset:${r.userId}"] = newOtp()
        return GenericSuccessResponse(true, "OTP sent to your Telegram.")
    }

    private fun resetPassword(r: ResetPasswordRequest): GenericSuccessResponse {
        val user = users[r.userId] ?: fail(404, "user_not_found", "No account with this User ID.")
        if (otps["reset:${r.userId}"] == null || otps["reset:${r.userId}"] != r.otp) fail(400, "invalid_otp", "The OTP is not correct.")
        if (r.newPassword.length < 8) fail(400, "weak_password", "Password must be at least 8 characters long.")
        otps.remove("reset:${r.userId}")
        user.salt = hex(8); user.passwordHash = hash(user.salt, r.newPassword)
        user.failures = 0; user.lockedUntil = 0
        return GenericSuccessResponse(true, "Password reset successfully.")
    }

    private fun reverifyDevice(r: ReverifyDeviceRequest, ex: HttpExchange): ReverifyDeviceResponse {
        val userId = r.userId ?: sessions[r.sessionId]?.userId ?: fail(400, "user_required", "User ID is required.")
        val user = users[userId] ?: fail(404, "user_not_found", "No account with this User ID.")
        if (r.integrityToken.isNullOrBlank()) fail(400, "integrity_failed", "Device integrity could not be verified.")
        return when (r.action) {
            "request_otp" -> { otps["reverify:$userId"] = newOtp(); ReverifyDeviceResponse(true, null, "OTP sent to Telegram.") }
            "verify_otp" -> {
                if (otps["reverify:$userId"] == null || otps["reverify:$userId"] != r.otp) fail(400, "invalid_otp", "The OTP is not correct.")
                otps.remove("reverify:$userId")
                user.device = r.newDeviceId ?: ex.requestHeaders.getFirst("x-device-fingerprint") ?: user.device
                ReverifyDeviceResponse(true, newSession(userId).id, "Device verified.")
            }
            else -> fail(400, "invalid_action", "Unknown action.")
        }
    }

    private fun newSession(userId: String): Session {
        sessions.values.filter { it.userId == userId }.forEach { it.active = false }
        return Session("sess-" + hex(16), userId).also { sessions[it.id] = it }
    }

    // ===== content =====
    private fun plan(id: String) = plans.first { it.id == id }

    private fun profile(user: User): UserProfileResponse {
        val p = plan(user.planId)
        val expires = user.startsAt.plusSeconds((p.validityDays ?: 30) * 86400L)
        val status = if (expires.isAfter(Instant.now())) "active" else "expired"
        return UserProfileResponse(true, user.id, user.mobile, null, if (user.blocked) "blocked" else "active",
            listOf(UserEntitlementDto("ent-${user.id}", p.id!!, user.startsAt.toString(), expires.toString(), status, p.features ?: emptyList(), p)))
    }

    private fun lectures(user: User): List<LectureDto> {
        val features = plan(user.planId).features.orEmpty()
        return seedList<LectureDto>("lectures").map { l ->
            val fans = likes[l.id].orEmpty()
            l.copy(
                isUnlocked = (l.plans.isNullOrEmpty() || user.planId in l.plans.orEmpty()) && (l.requiredFeature?.let { it in features } ?: true),
                isLiked = user.id in fans, likesCount = fans.size,
                likePercentage = if (users.isEmpty()) 0 else fans.size * 100 / users.size
            )
        }
    }

    private fun unlocked(user: User, lectureId: String): LectureDto {
        val lecture = lectures(user).firstOrNull { it.id == lectureId } ?: fail(404, "lecture_not_found", "Lecture not found.")
        if (!lecture.isUnlocked) fail(403, "plan_required", "This lecture is not included in your plan.")
        return lecture
    }

    private fun toggleLike(user: User, lectureId: String): LikeVideoResponse {
        unlocked(user, lectureId)
        val fans = likes.getOrPut(lectureId) { mutableSetOf() }
        if (!fans.remove(user.id)) fans += user.id
        val l = lectures(user).first { it.id == lectureId }
        return LikeVideoResponse(true, l.isLiked, l.likePercentage, l.likesCount)
    }

    private fun polls(user: User): List<PollDto> = seedPolls.map { p ->
        val byUser = votes[p.id].orEmpty()
        val total = byUser.size
        val tally = p.options.map { o ->
            val n = byUser.values.count { it == o.id }
            PollTallyDto(o.id, o.label, n, if (total == 0) 0 else n * 100 / total)
        }
        p.copy(totalVotes = total, hasVoted = user.id in byUser, userVotedOptionId = byUser[user.id], liveTally = tally, tally = tally)
    }

    private fun vote(user: User, pollId: String, optionId: String): GenericSuccessResponse {
        val poll = seedPolls.firstOrNull { it.id == pollId } ?: fail(404, "poll_not_found", "Poll not found.")
        if (poll.status != "active") fail(400, "poll_closed", "This poll is closed.")
        if (poll.options.none { it.id == optionId }) fail(400, "invalid_option", "No such option.")
        val byUser = votes.getOrPut(pollId) { mutableMapOf() }
        if (user.id in byUser) fail(409, "already_voted", "You have already voted in this poll.")
        byUser[user.id] = optionId
        return GenericSuccessResponse(true, "Vote recorded.")
    }

    // ===== help desk =====
    private fun submitTicket(r: SubmitTicketRequest): SubmitTicketResponse {
        if (r.contactInfo.isBlank() || r.subject.isBlank() || r.message.isBlank())
            fail(400, "invalid_ticket", "Contact info, subject and message are required.")
        val id = "TCK-%04d".format(tickets.size + 1)
        // The app sends a blank file name and screenshot when nothing is attached: no attachment then.
        val attachment = r.filename?.takeIf { it.isNotBlank() && !r.screenshotBase64.isNullOrBlank() }
            ?.let { "\n[attachment: $it, ${r.screenshotBase64!!.length * 3 / 4} bytes]" } ?: ""
        tickets += HelpDeskTicketDto(id, r.userId, r.contactInfo, r.subject, r.message + attachment, null, "open", Instant.now().toString())
        return SubmitTicketResponse(true, id, "Ticket submitted.")
    }

    private fun ticketCall(ex: HttpExchange, rest: String): SingleTicketResponse {
        val id = rest.removeSuffix("/reply")
        val i = tickets.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: fail(404, "ticket_not_found", "Ticket not found.")
        if (rest.endsWith("/reply") && ex.requestMethod == "POST") {
            val msg = ex.read<Map<String, String>>()["message"].orEmpty()
            if (msg.isBlank()) fail(400, "empty_reply", "The reply is empty.")
            tickets[i] = tickets[i].copy(message = tickets[i].message + "\n\n[Follow-up] " + msg, status = "open")
        }
        return SingleTicketResponse(true, tickets[i])
    }

    // ===== video =====
    private fun videoToken(user: User, lectureId: String): VideoTokenResponse {
        val l = unlocked(user, lectureId)
        return VideoTokenResponse(true, manifestUrl(l.id), manifestSeconds, newSegmentToken(l.id, user.device), segmentTokenSeconds)
    }

    private fun manifestUrl(lectureId: String) = baseUrl + "stream/$lectureId/index.m3u8"

    private fun newSegmentToken(lectureId: String, device: String) = ("seg-" + hex(12)).also {
        segmentTokens[it] = SegmentToken(lectureId, device, System.currentTimeMillis() + segmentTokenSeconds * 1000L)
    }

    /** Whether [token] is a live segment token for [lectureId] issued to [device]. */
    @Synchronized fun segmentTokenValid(token: String?, lectureId: String, device: String?): Boolean {
        val t = segmentTokens[token] ?: return false
        return t.lectureId == lectureId && t.device == device && t.expiresAt > System.currentTimeMillis()
    }

    // ===== helpers =====
    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun newOtp() = "%06d".format(random.nextInt(1_000_000))
    private fun hash(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }
}
