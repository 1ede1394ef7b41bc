/*
 * Builds the app's main frame: a bottom navigation bar with three tabs above a content area that
 * shows the screen for the selected tab. MainShell keeps no state of its own. It reads the current
 * tab from UiState and reports taps through onTab, so the caller must update state.tab before the
 * highlight or the content changes. The other callbacks pass straight to ProtectScreen or
 * SettingsScreen, and SecurityScreen gets only the state.
 */
package io.miteren.mfa.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.miteren.mfa.data.PushItem
import io.miteren.mfa.ui.theme.fleetBg
import io.miteren.mfa.ui.theme.fleetCyan
import io.miteren.mfa.ui.theme.fleetMuted
import io.miteren.mfa.ui.theme.fleetSurface
import io.miteren.mfa.viewmodel.MainTab
import io.miteren.mfa.viewmodel.UiState

@Composable
fun MainShell(
    state: UiState,
    onTab: (MainTab) -> Unit,
    onApprove: (PushItem) -> Unit,
    onDeny: (PushItem) -> Unit,
    onApiBaseChange: (String) -> Unit,
    onToggleBiometric: (Boolean) -> Unit,
    onTestVoice: () -> Unit,
    onLogout: () -> Unit,
) {
    // Scaffold measures the bottom bar and hands the content lambda the space it takes as padding.
    Scaffold(
        containerColor = fleetBg,
        bottomBar = {
            NavigationBar(containerColor = fleetSurface) {
                // An item shows as selected only when state.tab equals its tab. A tap calls onTab
                // with that tab even if it is already selected.
                NavigationBarItem(
                    selected = state.tab == MainTab.Protect,
                    onClick = { onTab(MainTab.Protect) },
                    icon = { Icon(Icons.Default.Shield, contentDescription = null) },
                    label = { Text("Protect") },
                    colors = navColors(),
                )
                NavigationBarItem(
                    selected = state.tab == MainTab.Security,
                    onClick = { onTab(MainTab.Security) },
                    icon = { Icon(Icons.Default.Lock, contentDescription = null) },
                    label = { Text("Security") },
                    colors = navColors(),
                )
                NavigationBarItem(
                    selected = state.tab == MainTab.Settings,
                    onClick = { onTab(MainTab.Settings) },
                    icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                    label = { Text("Settings") },
                    colors = navColors(),
                )
            }
        },
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
        // The Box applies the Scaffold padding so that whichever screen is shown is not drawn
        // under the navigation bar.
        when (state.tab) {
            MainTab.Protect -> ProtectScreen(
                state = state,
                onApprove = onApprove,
                onDeny = onDeny,
            )
            MainTab.Security -> SecurityScreen(state = state)
            MainTab.Settings -> SettingsScreen(
                state = state,
                onApiBaseChange = onApiBaseChange,
                onToggleBiometric = onToggleBiometric,
                onTestVoice = onTestVoice,
                onLogout = onLogout,
            )
        }
        }
    }
}

/**
 * Selected items use cyan for the icon and label, on an indicator of the same cyan at 15% alpha;
 * unselected items use the muted color. It must be composable because
 * NavigationBarItemDefaults.colors is.
 */
@Composable
private fun navColors(): NavigationBarItemColors =
    NavigationBarItemDefaults.colors(
        selectedIconColor = fleetCyan,
        selectedTextColor = fleetCyan,
        indicatorColor = fleetCyan.copy(alpha = 0.15f),
        unselectedIconColor = fleetMuted,
        unselectedTextColor = fleetMuted,
    )
