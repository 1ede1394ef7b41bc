package io.miteren.mfa

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.miteren.mfa.data.SessionStore
import io.miteren.mfa.data.dataStore
import io.miteren.mfa.service.PushTracker
import io.miteren.mfa.stub.MfaServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** Starts the MFA server stand-in and points the app's stored server setting at it. */
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()

    val app: Application = ApplicationProvider.getApplicationContext()
    val store = SessionStore(app)
    val server = MfaServerStub()
    val alice = server.addUser(MfaServerStub.User("alice", "CORP", "2468", "Alice Admin", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"))
    lateinit var baseUrl: String
    private var scenario: ActivityScenario<MainActivity>? = null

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
        server.stop()
    }

    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Lets the app's clock and its calls to the stand-in run until [text] shows. */
    fun waitFor(text: String, timeoutMs: Long = 10_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed" }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }
}
