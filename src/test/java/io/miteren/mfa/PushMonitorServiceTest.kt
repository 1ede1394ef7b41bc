/*
 * Runs PushMonitorService directly through Robolectric's service controller against the local test
 * server. It checks the foreground notification, single announcement of a request, speech release
 * on destroy, and self-stop without credentials. It also checks PushTracker, whose seen set is
 * what keeps announcements from repeating.
 */
package io.miteren.mfa

import android.app.NotificationManager
import android.os.VibratorManager
import io.miteren.mfa.service.PushMonitorService
import io.miteren.mfa.service.PushTracker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class PushMonitorServiceTest : AppTestBase() {
    @Test
    fun serviceAnnouncesEachRequestOnceAndReleasesSpeechWhenDestroyed() {
        signedIn()
        // The request is open before the service starts, so the very first poll finds it.
        server.openRequest("alice", "WS-07")
        val controller = Robolectric.buildService(PushMonitorService::class.java).create()
        // Marks the speech engine ready between create and startCommand, so it is ready before the
        // first poll announces anything.
        speechEngineReady()
        controller.startCommand(0, 1)
        assertEquals("Miteren MFA", shadowOf(controller.get()).lastForegroundNotification.extras.getString("android.title"))
        // Exactly one notification channel exists after the start command.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels.size)
        waitUntil("the announcement") { spoken().any { it.startsWith("Sign in request for Alice Admin.") } }
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        assertArrayEquals(longArrayOf(0, 450, 200, 450, 200, 450), shadowOf(vibrator).pattern)
        // Several more polls within 11 seconds still list the request, but nothing more is spoken.
        pass(11_000)
        assertEquals(1, spoken().size)
        controller.destroy()
        // Destroying the service must shut down its speech engine.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    }

    @Test
    fun serviceStopsItselfWithoutSavedCredentials() {
        // The store was cleared in startServer and no session was saved, so the poll finds no
        // credentials.
        val controller = Robolectric.buildService(PushMonitorService::class.java).create().startCommand(0, 1)
        waitUntil("the service to stop") { shadowOf(controller.get()).isStoppedBySelf }
    }

    @Test
    fun trackerSeesEachChallengeOnceUntilReset() {
        assertTrue(PushTracker.markSeen("c1"))
        assertFalse(PushTracker.markSeen("c1"))
        // reset empties the shared set, which is why AppTestBase calls it before every test.
        PushTracker.reset()
        assertTrue(PushTracker.markSeen("c1"))
    }
}
