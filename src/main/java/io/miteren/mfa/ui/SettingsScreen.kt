/*
 * Renders a scrolling settings page from a UiState snapshot and keeps no state of its own except
 * the remembered scroll position. Each control reports input only through the callbacks passed in,
 * so the page changes only when the caller supplies a new UiState. The cards, buttons and footer
 * are stacked in a fixed order with spacers between them.
 */
package io.miteren.mfa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.miteren.mfa.ui.theme.fleetBg
import io.miteren.mfa.ui.theme.fleetCyan
import io.miteren.mfa.ui.theme.fleetMuted
import io.miteren.mfa.ui.theme.fleetRed
import io.miteren.mfa.ui.theme.fleetSurface
import io.miteren.mfa.viewmodel.UiState

/**
 * The URL field and the switch show only what state holds, so the caller must write the new value
 * into apiBase or biometricEnabled and recompose, or typing and toggling appear to do nothing.
 */
@Composable
fun SettingsScreen(
    state: UiState,
    onApiBaseChange: (String) -> Unit,
    onToggleBiometric: (Boolean) -> Unit,
    onTestVoice: () -> Unit,
    onLogout: () -> Unit,
) {
    // Modifier order matters: background comes before verticalScroll so it fills the whole
    // viewport, while padding comes after it, so the padding belongs to the scrolled content and
    // moves with it.
    Column(Modifier.fillMaxSize().background(fleetBg).verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("Settings", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(20.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = fleetSurface),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Server", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                // onValueChange receives the whole new text on each edit, not just the changed
                // characters.
                OutlinedTextField(
                    value = state.apiBase,
                    onValueChange = onApiBaseChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("API base URL") },
                    singleLine = true,
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = fleetSurface),
        ) {
            // SpaceBetween together with fillMaxWidth pins the label column to the left edge and
            // the switch to the right edge.
            Row(
                modifier = Modifier.padding(16.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text("Fingerprint unlock", fontWeight = FontWeight.SemiBold)
                    // The subtitle depends on availability, not on whether the option is enabled.
                    Text(
                        if (state.biometricAvailable) "Unlock app with biometrics" else "Not available on this device",
                        color = fleetMuted, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // When biometricAvailable is false the switch is disabled but still shows
                // biometricEnabled, so a stored true appears checked yet cannot be changed here.
                Switch(
                    checked = state.biometricEnabled,
                    onCheckedChange = onToggleBiometric,
                    enabled = state.biometricAvailable,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = fleetCyan,
                        checkedTrackColor = fleetCyan.copy(alpha = 0.4f),
                    ),
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        OutlinedButton(
            onClick = onTestVoice, modifier = Modifier.fillMaxWidth(),
        ) { Text("Test voice") }

        Spacer(Modifier.height(24.dp))

        // The container uses the red at 15% alpha while the label uses it at full strength.
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = fleetRed.copy(alpha = 0.15f), contentColor = fleetRed),
        ) { Text("Log out") }

        Spacer(Modifier.height(12.dp))
        // The footer is a fixed literal, not read from state.
        Text(
            "Miteren MFA v2.0 · Premium",
            modifier = Modifier.fillMaxWidth(),
            color = fleetMuted,
            textAlign = TextAlign.Center,
        )
    }
}
