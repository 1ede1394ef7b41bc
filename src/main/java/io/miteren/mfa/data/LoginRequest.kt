/*
 * JSON body for MiterenApi.login, where domain may be sent as null.
 */
package io.miteren.mfa.data

data class LoginRequest(
    val username: String,
    val domain: String?,
    val pin: String,
)
