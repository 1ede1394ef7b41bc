/*
 * Drives the app's screens from one immutable UiState published as a StateFlow, changing it only
 * through copy so each update replaces the whole value. On creation it waits, reads stored
 * settings and credentials, then routes to onboarding or login, a biometric gate, or straight into
 * the main screen. Entering the main screen refreshes the session once, then starts a five-second
 * polling loop, a one-second TOTP ticker and the push monitor service, which logout stops again.
 * Login, push responses and session refreshes all call the repository and turn exceptions into the
 * error field through parseError.
 */
package io.miteren.mfa.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.miteren.mfa.alerts.PushAlerts
import io.miteren.mfa.data.MiterenRepository
import io.miteren.mfa.data.PushItem
import io.miteren.mfa.data.SessionStore
import io.miteren.mfa.security.TotpGenerator
import io.miteren.mfa.service.PushMonitorService
import io.miteren.mfa.service.PushTracker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)
    private val alerts = PushAlerts(app)
    /**
     * A var because bootstrap replaces it with one built from the stored API base; until bootstrap
     * runs, calls use this initial base.
     */
    private var repo = MiterenRepository("https://192.168.1.6:5000")

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Stays empty until login or restored credentials set it; respond parses it with
     * UUID.fromString, so a non-UUID value throws and lands in the error field through that
     * method's catch.
     */
    private var userId = ""
    private var pollJob: Job? = null
    private var totpTickJob: Job? = null
    /**
     * Filled from the store, then overridden by saved credentials or a login result;
     * refreshSession treats a non-null secret as meaning local TOTP can stand in while offline.
     */
    private var totpSecret: String? = null

    init {
        viewModelScope.launch { bootstrap() }
    }

    private suspend fun bootstrap() {
        delay(1200)
        // The repository is rebuilt from the stored base before any network call in this method.
        val base = store.getApiBase()
        repo = MiterenRepository(base)
        val onboardingDone = store.isOnboardingDone()
        val biometricEnabled = store.isBiometricEnabled()
        totpSecret = store.getTotpSecret()
        _state.update {
            it.copy(
                apiBase = base,
                showOnboarding = !onboardingDone,
                biometricEnabled = biometricEnabled,
            )
        }

        val saved = store.loadCredentials()
        val lastLogin = store.loadLastLogin()
        // With no saved credentials, the login form is prefilled from the last login, falling back
        // to "Administrator" and an empty domain.
        if (saved == null) {
            _state.update {
                it.copy(
                    username = lastLogin?.username ?: "Administrator",
                    domain = lastLogin?.domain ?: "",
                )
            }
            // Runs in its own coroutine, so goLogin does not wait for it; a domain typed or
            // restored in the meantime is kept.
            prefetchWindowsDomain(base)
            goLogin()
            return
        }

        // Restoring the token and userId lets fetchSession and respond work without a fresh login.
        repo.setToken(saved.token)
        userId = saved.userId
        // A secret saved with the credentials wins; if it is null, the one read from the store
        // earlier is kept.
        totpSecret = saved.totpSecretBase32 ?: totpSecret
        _state.update {
            it.copy(
                username = saved.username,
                domain = saved.domain,
                displayName = saved.displayName,
            )
        }
        if (biometricEnabled) {
            // The screen stays Biometric until the UI calls biometricUnlocked or
            // biometricFallbackToLogin.
            _state.update { it.copy(screen = AppScreen.Biometric) }
        } else {
            enterMain()
        }
    }

    fun completeOnboarding() {
        viewModelScope.launch {
            store.setOnboardingDone()
            // Goes to Login directly instead of through goLogin, because showOnboarding is already
            // false here.
            _state.update { it.copy(showOnboarding = false, screen = AppScreen.Login) }
        }
    }

    fun skipOnboarding() {
        completeOnboarding()
    }

    fun biometricUnlocked() {
        enterMain()
    }

    fun biometricFallbackToLogin() {
        viewModelScope.launch {
            // Clearing the store drops the saved session, so the next start also takes the login
            // path.
            store.clear()
            goLogin()
        }
    }

    fun setBiometricAvailable(available: Boolean) {
        _state.update { it.copy(biometricAvailable = available) }
    }

    fun toggleBiometric(enabled: Boolean) {
        viewModelScope.launch {
            // Persisted before the state changes; the security score only reflects it on the next
            // refresh, which reads biometricEnabled from state.
            store.setBiometricEnabled(enabled)
            _state.update { it.copy(biometricEnabled = enabled) }
        }
    }

    fun selectTab(tab: MainTab) {
        _state.update { it.copy(tab = tab) }
    }

    /**
     * These setters only edit state; the repository and store see apiBase only when login runs.
     */
    fun updateApiBase(v: String) = _state.update { it.copy(apiBase = v) }
    fun updateUsername(v: String) = _state.update { it.copy(username = v) }
    fun updateDomain(v: String) = _state.update { it.copy(domain = v) }
    fun updatePin(v: String) = _state.update { it.copy(pin = v) }

    fun testVoice() {
        alerts.prime()
        alerts.testVoice()
    }

    fun login() {
        viewModelScope.launch {
            // The base is applied and saved before the request, so it is kept even if the login
            // fails.
            _state.update { it.copy(error = null, status = "Signing in…") }
            try {
                val s = _state.value
                repo.setBaseUrl(s.apiBase)
                store.saveApiBase(s.apiBase)
                alerts.prime()
                val result = repo.login(
                    s.username,
                    s.domain,
                    s.pin,
                )
                userId = result.userId
                totpSecret = result.totpSecretBase32
                // The token goes to the repository before saving, so refreshes started by
                // enterMain are authenticated.
                repo.setToken(result.token)
                store.saveSession(
                    result.userId,
                    result.token,
                    s.username,
                    s.domain,
                    result.displayName ?: s.username,
                    result.totpSecretBase32,
                )
                store.saveLastLogin(s.username, s.domain)
                // Runs before enterMain starts polling, so it comes before the first refresh that
                // announces pushes.
                alerts.resetKnown()
                enterMain()
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        error = repo.parseError(e),
                        status = "",
                    )
                }
            }
        }
    }

    fun logout() {
        // Both loops are cancelled synchronously, before the store is cleared, so no refresh can
        // write into the state being rebuilt.
        pollJob?.cancel()
        totpTickJob?.cancel()
        PushMonitorService.stop(getApplication())
        alerts.resetKnown()
        PushTracker.reset()
        viewModelScope.launch {
            val base = _state.value.apiBase
            val user = _state.value.username
            val domain = _state.value.domain
            val bio = _state.value.biometricEnabled
            store.clear()
            // The whole state is replaced; only the base, username, domain and biometric flag
            // survive, and the PIN is blanked.
            _state.value = UiState(
                screen = AppScreen.Login,
                apiBase = base,
                username = user,
                domain = domain,
                pin = "",
                biometricEnabled = bio,
            )
        }
    }

    fun respond(push: PushItem, approved: Boolean) {
        viewModelScope.launch {
            // respondingId marks the push being answered; the finally block clears it after the
            // 2.5 s message and the refresh, or at once on failure.
            _state.update { it.copy(respondingId = push.challengeId, error = null) }
            try {
                repo.respond(UUID.fromString(userId), push.challengeId, approved)
                if (approved) {
                    alerts.onApproved(push.displayName)
                    _state.update { it.copy(actionMessage = "✓ Sign-in approved") }
                } else {
                    alerts.onDenied(push.displayName)
                    _state.update { it.copy(actionMessage = "✕ Sign-in denied") }
                }
                delay(2500)
                _state.update { it.copy(actionMessage = null) }
                // announce is false, so the refreshed pending list raises no new alerts.
                refreshSession(announce = false)
            } catch (e: Exception) {
                _state.update { it.copy(error = repo.parseError(e)) }
            } finally {
                _state.update { it.copy(respondingId = null) }
            }
        }
    }

    private fun goLogin() {
        _state.update {
            it.copy(
                screen = if (it.showOnboarding) AppScreen.Onboarding else AppScreen.Login,
            )
        }
    }

    private fun prefetchWindowsDomain(base: String) {
        viewModelScope.launch {
            try {
                repo.setBaseUrl(base)
                val domain = repo.fetchWindowsDomain()
                // Fills the domain only if the server gave a non-blank value and the field is
                // still blank.
                if (!domain.isNullOrBlank() && _state.value.domain.isBlank()) {
                    _state.update { it.copy(domain = domain) }
                }
            } catch (e: Exception) {
                // Domain prefill is best-effort; failures are ignored.
            }
        }
    }

    private fun enterMain() {
        viewModelScope.launch {
            // refreshSession catches its own exceptions, so the switch to Main happens after the
            // first fetch whether it succeeded or not.
            refreshSession(announce = false)
            // The polling loop refreshes again right away, this time announcing new pushes.
            startPolling()
            startTotpTicker()
            PushMonitorService.start(getApplication())
            _state.update { it.copy(screen = AppScreen.Main, status = "Protected", error = null) }
        }
    }

    private fun startTotpTicker() {
        totpTickJob?.cancel()
        // Ticks once a second and rewrites the remaining seconds every time; the code shown
        // changes only under the condition below.
        totpTickJob = viewModelScope.launch {
            while (isActive) {
                val secret = totpSecret
                val local = TotpGenerator.generate(secret)
                val remaining = TotpGenerator.secondsRemaining()
                _state.update {
                    it.copy(
                        // The locally generated code replaces the server one only when offline or in offline-TOTP mode.
                        totpCode = if (local != null && (it.offlineTotp || !it.isOnline)) local else it.totpCode,
                        totpSecondsLeft = remaining,
                    )
                }
                delay(1_000)
            }
        }
    }

    private fun startPolling() {
        pollJob?.cancel()
        // The 5 s delay starts after each refresh returns, so the real interval is 5 s plus the
        // request time.
        pollJob = viewModelScope.launch {
            while (isActive) {
                refreshSession(announce = true)
                delay(5_000)
            }
        }
    }

    private suspend fun refreshSession(announce: Boolean) {
        // The snapshot supplies username, domain and biometric flag; fields not set below come
        // from the state current at update time.
        val s = _state.value
        try {
            val session = repo.fetchSession(s.username, s.domain)
            val localCode = TotpGenerator.generate(totpSecret)
            if (announce) {
                // Each pending push is passed as a challengeId and displayName pair.
                alerts.onNewPushes(session.pending.map { it.challengeId to it.displayName })
            }
            val now = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
            // For example, push and TOTP allowed with biometrics off gives 70 + 10 + 10 = 90.
            val score = computeSecurityScore(
                session.allowPush,
                session.allowTotp,
                s.biometricEnabled,
            )
            _state.update { current ->
                current.copy(
                    displayName = session.displayName,
                    totpCode = localCode ?: session.totpCode,
                    offlineTotp = localCode != null,
                    pending = session.pending,
                    status = "Protected",
                    lastSync = now,
                    error = null,
                    isOnline = true,
                    allowPush = session.allowPush,
                    allowTotp = session.allowTotp,
                    allowOfflineCodes = session.allowOfflineCodes,
                    denyWhenOffline = session.denyWhenOffline,
                    pushTimeoutSeconds = session.pushTimeoutSeconds,
                    securityScore = score,
                )
            }
        } catch (e: Exception) {
            // A rate-limited server is still reachable, so the session stays online.
            if (repo.isRateLimited(e)) {
                // The previous code, pending list and status stay as they were.
                _state.update { it.copy(isOnline = true, error = null) }
                return
            }
            // Without a local code, the last code shown stays on screen.
            val fallbackCode = TotpGenerator.generate(totpSecret) ?: s.totpCode
            _state.update { current ->
                current.copy(
                    totpCode = fallbackCode,
                    offlineTotp = totpSecret != null,
                    isOnline = false,
                    status = if (totpSecret != null) "Offline — local TOTP active" else "Offline",
                    error = if (totpSecret != null) null else repo.parseError(e),
                )
            }
        }
    }

    private fun computeSecurityScore(allowPush: Boolean, allowTotp: Boolean, biometric: Boolean): Int {
        var score = 70
        if (allowPush) score += 10
        if (allowTotp) score += 10
        if (biometric) score += 10
        // Three flags add at most 30 to 70, so the result never exceeds 100.
        return score.coerceAtMost(100)
    }

    override fun onCleared() {
        pollJob?.cancel()
        totpTickJob?.cancel()
        // The push monitor service is not stopped here; only logout stops it.
        alerts.shutdown()
        super.onCleared()
    }
}
