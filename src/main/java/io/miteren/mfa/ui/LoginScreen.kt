/*
 * Builds two Compose screens: a scrollable sign-in form and a centered fingerprint unlock prompt.
 * The sign-in form holds no state of its own. It draws every field from the passed UiState and
 * sends each edit and button tap to a lambda supplied by the caller, so typed text appears only
 * after the caller writes it back into state. A private helper draws each single-line text field
 * with shared styling and masks its input on request.
 */
package io.miteren.mfa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.miteren.mfa.ui.theme.fleetBg
import io.miteren.mfa.ui.theme.fleetBorder
import io.miteren.mfa.ui.theme.fleetCyan
import io.miteren.mfa.ui.theme.fleetHeroGradient
import io.miteren.mfa.ui.theme.fleetMuted
import io.miteren.mfa.ui.theme.fleetSurface
import io.miteren.mfa.viewmodel.UiState

@Composable
fun LoginScreen(
    state: UiState,
    onApiBaseChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onDomainChange: (String) -> Unit,
    onPinChange: (String) -> Unit,
    onTestVoice: () -> Unit,
    onLogin: () -> Unit,
) {
    // Modifier order matters here: the gradient is applied before verticalScroll, so it fills the
    // viewport and stays still, while the padding applied after it insets the scrolling content
    // itself.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(fleetHeroGradient)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        // A null contentDescription marks the lock icon as decorative, so accessibility services
        // skip it.
        Icon(Icons.Default.Lock, contentDescription = null, tint = fleetCyan)
        Text("Sign in", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
        Text(
            "Harborline MFA v2.0.1",
            color = fleetMuted,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(28.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(fleetSurface, RoundedCornerShape(20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Each field shows the current state value. Edits go only to the callback, so a
            // callback that ignores its argument leaves the field unchanged.
            field("Server URL", state.apiBase, onApiBaseChange)
            field("Username", state.username, onUsernameChange)
            field("Domain", state.domain, onDomainChange)
            // Only the PIN passes password = true. It is masked on screen, but its plain text
            // still arrives through onPinChange and lives in state.pin.
            field("PIN", state.pin, onPinChange, password = true)
            // The error line appears only when state.error is non-null, and it sits between the
            // PIN field and the buttons.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
            OutlinedButton(onClick = onTestVoice, modifier = Modifier.fillMaxWidth()) {
                Text("Test voice playback")
            }
            // onLogin receives no arguments, so the caller must read the entered values from its
            // own state.
            Button(
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = fleetCyan, contentColor = fleetBg),
            ) { Text("Continue", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Wraps OutlinedTextField so every form field shares full width, single-line input, rounded
 * corners and the themed border colors. Only the masking flag differs from field to field.
 */
@Composable
private fun field(label: String, value: String, onChange: (String) -> Unit, password: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            focusedBorderColor = fleetCyan,
            unfocusedBorderColor = fleetBorder,
        ),
    )
}

/**
 * Starts no authentication itself. Tapping the button only invokes onRetry, so the caller decides
 * what a retry does.
 */
@Composable
fun BiometricScreen(onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(fleetBg)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Unlock Harborline", style = MaterialTheme.typography.headlineMedium)
        Text("Use fingerprint to access your MFA codes", color = fleetMuted)
        Spacer(Modifier.height(24.dp))
        Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = fleetCyan, contentColor = fleetBg)) {
            Text("Sign in with fingerprint", fontWeight = FontWeight.Bold)
        }
    }
}
