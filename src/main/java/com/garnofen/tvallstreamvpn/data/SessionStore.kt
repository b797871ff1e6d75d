/*
 * Keeps a session's access token and a VPN disclosure acceptance flag in one Preferences DataStore
 * named "session", exposing each as a Flow that re-emits on change and writing through suspend
 * edits. clear removes only the token, so an accepted disclosure survives it.
 */
package com.garnofen.tvallstreamvpn.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate caches a single DataStore, so every SessionStore instance reads and
 * writes the same file.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("access_token")
    private val vpnDisclosureAcceptedKey = booleanPreferencesKey("vpn_disclosure_accepted")

    // Emits null before any token is saved and after clear.
    val token: Flow<String?> = context.sessionDataStore.data.map {
        it[tokenKey]
    }

    val vpnDisclosureAccepted: Flow<Boolean> = context.sessionDataStore.data.map {
        // A missing key reads as false, so the disclosure counts as unaccepted until it is set.
        it[vpnDisclosureAcceptedKey] ?: false
    }

    suspend fun saveToken(token: String) {
        context.sessionDataStore.edit {
            it[tokenKey] = token
        }
    }

    suspend fun setVpnDisclosureAccepted(accepted: Boolean) {
        context.sessionDataStore.edit {
            it[vpnDisclosureAcceptedKey] = accepted
        }
    }

    suspend fun clear() {
        context.sessionDataStore.edit {
            it.remove(tokenKey)
        }
    }
}
