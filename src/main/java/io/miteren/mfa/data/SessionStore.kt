/*
 * Keeps the login session, the server address, the last-used login and two on/off flags in a
 * Preferences DataStore reached through the context. Each getter reads one snapshot with first(),
 * and each setter runs a single edit transaction, so no call stays subscribed to the flow. The
 * fields saved by saveSession are the ones loadCredentials reads back. clear removes them but
 * carries over the settings that must outlive a logout.
 */
package io.miteren.mfa.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SessionStore(private val context: Context) {

    private val apiBaseKey = stringPreferencesKey("api_base")
    private val userIdKey = stringPreferencesKey("user_id")
    private val tokenKey = stringPreferencesKey("token")
    private val usernameKey = stringPreferencesKey("username")
    private val domainKey = stringPreferencesKey("domain")
    private val displayNameKey = stringPreferencesKey("display_name")
    private val totpSecretKey = stringPreferencesKey("totp_secret")
    private val lastUsernameKey = stringPreferencesKey("last_username")
    private val lastDomainKey = stringPreferencesKey("last_domain")
    private val onboardingDoneKey = booleanPreferencesKey("onboarding_done")
    private val biometricEnabledKey = booleanPreferencesKey("biometric_enabled")

    /**
     * If no address has been saved, a fixed default is returned, so the result is never null.
     */
    suspend fun getApiBase(): String = context.dataStore.data
        .map { it[apiBaseKey] }
        .first() ?: "https://192.168.1.6:5000"

    suspend fun saveApiBase(url: String) {
        context.dataStore.edit { it[apiBaseKey] = url.trimEnd('/') }
    }

    suspend fun saveSession(
        userId: String,
        token: String,
        username: String,
        domain: String,
        displayName: String,
        totpSecretBase32: String?
    ) {
        context.dataStore.edit {
            it[userIdKey] = userId
            it[tokenKey] = token
            it[usernameKey] = username
            it[domainKey] = domain
            it[displayNameKey] = displayName
            // A null or blank secret leaves any earlier stored secret in place instead of erasing
            // it.
            if (!totpSecretBase32.isNullOrBlank()) it[totpSecretKey] = totpSecretBase32
        }
    }

    suspend fun getTotpSecret(): String? =
        context.dataStore.data.map { it[totpSecretKey] }.first()

    /**
     * Returns null unless the user id, the token and the username are all present. A missing
     * domain becomes empty, and a missing display name falls back to the username.
     */
    suspend fun loadCredentials(): SavedCredentials? {
        val prefs = context.dataStore.data.first()
        val userId = prefs[userIdKey] ?: return null
        val token = prefs[tokenKey] ?: return null
        val username = prefs[usernameKey] ?: return null
        return SavedCredentials(
            userId = userId,
            token = token,
            username = username,
            domain = prefs[domainKey] ?: "",
            displayName = prefs[displayNameKey] ?: username,
            totpSecretBase32 = prefs[totpSecretKey],
        )
    }

    suspend fun saveLastLogin(username: String, domain: String) {
        context.dataStore.edit {
            it[lastUsernameKey] = username
            it[lastDomainKey] = domain
        }
    }

    /**
     * Only the username is required, and a missing domain gives an empty string.
     */
    suspend fun loadLastLogin(): LastLogin? {
        val prefs = context.dataStore.data.first()
        val u = prefs[lastUsernameKey] ?: return null
        val d = prefs[lastDomainKey] ?: ""
        return LastLogin(u, d)
    }

    /**
     * An absent key reads as false, so a fresh store reports onboarding as not done.
     */
    suspend fun isOnboardingDone(): Boolean =
        context.dataStore.data.map { it[onboardingDoneKey] ?: false }.first()

    suspend fun setOnboardingDone() {
        context.dataStore.edit { it[onboardingDoneKey] = true }
    }

    /**
     * As with onboarding, biometrics count as off until a value has been written.
     */
    suspend fun isBiometricEnabled(): Boolean =
        context.dataStore.data.map { it[biometricEnabledKey] ?: false }.first()

    suspend fun setBiometricEnabled(enabled: Boolean) {
        context.dataStore.edit { it[biometricEnabledKey] = enabled }
    }

    // Drops the session but keeps server address, onboarding/biometric flags and the last login.
    suspend fun clear() {
        // The kept values are read before it.clear() within the same edit, so the wipe and the
        // restore commit as one change. The flags are written back only when true, because false
        // and absent read the same.
        context.dataStore.edit {
            val api = it[apiBaseKey]
            val onboarding = it[onboardingDoneKey]
            val biometric = it[biometricEnabledKey]
            val lastUsername = it[lastUsernameKey]
            val lastDomain = it[lastDomainKey]
            it.clear()
            if (api != null) it[apiBaseKey] = api
            if (onboarding == true) it[onboardingDoneKey] = true
            if (biometric == true) it[biometricEnabledKey] = true
            if (lastUsername != null) it[lastUsernameKey] = lastUsername
            if (lastDomain != null) it[lastDomainKey] = lastDomain
        }
    }
}
