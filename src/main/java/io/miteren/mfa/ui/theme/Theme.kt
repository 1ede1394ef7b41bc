/*
 * Defines the app's fixed colour palette and gradients and maps them onto a Material 3 dark colour
 * scheme. Only the dark scheme exists. MiterenTheme applies it whatever the system setting is.
 */
package io.miteren.mfa.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val fleetBg = Color(0xFF0B1220)
val fleetBgElevated = Color(0xFF111B2E)
val fleetSurface = Color(0xFF16213A)
val fleetSurfaceHigh = Color(0xFF1E2B48)
val fleetBorder = Color(0xFF2A3A5C)
val fleetCyan = Color(0xFF22D3EE)
val fleetMuted = Color(0xFF94A3B8)
val fleetGreen = Color(0xFF34D399)
val fleetRed = Color(0xFFF87171)
val fleetAmber = Color(0xFFFBBF24)

/**
 * Exported for screens to paint with directly; MiterenTheme does not use either gradient.
 */
val fleetGradient = Brush.linearGradient(listOf(fleetCyan, Color(0xFF6366F1)))
val fleetHeroGradient = Brush.verticalGradient(listOf(fleetBgElevated, fleetBg))

/**
 * Roles not listed here keep the darkColorScheme defaults.
 */
private val darkScheme = darkColorScheme(
    primary = fleetCyan,
    onPrimary = fleetBg,
    secondary = fleetGreen,
    background = fleetBg,
    onBackground = Color(0xFFE2E8F0),
    surface = fleetSurface,
    onSurface = Color(0xFFE2E8F0),
    surfaceVariant = fleetSurfaceHigh,
    onSurfaceVariant = fleetMuted,
    outline = fleetBorder,
    error = fleetRed,
)

@Composable
fun MiterenTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkScheme) {
        // Text drawn without its own colour takes onBackground, not the content colour any surface
        // would supply.
        CompositionLocalProvider(LocalContentColor provides darkScheme.onBackground, content = content)
    }
}
