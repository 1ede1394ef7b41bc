package io.miteren.mfa.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences store, read and edited by SessionStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "miteren_session")
