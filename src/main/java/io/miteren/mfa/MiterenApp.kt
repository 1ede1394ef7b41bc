/*
 * Picks which screen to draw from the view model's state and wires each screen's callbacks to view
 * model methods. On first composition it records whether biometric unlock can be used. Whenever
 * the screen becomes Biometric it shows the system prompt at once, and a successful prompt calls
 * biometricUnlocked.
 */
package io.miteren.mfa

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import io.miteren.mfa.security.BiometricHelper
import io.miteren.mfa.ui.BiometricScreen
import io.miteren.mfa.ui.LoginScreen
import io.miteren.mfa.ui.MainShell
import io.miteren.mfa.ui.OnboardingScreen
import io.miteren.mfa.ui.SplashScreen
import io.miteren.mfa.viewmodel.AppScreen
import io.miteren.mfa.viewmodel.MainViewModel

@Composable
fun MiterenApp(activity: FragmentActivity, viewModel: MainViewModel) {
    val state by viewModel.state.collectAsState()
    // Keyed on Unit, so the availability check runs once each time this enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.setBiometricAvailable(BiometricHelper.canUseBiometric(activity)) }
    // Keyed on the screen, so the prompt opens each time the state switches to Biometric. The
    // failure callback is empty, so a cancelled prompt leaves the user on BiometricScreen.
    LaunchedEffect(state.screen) {
        if (state.screen == AppScreen.Biometric) {
            BiometricHelper.prompt(
                activity,
                "Unlock Miteren MFA",
                "Confirm your identity",
                { viewModel.biometricUnlocked() },
                {},
            )
        }
    }

    when (state.screen) {
        AppScreen.Splash -> SplashScreen()
        AppScreen.Onboarding -> OnboardingScreen(
            onContinue = viewModel::completeOnboarding,
            onSkip = viewModel::skipOnboarding,
        )
        AppScreen.Login -> LoginScreen(
            state = state,
            onApiBaseChange = viewModel::updateApiBase,
            onUsernameChange = viewModel::updateUsername,
            onDomainChange = viewModel::updateDomain,
            onPinChange = viewModel::updatePin,
            onTestVoice = viewModel::testVoice,
            onLogin = viewModel::login,
        )
        // The screen's action reopens the same prompt, which lets the user retry after a cancel.
        AppScreen.Biometric -> BiometricScreen {
            BiometricHelper.prompt(activity, "Unlock Miteren MFA", "Confirm your identity", { viewModel.biometricUnlocked() }, {})
        }
        AppScreen.Main -> MainShell(
            state = state,
            onTab = viewModel::selectTab,
            onApprove = { viewModel.respond(it, true) },
            onDeny = { viewModel.respond(it, false) },
            onApiBaseChange = viewModel::updateApiBase,
            onToggleBiometric = viewModel::toggleBiometric,
            onTestVoice = viewModel::testVoice,
            onLogout = viewModel::logout,
        )
    }
}
