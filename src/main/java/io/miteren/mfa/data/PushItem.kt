/*
 * Push challenge holder; unlike PushItemDto, displayName is non-null and secondsLeft is added.
 */
package io.miteren.mfa.data

data class PushItem(
    val challengeId: String,
    val displayName: String,
    val hostname: String?,
    val expiresAt: String,
    val secondsLeft: Int
)
