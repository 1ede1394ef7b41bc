/*
 * Draws two full-screen composables that show a spinner while something loads. SplashScreen shows
 * a branded tile and titles over a vertical gradient, and LoadingScreen shows a plain spinner with
 * a caption. Both take colours from the theme's fleet values and hold no state.
 */
package io.miteren.mfa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.miteren.mfa.ui.theme.fleetBg
import io.miteren.mfa.ui.theme.fleetBgElevated
import io.miteren.mfa.ui.theme.fleetCyan
import io.miteren.mfa.ui.theme.fleetGradient
import io.miteren.mfa.ui.theme.fleetMuted

@Composable
fun SplashScreen() {
    // The outer Box fills the screen, paints a top-to-bottom gradient from fleetBg to
    // fleetBgElevated, and centres its single Column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(fleetBg, fleetBgElevated))),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The clip comes before the background, so the gradient fills only the rounded 88dp
            // tile; in the reverse order the corners would paint square.
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(fleetGradient),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "FF",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Black,
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(
                "Miteren MFA",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Enterprise-grade protection",
                color = fleetMuted,
            )
            Spacer(Modifier.height(32.dp))
            // No progress value is given, so the indicator spins indefinitely.
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = fleetCyan,
                strokeWidth = 2.dp,
            )
        }
    }
}

@Composable
fun LoadingScreen(message: String = "Loading…") {
    // This Column has no background of its own, so whatever the caller places behind it shows
    // through.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = fleetCyan)
        Spacer(Modifier.height(16.dp))
        // The caption shows whatever text the caller passes, and "Loading…" when it passes none.
        Text(message, color = fleetMuted)
    }
}
