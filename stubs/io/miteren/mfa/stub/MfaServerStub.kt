/*
 * Stand-in for the MFA server, which can't be had here: a small working server on 127.0.0.1
 * (okhttp's MockWebServer with a dispatcher of its own) that answers only the calls the app
 * makes, from the app's own wire types. It holds its users, their tokens and their pending
 * sign-in requests in memory. openRequest() stands in for the Windows side asking for approval.
 */
package io.miteren.mfa.stub

import com.google.gson.Gson
import io.miteren.mfa.data.ApiErrorBody
import io.miteren.mfa.data.LoginRequest
import io.miteren.mfa.data.LoginResponse
import io.miteren.mfa.data.PushItemDto
import io.miteren.mfa.data.PushRespondRequest
import io.miteren.mfa.data.SessionResponse
import io.miteren.mfa.security.TotpGenerator
import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class MfaServerStub(
    private val windowsDomain: String = "CORP",
    @Volatile var allowTotp: Boolean = true,
    @Volatile var allowPush: Boolean = true,
    @Volatile var allowOfflineCodes: Boolean = true,
    @Volatile var denyWhenOffline: Boolean = false,
    @Volatile var pushTimeoutSeconds: Int = 60,
) {
    /** totpSecret is handed to the phone at login; without it the server keeps a secret of its own. */
    data class User(
        val username: String,
        val domain: String,
        val pin: String,
        val displayName: String,
        val totpSecret: String?,
        val id: UUID = UUID.randomUUID(),
        val serverSecret: String = totpSecret ?: "JBSWY3DPEHPK3PXP",
    )

    private class Challenge(val id: String, val user: User, val hostname: String, val expiresAt: Instant)

    private val gson = Gson()
    private val server = MockWebServer()
    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()
    private val pending = ConcurrentHashMap<String, Challenge>()

    /** The answers given through push/respond, by challenge id. */
    val answers = ConcurrentHashMap<String, Boolean>()

    /** While true every call answers 429, as a server that rate-limits the phone. */
    @Volatile var rateLimited = false

    fun addUser(user: User): User {
        users[key(user.username, user.domain)] = user
        return user
    }

    /** Starts on 127.0.0.1 and a free port; returns the base URL the app stores. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    fun stop() = server.shutdown()

    /** Opens a sign-in request for a user, as Windows does; returns its challenge id. */
    fun openRequest(username: String, hostname: String, expiresInSeconds: Long = 60): String {
        val user = users.values.first { it.username.equals(username, ignoreCase = true) }
        val id = UUID.randomUUID().toString()
        val expires = Instant.now().plusSeconds(expiresInSeconds).truncatedTo(ChronoUnit.SECONDS)
        pending[id] = Challenge(id, user, hostname, expires)
        return id
    }

    private fun handle(request: RecordedRequest): MockResponse {
        if (rateLimited) return error(429, "Too many requests")
        val url = request.requestUrl ?: return error(400, "Bad request")
        return when ("${request.method} ${url.encodedPath}") {
            "GET /health" -> json(200, mapOf("status" to "ok", "windowsDomain" to windowsDomain))
            "POST /api/v1/mobile/login" -> login(gson.fromJson(request.body.readUtf8(), LoginRequest::class.java))
            "GET /api/v1/mobile/session/by-user" -> {
                val user = authorized(request) ?: return error(401, "Invalid token")
                if (!user.username.equals(url.queryParameter("username"), ignoreCase = true)) {
                    return error(403, "Token does not belong to this user")
                }
                json(200, session(user))
            }
            "POST /api/v1/mobile/push/respond" -> {
                val user = authorized(request) ?: return error(401, "Invalid token")
                respond(user, gson.fromJson(request.body.readUtf8(), PushRespondRequest::class.java))
            }
            else -> error(404, "Not found")
        }
    }

    private fun login(body: LoginRequest): MockResponse {
        val user = users[key(body.username, body.domain?.ifBlank { null } ?: windowsDomain)]
            ?: return error(401, "Unknown user")
        if (user.pin != body.pin) return error(401, "Wrong PIN")
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return json(200, LoginResponse(user.id.toString(), token, user.displayName, user.totpSecret))
    }

    private fun session(user: User): SessionResponse {
        val now = Instant.now()
        val open = pending.values
            .filter { it.user == user && it.expiresAt.isAfter(now) }
            .map { PushItemDto(it.id, user.username, user.domain, it.expiresAt.toString(), it.hostname, user.displayName) }
        return SessionResponse(
            user.id.toString(),
            TotpGenerator.generate(user.serverSecret),
            user.displayName,
            pushTimeoutSeconds,
            allowTotp,
            allowPush,
            allowOfflineCodes,
            denyWhenOffline,
            open,
        )
    }

    private fun respond(user: User, body: PushRespondRequest): MockResponse {
        val challenge = pending[body.challengeId.lowercase()]
        if (challenge == null || challenge.user != user || body.userId != user.id.toString()) {
            return error(404, "Unknown challenge")
        }
        pending.remove(challenge.id)
        answers[challenge.id] = body.approved
        return json(200, mapOf("status" to if (body.approved) "approved" else "denied"))
    }

    private fun authorized(request: RecordedRequest): User? =
        request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }

    private fun key(username: String, domain: String) = "${username.trim().lowercase()}@${domain.trim().lowercase()}"

    private fun json(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun error(code: Int, message: String) = json(code, ApiErrorBody(message))
}
