/*
 * Retrofit declarations of the backend endpoints, given as relative paths under the repository's
 * base URL. Each suspend call throws HttpException on a non-2xx status, and MiterenRepository
 * turns that into a message. The session and push-response calls take the bearer token as a
 * header.
 */
package io.miteren.mfa.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface MiterenApi {
    @POST("api/v1/mobile/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @GET("api/v1/mobile/session/by-user")
    suspend fun sessionByUser(
        @Header("Authorization") auth: String,
        @Query("username") username: String,
        @Query("domain") domain: String?,
    ): SessionResponse

    @POST("api/v1/mobile/push/respond")
    suspend fun respondPush(
        @Header("Authorization") auth: String,
        @Body body: PushRespondRequest,
    ): Map<String, Any>

    @GET("health")
    suspend fun health(): Map<String, Any>
}
