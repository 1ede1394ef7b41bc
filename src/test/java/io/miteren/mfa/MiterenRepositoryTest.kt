/*
 * Tests MiterenRepository's error text and session parsing without the app. Error mapping runs on
 * exceptions built in memory. Session parsing runs against a MockWebServer that returns one canned
 * body.
 */
package io.miteren.mfa

import io.miteren.mfa.data.MiterenRepository
import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class MiterenRepositoryTest {
    /**
     * Port 9 is never contacted, because parseError and isRateLimited only read the exception they
     * are given.
     */
    private val repo = MiterenRepository("http://127.0.0.1:9")

    private fun http(code: Int, body: String = "") = HttpException(Response.error<Any>(code, body.toResponseBody()))

    @Test
    fun parseErrorPrefersTheServersMessageThenTheStatus() {
        assertEquals("Wrong PIN", repo.parseError(http(401, """{"error":"Wrong PIN"}""")))
        assertEquals("HTTP 500", repo.parseError(http(500, "<html>oops")))
        assertEquals("HTTP 403", repo.parseError(http(403, "{}")))
        assertEquals("Session expired — sign in again", repo.parseError(http(401)))
        assertEquals("Too many requests — wait 30 seconds", repo.parseError(http(429)))
        assertEquals("HTTP 503", repo.parseError(http(503)))
        assertEquals("timeout", repo.parseError(IOException("timeout")))
        assertEquals("Network error", repo.parseError(IOException()))
        assertTrue(repo.isRateLimited(http(429)))
    }

    @Test
    fun sessionDropsExpiredRequestsAndReadsZonelessTimesAsUtc() {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val server = MockWebServer()
        server.enqueue(
            MockResponse().setBody(
                """{"userId":"6f1c2a52-8e0b-4d7e-9a53-2b1f0c6d7e8f","displayName":"Alice","pending":[
                {"challengeId":"AAA","expiresAt":"${now.plusSeconds(60).toString().removeSuffix("Z")}","hostname":"WS-1"},
                {"challengeId":"BBB","expiresAt":"${now.minusSeconds(5)}","hostname":"WS-2"},
                {"challengeId":"CCC","expiresAt":"${now.plusSeconds(60).atOffset(ZoneOffset.ofHours(1)).format(ISO_OFFSET_DATE_TIME)}","username":"alice"},
                {"challengeId":"DDD","expiresAt":"${now.plusSeconds(60).atOffset(ZoneOffset.ofHours(-5)).format(ISO_OFFSET_DATE_TIME)}"}]}""",
            ),
        )
        server.start()
        try {
            val session = runBlocking { MiterenRepository(server.url("/").toString()).fetchSession("alice", "CORP") }
            // Ids come back lowercased, and the expired request is gone.
            assertEquals(listOf("aaa", "ccc", "ddd"), session.pending.map { it.challengeId })
            // The 55..60 range leaves room for time passing during the request.
            assertTrue(session.pending.all { it.secondsLeft in 55..60 })
            // With no hostname, the username is used as the display name.
            assertEquals("alice", session.pending[1].displayName)
            // The response has no code, so the placeholder "------" is expected, along with a
            // 60-second push timeout.
            assertEquals("------", session.totpCode)
            assertEquals(60, session.pushTimeoutSeconds)
        } finally {
            server.shutdown()
        }
    }
}
