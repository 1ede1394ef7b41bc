/*
 * Keeps polling the saved session from a foreground service and hands its pending sign-in requests
 * to PushAlerts. onCreate builds the alerts before any poll can run. onStartCommand puts the
 * service in the foreground first and then starts at most one poll loop. The loop reads the
 * credentials and API base from SessionStore once, then fetches every POLL_MILLIS until the scope
 * is cancelled. onDestroy cancels the loop and releases the alerts.
 */
package io.miteren.mfa.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import io.miteren.mfa.alerts.PushAlerts
import io.miteren.mfa.data.MiterenRepository
import io.miteren.mfa.data.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps polling the session while the app is in the background and
 * announces new sign-in requests through PushAlerts.
 */
class PushMonitorService : Service() {
    /**
     * The loop runs on the main dispatcher. SupervisorJob keeps one failing child from cancelling
     * the scope, and only onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var pollJob: Job? = null
    private lateinit var alerts: PushAlerts

    override fun onCreate() {
        super.onCreate()
        alerts = PushAlerts(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground()
        // A start command that arrives while the loop is running, such as a second start() call,
        // does not launch a second loop.
        if (pollJob?.isActive != true) pollJob = scope.launch { poll() }
        // START_STICKY lets the system recreate the service after it is killed. A null intent in
        // that case is fine, because the intent is never read.
        return START_STICKY
    }

    private suspend fun poll() {
        val store = SessionStore(applicationContext)
        val saved = store.loadCredentials()
        // With no saved sign-in there is nothing to poll, so the service stops itself.
        if (saved == null) {
            stopSelf()
            return
        }
        val repo = MiterenRepository(store.getApiBase())
        // The token is set once. Every later fetch reuses the credentials read at startup, so a
        // change to the saved sign-in is only seen after the service restarts.
        repo.setToken(saved.token)
        while (scope.isActive) {
            try {
                val session = repo.fetchSession(saved.username, saved.domain)
                // Each poll passes the whole pending list, not only new entries, as (challengeId,
                // displayName) pairs.
                alerts.onNewPushes(session.pending.map { it.challengeId to it.displayName })
            } catch (_: Exception) {
                // One failed poll is skipped; the next one tries again.
            }
            // The wait comes after every attempt, failed ones included, so a request is made about
            // every 5 seconds.
            delay(POLL_MILLIS)
        }
    }

    private fun startForeground() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Sign-in watch", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("Miteren MFA")
            .setContentText("Listening for sign-in requests")
            .setOngoing(true)
            .build()
        // On API 29 and later the notification is started with a declared data-sync foreground
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onDestroy() {
        scope.cancel()
        alerts.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "push_monitor"
        private const val NOTIFICATION_ID = 41
        private const val POLL_MILLIS = 5_000L

        /**
         * startForegroundService expects startForeground soon after starting, which onStartCommand
         * does before anything else.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, PushMonitorService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PushMonitorService::class.java))
        }
    }
}
