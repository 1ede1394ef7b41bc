/*
 * Wraps MiterenApi with base-URL handling, a stored bearer token, and mapping of server DTOs into
 * app models. login saves the returned token, and fetchSession and respond send it, so they need a
 * prior login or setToken. fetchSession fills in defaults for missing fields and drops expired
 * pushes. isRateLimited and parseError turn thrown errors into a flag and into text for the user.
 */
package io.miteren.mfa.data

import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit

class MiterenRepository(private var baseUrl: String) {
    private var token: String = ""
    private val gson = Gson()

    private fun buildApi(url: String): MiterenApi {
        val logging =
            HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BASIC
            }
        val client =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build()
        return Retrofit.Builder()
            .baseUrl(if (url.endsWith("/")) url else "$url/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(MiterenApi::class.java)
    }

    /**
     * Declared after gson because buildApi reads it during construction.
     */
    private var api: MiterenApi = buildApi(baseUrl)

    fun setBaseUrl(url: String) {
        val normalized = url.trim().trimEnd('/')
        // Both sides are compared without trailing slashes, so x/ and x count as equal, and the
        // client is rebuilt only when the URL really changes.
        if (normalized != baseUrl.trimEnd('/')) {
            baseUrl = normalized
            api = buildApi(baseUrl)
        }
    }

    fun setToken(t: String) {
        token = t
    }

    private fun authHeader() = "Bearer $token"

    suspend fun healthCheck() {
        api.health()
    }

    suspend fun fetchWindowsDomain(): String? {
        val health = api.health()
        // Yields null when windowsDomain is absent or is not a string.
        return health["windowsDomain"] as? String
    }

    suspend fun login(username: String, domain: String, pin: String): LoginResponse {
        val response =
            api.login(
                LoginRequest(
                    username = username.trim(),
                    domain = domain.trim().ifEmpty { null },
                    pin = pin,
                ),
            )
        // This line runs only if the call returns; a thrown error leaves the previous token in
        // place.
        token = response.token
        return response
    }

    suspend fun fetchSession(username: String, domain: String?): UserSession {
        val session = api.sessionByUser(authHeader(), username, domain)
        // UUID.fromString throws on a malformed userId. Missing fields fall back to defaults: a 60
        // s push timeout, all allow flags true, denyWhenOffline false, and a placeholder code.
        return UserSession(
            userId = UUID.fromString(session.userId),
            token = token,
            displayName = session.displayName ?: username,
            username = username,
            domain = domain,
            totpCode = session.totpCode ?: "------",
            pending = (session.pending ?: emptyList()).mapNotNull { dto -> mapPush(dto) },
            pushTimeoutSeconds = session.pushTimeoutSeconds ?: 60,
            allowTotp = session.allowTotp ?: true,
            allowPush = session.allowPush ?: true,
            allowOfflineCodes = session.allowOfflineCodes ?: true,
            denyWhenOffline = session.denyWhenOffline ?: false,
        )
    }

    suspend fun respond(userId: UUID, challengeId: String, approved: Boolean) {
        // The challenge id is lowercased, as mapPush does, so ids match whatever case the caller
        // passes.
        api.respondPush(
            authHeader(),
            PushRespondRequest(
                userId = userId.toString(),
                challengeId = challengeId.lowercase(),
                approved = approved,
            ),
        )
    }

    private fun mapPush(dto: PushItemDto): PushItem? {
        val challengeId = dto.challengeId.lowercase()
        val secondsLeft = secondsLeftUtc(dto.expiresAt)
        // Expired or unparseable expiries give 0, and those pushes are dropped.
        if (secondsLeft <= 0) return null
        // The display name falls back to the username, then to "User".
        return PushItem(
            challengeId = challengeId,
            displayName = dto.displayName ?: dto.username ?: "User",
            hostname = dto.hostname,
            expiresAt = dto.expiresAt,
            secondsLeft = secondsLeft,
        )
    }

    private fun secondsLeftUtc(expiresAt: String): Int {
        return try {
            // Timestamps without a zone marker are treated as UTC
            val normalized =
                when {
                    expiresAt.endsWith("Z") -> expiresAt
                    expiresAt.contains('+') -> expiresAt
                    // Only the time part is checked for '-', because the date part always contains
                    // dashes. A time such as T10:00:00-05:00 therefore keeps its offset, while
                    // T10:00:00 gets a Z appended.
                    expiresAt.substringAfter('T').contains('-') -> expiresAt
                    else -> "${expiresAt}Z"
                }
            val expires = Instant.parse(normalized)
            val left = expires.epochSecond - Instant.now().epochSecond
            // The result is clamped so that a push which expired 30 s ago gives 0, not -30.
            left.coerceAtLeast(0).toInt()
        } catch (_: Exception) {
            // A parse failure counts as expired.
            0
        }
    }

    fun isRateLimited(e: Throwable): Boolean {
        val http = e as? HttpException ?: return false
        return http.code() == 429
    }

    fun parseError(e: Throwable): String {
        if (e is HttpException) {
            // errorBody().string() consumes the body, so it can be read only once.
            val body = e.response()?.errorBody()?.string()
            if (!body.isNullOrBlank()) {
                return try {
                    // The server's error field is preferred. A missing field or malformed JSON
                    // falls back to HTTP plus the status code.
                    gson.fromJson(body, ApiErrorBody::class.java).error ?: "HTTP ${e.code()}"
                } catch (_: Exception) {
                    "HTTP ${e.code()}"
                }
            }
            // Status-based text is used only when the error body is empty.
            return when (e.code()) {
                401 -> "Session expired — sign in again"
                429 -> "Too many requests — wait 30 seconds"
                else -> "HTTP ${e.code()}"
            }
        }
        // Non-HTTP failures, such as I/O errors, use the exception's own message.
        return e.message ?: "Network error"
    }
}
