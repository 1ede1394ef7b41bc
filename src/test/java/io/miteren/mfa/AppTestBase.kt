package io.miteren.mfa

import android.app.Application
import android.hardware.biometrics.BiometricManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.miteren.mfa.data.MiterenRepository
import io.miteren.mfa.data.SessionStore
import io.miteren.mfa.data.dataStore
import io.miteren.mfa.security.TotpGenerator
import io.miteren.mfa.service.PushTracker
import io.miteren.mfa.stub.MfaServerStub
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Starts the MFA server stand-in on 127.0.0.1 and points the app's stored server setting at it
 * before MainActivity starts.
 */
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()

    val app: Application = ApplicationProvider.getApplicationContext()
    val store = SessionStore(app)
    val server = MfaServerStub()
    val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
    val alice = server.addUser(MfaServerStub.User("alice", "CORP", "2468", "Alice Admin", secret))
    lateinit var baseUrl: String
    var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startServer() {
        baseUrl = server.start()
        PushTracker.reset()
        runBlocking {
            app.dataStore.edit { it.clear() }
            store.saveApiBase(baseUrl)
        }
    }

    @After
    fun stopServer() {
        scenario?.close()
        runCatching { server.stop() }
    }

    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        speechEngineReady()
    }

    /** The device's speech engine reports ready, as it does some time after the app asks for it. */
    fun speechEngineReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** A saved session for alice, as a sign-in leaves it. */
    fun signedIn(biometric: Boolean = false) = runBlocking {
        store.setOnboardingDone()
        store.setBiometricEnabled(biometric)
        val result = MiterenRepository(baseUrl).login("alice", "CORP", "2468")
        store.saveSession(result.userId, result.token, "alice", "CORP", result.displayName!!, result.totpSecretBase32)
    }

    fun deviceHasBiometrics() {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }

    /** Scrolls to the control where it sits in a scrolled list, as a user would, and taps it. */
    fun click(text: String) {
        val node = compose.onNodeWithText(text, substring = true)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs the app's clock and lets its calls to the stand-in answer until [done] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String) = waitUntil("\"$text\"") { shows(text) }

    /** Runs the app's clock for [ms] of its time. */
    fun pass(ms: Long) = repeat((ms / 100).toInt()) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }

    fun waitForCurrentCode() = waitUntil("the current code") { shows(TotpGenerator.generate(secret)!!.chunked(3).joinToString(" ")) }

    fun spoken(): List<String> = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ?.let { tts: TextToSpeech -> shadowOf(tts).spokenTextList } ?: emptyList()
}
