/*
 * Gson shape of one pending challenge; only challengeId and expiresAt are non-null, and the other
 * fields may be absent.
 */
package io.miteren.mfa.data

import com.google.gson.annotations.SerializedName

data class PushItemDto(
    @SerializedName("challengeId") val challengeId: String,
    val username: String?,
    val domain: String?,
    @SerializedName("expiresAt") val expiresAt: String,
    val hostname: String?,
    val displayName: String?
)
