package io.miteren.mfa.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only pages declared here can build one.
 */
private data class OnboardPage(val icon: ImageVector, val title: String, val body: String)
