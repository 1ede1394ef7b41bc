/*
 * Bundles navigation, account fields, the current code with its countdown, pending push items,
 * messages and policy toggles into one immutable value, with a default for every field not given.
 */
package io.miteren.mfa.viewmodel

import io.miteren.mfa.data.PushItem

/**
 * As a data class with only val fields, it changes only through copy with named arguments, and
 * equality compares every field, so two states that differ in any one value are unequal.
 */
data class UiState(
    val screen: AppScreen = AppScreen.Splash,
    val tab: MainTab = MainTab.Protect,
    val apiBase: String = "",
    val username: String = "Administrator",
    val domain: String = "",
    val pin: String = "1234",
    val displayName: String = "",
    val totpCode: String = "------",
    val totpSecondsLeft: Int = 30,
    val offlineTotp: Boolean = false,
    val pending: List<PushItem> = emptyList(),
    val error: String? = null,
    val status: String = "",
    val lastSync: String = "",
    val respondingId: String? = null,
    val actionMessage: String? = null,
    val isOnline: Boolean = true,
    val allowPush: Boolean = true,
    val allowTotp: Boolean = true,
    val allowOfflineCodes: Boolean = true,
    val denyWhenOffline: Boolean = false,
    val pushTimeoutSeconds: Int = 60,
    val biometricEnabled: Boolean = false,
    val biometricAvailable: Boolean = false,
    val showOnboarding: Boolean = false,
    val securityScore: Int = 92
)
