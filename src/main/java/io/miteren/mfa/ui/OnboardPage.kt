package io.miteren.mfa.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One onboarding page: its icon, title and body. OnboardingScreen builds the pages.
 */
internal data class OnboardPage(val icon: ImageVector, val title: String, val body: String)
