package io.miteren.mfa

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command, not part of the test run: starts MainActivity in Robolectric with
 * its server setting pointed at the MFA server stand-in, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppTestBase() {
    @Test
    fun start() {
        println("MFA server stand-in: $baseUrl")
        launch()
        waitFor("Enterprise-grade protection")
        printScreen("Splash")
        waitFor(app.getString(R.string.onboarding_continue))
        printScreen("Onboarding")
    }

    private fun printScreen(name: String) {
        val texts = compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .map { it.text }
        println("== $name ==\n" + texts.joinToString("\n") { "  $it" })
    }
}
