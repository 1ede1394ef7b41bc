/*
 * Turns sign-in push events into spoken and vibration alerts. The TextToSpeech engine starts
 * asynchronously, and speak drops text until onInit reports success, so calling prime or testVoice
 * too early is silent. onNewPushes alerts only for ids that PushTracker.markSeen accepts, and
 * resetKnown clears that record. After shutdown the engine is gone and later speech calls do
 * nothing.
 */
package io.miteren.mfa.alerts

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import io.miteren.mfa.service.PushTracker
import java.util.Locale

class PushAlerts(context: Context) : TextToSpeech.OnInitListener {
    private val appContext = context.applicationContext
    private var tts: TextToSpeech? = TextToSpeech(appContext, this)
    /**
     * Set only by a successful onInit and never cleared, so it gates every speak call.
     */
    private var ready = false

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        tts?.language = Locale.US
        tts?.setSpeechRate(0.92f)
        tts?.setPitch(1.0f)
        ready = true
    }

    fun prime() {
        speak("Voice alerts enabled.")
    }

    fun testVoice() {
        speak("Miteren MFA is ready. You will hear this voice when a sign in request arrives.")
    }

    fun onNewPushes(pushes: List<Pair<String, String>>) {
        pushes.forEach { (id, name) ->
            if (PushTracker.markSeen(id)) {
                // Each waveform starts with a 0 ms delay and then alternates on and off times in
                // milliseconds; here that is three 450 ms pulses with 200 ms gaps.
                vibrate(longArrayOf(0, 450, 200, 450, 200, 450))
                speak(
                    "Sign in request for $name. Someone is signing in to Windows. Approve or deny on your phone."
                )
            }
        }
    }

    fun onApproved(name: String) {
        vibrate(longArrayOf(0, 120, 80, 120))
        speak("Approved. $name, Windows sign in allowed.")
    }

    fun onDenied(name: String) {
        vibrate(longArrayOf(0, 200, 100, 200, 100, 200))
        speak("Denied. $name, sign in blocked.")
    }

    fun resetKnown() {
        PushTracker.reset()
    }

    private fun speak(text: String) {
        if (!ready) return
        // QUEUE_FLUSH cuts off any utterance still playing, so the newest alert always wins. The
        // current time makes each utterance id distinct.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "miteren-${System.currentTimeMillis()}")
    }

    private fun vibrate(pattern: LongArray) {
        val vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                appContext.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                appContext.getSystemService(Vibrator::class.java)
            }
        // A repeat index of -1 plays the pattern once. Where no vibrator service exists, the call
        // is skipped.
        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }

    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
        // Nulling the field turns later speak calls into no-ops through the safe calls, even
        // though ready stays true.
        tts = null
    }
}
