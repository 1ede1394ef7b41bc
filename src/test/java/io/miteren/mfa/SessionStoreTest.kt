/*
 * Checks which SessionStore data survives clear, working directly on a cleared DataStore. The
 * session, credentials and TOTP secret are removed. The API base, onboarding flag, biometric flag
 * and last login stay.
 */
package io.miteren.mfa

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import io.miteren.mfa.data.LastLogin
import io.miteren.mfa.data.SessionStore
import io.miteren.mfa.data.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val store = SessionStore(context)

    @Test
    fun clearDropsTheSessionAndKeepsSettingsAndLastLogin() = runBlocking {
        context.dataStore.edit { it.clear() }
        assertTrue(store.getApiBase().startsWith("https://"))
        store.saveApiBase("http://127.0.0.1:8080/")
        store.setOnboardingDone()
        store.setBiometricEnabled(true)
        store.saveLastLogin("alice", "CORP")
        store.saveSession("id", "token", "alice", "CORP", "Alice", "SECRET")
        // A second save without a secret keeps the earlier secret rather than erasing it.
        store.saveSession("id", "token2", "alice", "CORP", "Alice", null)
        assertEquals("SECRET", store.loadCredentials()!!.totpSecretBase32)

        store.clear()
        assertNull(store.loadCredentials())
        assertNull(store.getTotpSecret())
        // The trailing slash given on save is gone when read back.
        assertEquals("http://127.0.0.1:8080", store.getApiBase())
        assertTrue(store.isOnboardingDone())
        assertTrue(store.isBiometricEnabled())
        assertEquals(LastLogin("alice", "CORP"), store.loadLastLogin())

        // clear keeps whatever the biometric flag holds, false as well as true.
        store.setBiometricEnabled(false)
        store.clear()
        assertFalse(store.isBiometricEnabled())
    }
}
