/*
 * Drives the login screen of a launched activity against the local test server. It checks a
 * successful sign-in, three refusals, and the voice test button. openLogin skips onboarding and
 * waits for the domain the server reports. It then types alice, so each test only enters a PIN.
 */
package io.miteren.mfa

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import io.miteren.mfa.data.LastLogin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTestBase() {
    @Before
    fun openLogin() {
        runBlocking { store.setOnboardingDone() }
        launch()
        // "CORP" appearing means the domain has been filled in from the server.
        waitFor("CORP")
        compose.onNodeWithText("Username").performTextReplacement("alice")
    }

    private fun signIn(pin: String) {
        compose.onNodeWithText("PIN").performTextReplacement(pin)
        click("Continue")
    }

    @Test
    fun signInStoresTheSessionAndShowsTheProtectTab() {
        signIn("2468")
        waitFor("Hello, Alice Admin")
        waitFor("alice · CORP")
        waitFor("● Online")
        waitForCurrentCode()
        runBlocking {
            val saved = store.loadCredentials()!!
            // The stored user id is the server user's UUID as text.
            assertEquals(alice.id.toString(), saved.userId)
            assertEquals("Alice Admin", saved.displayName)
            assertEquals(secret, saved.totpSecretBase32)
            assertEquals(baseUrl, store.getApiBase())
            assertEquals(LastLogin("alice", "CORP"), store.loadLastLogin())
        }
    }

    @Test
    fun refusedOrUnreachableSignInShowsTheErrorAndStaysOnLogin() {
        // The test covers a wrong PIN, an unknown user, and an unreachable server, in that order.
        // The screen must stay on login after each, with nothing saved.
        signIn("0000")
        waitFor("Wrong PIN")
        compose.onNodeWithText("Username").performTextReplacement("mallory")
        signIn("2468")
        waitFor("Unknown user")
        server.stop()
        compose.onNodeWithText("Username").performTextReplacement("alice")
        signIn("2468")
        waitFor("Failed to connect")
        assertTrue(shows("Server URL"))
        assertNull(runBlocking { store.loadCredentials() })
    }

    @Test
    fun testVoiceSpeaksItsSentence() {
        click("Test voice playback")
        // The button works on the login screen, before any sign-in.
        waitUntil("speech") { spoken().lastOrNull()?.startsWith("Miteren MFA is ready.") == true }
    }
}
