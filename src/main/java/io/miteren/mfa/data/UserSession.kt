/*
 * Holds one fetched session: the user's identity, the current code, the pending push requests, and
 * the policy flags that switch TOTP, push and offline use on or off.
 */
package io.miteren.mfa.data

import java.util.UUID

data class UserSession(
    val userId: UUID,
    val token: String,
    val displayName: String,
    val username: String,
    val domain: String?,
    val totpCode: String,
    val pending: List<PushItem>,
    val pushTimeoutSeconds: Int,
    val allowTotp: Boolean,
    val allowPush: Boolean,
    val allowOfflineCodes: Boolean,
    val denyWhenOffline: Boolean,
)
