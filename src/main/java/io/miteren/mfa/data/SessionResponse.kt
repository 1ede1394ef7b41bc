/*
 * Gson shape of a session reply: a userId plus an optional code, policy flags, push timeout and
 * pending challenges.
 */
package io.miteren.mfa.data

import com.google.gson.annotations.SerializedName

data class SessionResponse(
    @SerializedName("userId") val userId: String,
    @SerializedName("totpCode") val totpCode: String?,
    val displayName: String?,
    @SerializedName("pushTimeoutSeconds") val pushTimeoutSeconds: Int?,
    @SerializedName("allowTotp") val allowTotp: Boolean?,
    @SerializedName("allowPush") val allowPush: Boolean?,
    @SerializedName("allowOfflineCodes") val allowOfflineCodes: Boolean?,
    @SerializedName("denyWhenOffline") val denyWhenOffline: Boolean?,
    val pending: List<PushItemDto>?
)
