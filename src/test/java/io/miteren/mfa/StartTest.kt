package io.miteren.mfa

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {
    @Test
    fun firstRunShowsSplashThenOnboardingAndContinuePagesThroughToLogin() {
        launch()
        waitFor("Enterprise-grade protection")
        waitFor("Approve Windows sign-ins")
        compose.onNodeWithText(app.getString(R.string.onboarding_skip)).assertExists()
        compose.onNodeWithText(app.getString(R.string.onboarding_continue)).performClick()
        waitFor("Offline TOTP codes")
        compose.onNodeWithText(app.getString(R.string.onboarding_continue)).performClick()
        waitFor("Always protected")
        compose.onNodeWithText(app.getString(R.string.onboarding_continue)).performClick()
        waitFor("Server URL")
        assertTrue(runBlocking { store.isOnboardingDone() })
    }
}
