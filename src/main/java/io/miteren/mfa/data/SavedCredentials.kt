/*
 * Stored login state; only totpSecretBase32 may be null, and every other field is required.
 */
package io.miteren.mfa.data

data class SavedCredentials(
    val userId: String,
    val token: String,
    val username: String,
    val domain: String,
    val displayName: String,
    val totpSecretBase32: String?
)
