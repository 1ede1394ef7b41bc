/*
 * Gson-read login reply; displayName and totpSecretBase32 may come back null.
 */
package io.miteren.mfa.data

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("userId") val userId: String,
    val token: String,
    val displayName: String?,
    @SerializedName("totpSecretBase32") val totpSecretBase32: String?
)
