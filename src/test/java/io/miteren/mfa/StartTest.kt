/*
 * Checks where launch leads for each stored state, using the real activity and the local test
 * server. A first run goes through the splash and the onboarding pages. A finished onboarding goes
 * to login, a saved session goes to main, and a saved session with biometrics enabled goes to the
 * unlock screen. Tests set the stored state before launch because the start screen is chosen from
 * it.
 */
package io.miteren.mfa

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import io.miteren.mfa.service.PushMonitorService
import io.miteren.mfa.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {
    @Test
    fun firstRunShowsSplashThenOnboardingAndContinuePagesThroughToLogin() {
        launch()
        waitFor("Enterprise-grade protection")
        waitFor("Approve Windows sign-ins")
        compose.onNodeWithText(app.getString(R.string.onboarding_skip)).assertExists()
        // Continue is pressed three times to pass the three onboarding pages. The last press lands
        // on login and records onboarding as done.
        compose.onNodeWithText(app.getString(R.string.onboarding_continue)).performClick()
        waitFor("Offline TOTP codes")
        assertFalse(shows("Server URL"))
        compose.onNodeWithText(app.getString(R.string.onboarding_continue)).performClick()
        waitFor("Always protected")
        compose.onNodeWithText(app.getString(R.string.onboarding_continue)).performClick()
        waitFor("Server URL")
        assertTrue(runBlocking { store.isOnboardingDone() })
    }

    @Test
    fun skipIsRememberedAndLoginTakesTheDomainFromTheServer() {
        launch()
        waitFor("Approve Windows sign-ins")
        compose.onNodeWithText(app.getString(R.string.onboarding_skip)).performClick()
        waitFor("Server URL")
        waitFor("CORP")
        // A second launch must skip onboarding once Skip has been pressed.
        launch()
        waitFor("Server URL")
        assertFalse(shows("Approve Windows sign-ins"))
    }

    @Test
    fun lastLoginIsFilledInBeforeTheServerDomain() {
        runBlocking {
            store.setOnboardingDone()
            store.saveLastLogin("bob", "LAB")
        }
        launch()
        waitFor("bob")
        // The one-second wait gives the server's domain time to arrive, so the check confirms it
        // does not overwrite the saved LAB.
        pass(1_000)
        assertTrue(shows("LAB"))
        assertFalse(shows("CORP"))
    }

    @Test
    fun savedSessionGoesToMainAndStartsTheBackgroundWatch() {
        signedIn()
        launch()
        waitFor("Hello, Alice Admin")
        // Opening main with a saved session starts the background watch service.
        assertEquals(PushMonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun fingerprintLockPromptsAndOnlySuccessEntersMain() {
        deviceHasBiometrics()
        signedIn(biometric = true)
        launch()
        waitFor("Unlock Harborline")
        waitUntil("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // An error from the prompt, here "Cancelled", leaves the app on the unlock screen.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "Cancelled")
        pass(1_000)
        assertTrue(shows("Unlock Harborline"))

        // The button shows the prompt again, and only a successful check opens main.
        compose.onNodeWithText("Sign in with fingerprint").performClick()
        waitUntil("the prompt again") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Hello, Alice Admin")
    }

    @Test
    fun fallbackFromTheFingerprintScreenClearsTheSession() {
        signedIn(biometric = true)
        launch()
        waitFor("Unlock Harborline")
        // The fallback is called directly on the view model. It must lead to login with the saved
        // credentials removed.
        scenario!!.onActivity { ViewModelProvider(it)[MainViewModel::class.java].biometricFallbackToLogin() }
        waitFor("Server URL")
        assertNull(runBlocking { store.loadCredentials() })
    }
}
