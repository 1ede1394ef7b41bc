/*
 * Drives the signed-in main screen against the local test server through the real activity. It
 * covers request announcements and answers, error and offline states, policy display, the
 * biometric switch, and log-out. Each test starts from openMain, which saves alice's session,
 * launches, and waits for the greeting. From there it acts through visible text, as a user would.
 */
package io.miteren.mfa

import android.os.VibratorManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import io.miteren.mfa.data.LastLogin
import io.miteren.mfa.service.PushMonitorService
import io.miteren.mfa.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTestBase() {
    /**
     * The exact sentence spoken for a request from host WS-01 or WS-02 for Alice Admin. Tests
     * count it to prove a single announcement.
     */
    private val announcement = "Sign in request for Alice Admin. Someone is signing in to Windows. Approve or deny on your phone."

    private fun openMain() {
        signedIn()
        launch()
        waitFor("Hello, Alice Admin")
    }

    /**
     * Reads the pattern last played on the default vibrator, so each check sees only the latest
     * vibration.
     */
    private fun vibration() = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).pattern

    @Test
    fun requestIsAnnouncedOnceThenApprovedOrDenied() {
        openMain()
        val first = server.openRequest("alice", "WS-01")
        waitFor("WS-01")
        waitUntil("the announcement") { spoken().contains(announcement) }
        // The three-pulse pattern for a new request. It differs from the shorter deny pattern
        // checked at the end.
        assertArrayEquals(longArrayOf(0, 450, 200, 450, 200, 450), vibration())
        // Eleven seconds cover several polls that still list the same request, yet the
        // announcement must not repeat.
        pass(11_000)
        assertEquals(1, spoken().count { it == announcement })
        assertTrue(shows("s remaining"))

        click("Approve")
        waitFor("✓ Sign-in approved")
        // The server must have recorded true for exactly this challenge id.
        assertEquals(true, server.answers[first])
        assertEquals("Approved. Alice Admin, Windows sign in allowed.", spoken().last())
        // After approval the idle hint returns and the answered request leaves the list.
        waitFor("When Windows sign-in requests approval")
        assertFalse(shows("WS-01"))

        val second = server.openRequest("alice", "WS-02")
        waitFor("WS-02")
        click("Deny")
        waitFor("✕ Sign-in denied")
        assertEquals(false, server.answers[second])
        assertArrayEquals(longArrayOf(0, 200, 100, 200, 100, 200), vibration())
    }

    @Test
    fun failedAnswerShowsItsError() {
        openMain()
        server.openRequest("alice", "WS-03")
        waitFor("WS-03")
        // Throttling starts only after the request is on screen, so the poll that found it
        // succeeded and only the answer is refused.
        server.rateLimited = true
        click("Approve")
        waitFor("Too many requests")
        // A refused answer is reported as an error but does not flip the status to offline.
        assertTrue(shows("● Online"))
    }

    @Test
    fun offlineKeepsTheLocalCode() {
        openMain()
        // Stopping the server makes polls fail with a connection error. This is the case that must
        // switch to the offline banner while the stored secret keeps producing codes.
        server.stop()
        waitFor("Offline — local TOTP active")
        assertTrue(shows("● Offline"))
        waitForCurrentCode()
    }

    @Test
    fun rateLimitedServerKeepsTheAppOnline() {
        openMain()
        server.rateLimited = true
        // Throttled polls are ignored quietly: no error text and no offline state, unlike a
        // refused answer.
        pass(11_000)
        assertTrue(shows("● Online"))
        assertFalse(shows("Too many requests"))
    }

    @Test
    fun policyShowsOnProtectAndSecurityTabs() {
        // Policy comes from the server's session response, so it must be set before openMain
        // fetches it.
        server.allowTotp = false
        server.allowPush = false
        server.denyWhenOffline = true
        openMain()
        waitFor("TOTP disabled by policy")
        assertTrue(shows("Push MFA disabled by policy."))
        assertTrue(shows("Score 70%"))
        click("Security")
        waitFor("Security center")
        assertTrue(shows("Blocked by policy"))
        assertTrue(shows("Deny when offline"))
        assertTrue(shows("Secret stored on device"))
    }

    @Test
    fun fingerprintSwitchIsStored() {
        // Without a biometric-capable device the switch would be disabled, and assertIsEnabled
        // would fail.
        deviceHasBiometrics()
        openMain()
        click("Settings")
        waitFor("Unlock app with biometrics")
        compose.onNode(isToggleable()).assertIsEnabled().performClick()
        waitUntil("the stored flag") { runBlocking { store.isBiometricEnabled() } }
    }

    @Test
    fun logOutClearsTheSessionKeepsTheRestAndTheEditedServerIsStoredAtTheNextSignIn() {
        runBlocking { store.saveLastLogin("alice", "CORP") }
        openMain()
        click("Settings")
        // Only the host changes, so the edited URL still reaches the same test server.
        val edited = baseUrl.replace("127.0.0.1", "localhost")
        compose.onNodeWithText("API base URL").performTextReplacement(edited)
        click("Log out")
        waitFor("Server URL")
        // Log-out must stop the background watch service.
        assertEquals(PushMonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        runBlocking {
            assertNull(store.loadCredentials())
            // The edited URL is not saved at log-out; the stored base is still the original.
            assertEquals(baseUrl, store.getApiBase())
            assertTrue(store.isOnboardingDone())
            assertEquals(LastLogin("alice", "CORP"), store.loadLastLogin())
        }
        // Only the PIN is entered, because the username and domain come from the saved last login.
        compose.onNodeWithText("PIN").performTextReplacement("2468")
        click("Continue")
        waitFor("Hello, Alice Admin")
        // Signing in is what stores the edited URL.
        assertEquals(edited, runBlocking { store.getApiBase() })
        click("Settings")
        click("Log out")
        waitFor("Server URL")
        // A second log-out must leave no PIN in the view model's state.
        scenario!!.onActivity { assertEquals("", ViewModelProvider(it)[MainViewModel::class.java].state.value.pin) }
    }
}
