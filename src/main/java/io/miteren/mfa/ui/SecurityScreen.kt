/*
 * Renders a read-only security status page from a UiState snapshot: a scrolling column with a
 * header, four status cards and a closing note card. Each status card is drawn by the private
 * SecurityRow helper, which receives text and tint already chosen, so all branching on the state's
 * four boolean flags happens in SecurityScreen. Nothing here holds or changes state; the page
 * simply recomposes when a new UiState is passed in.
 */
package io.miteren.mfa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.miteren.mfa.ui.theme.fleetAmber
import io.miteren.mfa.ui.theme.fleetBg
import io.miteren.mfa.ui.theme.fleetGreen
import io.miteren.mfa.ui.theme.fleetMuted
import io.miteren.mfa.ui.theme.fleetSurface
import io.miteren.mfa.viewmodel.UiState

/**
 * Reads only four boolean flags from UiState; each flag chooses both a subtitle and an icon tint,
 * so changing what a flag means requires updating both branches together.
 */
@Composable
fun SecurityScreen(state: UiState) {
    // Padding is applied after verticalScroll, so the 20dp inset scrolls with the content instead
    // of framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(fleetBg)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Text("Security center", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text("Your protection status and policies", color = fleetMuted)
        Spacer(Modifier.height(20.dp))

        // When biometric lock is off, its tint falls back to muted grey rather than the amber used
        // by the other rows.
        SecurityRow(
            icon = Icons.Default.Fingerprint,
            title = "Biometric lock",
            subtitle = if (state.biometricEnabled) "Enabled" else "Disabled",
            tint = if (state.biometricEnabled) fleetGreen else fleetMuted,
        )
        SecurityRow(
            icon = Icons.Default.Key,
            title = "Offline TOTP",
            subtitle = if (state.offlineTotp) "Secret stored on device" else "Requires login sync",
            tint = if (state.offlineTotp) fleetGreen else fleetAmber,
        )
        SecurityRow(
            icon = Icons.Default.Notifications,
            title = "Push MFA",
            subtitle = if (state.allowPush) "Allowed" else "Blocked by policy",
            tint = if (state.allowPush) fleetGreen else fleetAmber,
        )
        // The colour choice is reversed compared with the rows above: true gives amber and false
        // gives green. For example, denyWhenOffline = true shows "Deny when offline" in amber.
        SecurityRow(
            icon = Icons.Default.CloudOff,
            title = "Offline policy",
            subtitle = if (state.denyWhenOffline) "Deny when offline" else "Offline codes allowed",
            tint = if (state.denyWhenOffline) fleetAmber else fleetGreen,
        )

        Spacer(Modifier.height(16.dp))
        // This card is fixed text and reads nothing from state, so it looks the same for every
        // combination of policies.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = fleetSurface),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("Assurance tip", fontWeight = FontWeight.SemiBold)
                Text(
                    "Policies are set by your workspace admin. Biometric and PIN confirmation can be required for admin-only sessions — Acme Auth handles this automatically at login.",
                    color = fleetMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Layout only: draws the icon in the given tint and stacks the title above a muted subtitle, with
 * no logic of its own.
 */
@Composable
private fun SecurityRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    tint: Color,
) {
    // The vertical padding sits outside the card, so consecutive rows are 12dp apart (6dp below
    // one card plus 6dp above the next).
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = fleetSurface),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null contentDescription, screen readers take the row's meaning only from the
            // title and subtitle text, not from the icon or its colour.
            Icon(imageVector = icon, contentDescription = null, tint = tint)
            Column(Modifier.padding(start = 14.dp)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = fleetMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
