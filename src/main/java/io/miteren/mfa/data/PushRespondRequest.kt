/*
 * Request body carrying a user's approve or deny answer to one challenge.
 */
package io.miteren.mfa.data

import com.google.gson.annotations.SerializedName

data class PushRespondRequest(
    @SerializedName("userId") val userId: String,
    @SerializedName("challengeId") val challengeId: String,
    val approved: Boolean
)
