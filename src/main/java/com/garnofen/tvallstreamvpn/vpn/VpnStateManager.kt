/*
 * Holds the app's single VPN connection state in a MutableStateFlow that the setters replace
 * through copy, so observers of state always see a whole snapshot. Entering CONNECTED writes the
 * server and start time to SharedPreferences, while disconnect and error clear them only when a
 * Context is passed. checkAndRecoverState weighs the tunnel flag, a ConnectivityManager scan for
 * VPN transports and the saved prefs to rebuild CONNECTED, and starts the foreground service when
 * it does. Start times are elapsedRealtime values, counted from boot rather than wall clock.
 */
package com.garnofen.tvallstreamvpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.garnofen.tvallstreamvpn.VpnServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Singleton managing global VPN connection state.
 * Exposes status as StateFlow for reactive UI observation.
 */
object VpnStateManager {

    /**
     * These keys live in one private prefs file, and clearConnectionSession wipes the whole file,
     * so all of them go at once.
     */
    private const val PREFS_NAME = "vpn_state_recovery"
    private const val KEY_IS_ACTIVE = "is_vpn_active"
    private const val KEY_CONNECTED_AT = "connected_at_elapsed"
    private const val KEY_SERVER_NAME = "server_name"
    private const val KEY_SERVER_COUNTRY = "server_country"
    private const val KEY_SERVER_CITY = "server_city"
    private const val KEY_SERVER_LATENCY = "server_latency"

    /**
     * Each setter goes through update, which applies its copy against the current value, so fields
     * a copy does not name carry over.
     */
    private val _state = MutableStateFlow(VpnState())
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /**
     * Leaves any earlier connectedAtElapsedRealtime in place and does not touch the saved prefs.
     */
    fun setConnecting(server: VpnServer) {
        _state.update {
            it.copy(
                status = VpnConnectionStatus.CONNECTING,
                connectedServer = server,
                errorMessage = null
            )
        }
    }

    /**
     * Persists before publishing, so a collector reacting to CONNECTED can already read the
     * session through loadConnectionSession. The default start time is the moment of the call;
     * passing an older value keeps a session's timer running.
     */
    fun setConnected(context: Context, server: VpnServer, connectedAtElapsedRealtime: Long = SystemClock.elapsedRealtime()) {
        saveConnectionSession(context, server, connectedAtElapsedRealtime)
        _state.update {
            it.copy(
                status = VpnConnectionStatus.CONNECTED,
                connectedServer = server,
                connectedAtElapsedRealtime = connectedAtElapsedRealtime,
                errorMessage = null
            )
        }
    }

    /**
     * As with setConnecting, the start time and saved prefs stay as they were, so a reconnect
     * keeps the original connection timer.
     */
    fun setReconnecting(server: VpnServer) {
        _state.update {
            it.copy(
                status = VpnConnectionStatus.RECONNECTING,
                connectedServer = server,
                errorMessage = null
            )
        }
    }

    /**
     * Server and start time stay set until setDisconnected or setError clears them.
     */
    fun setDisconnecting() {
        _state.update {
            it.copy(status = VpnConnectionStatus.DISCONNECTING, errorMessage = null)
        }
    }

    fun setDisconnected(context: Context? = null) {
        // Saved prefs are cleared only when a context is given; without one, the stored flag
        // survives and checkAndRecoverState may restore CONNECTED while a system VPN is up.
        context?.let { clearConnectionSession(it) }
        _state.update {
            it.copy(
                status = VpnConnectionStatus.NOT_CONNECTED,
                connectedServer = null,
                connectedAtElapsedRealtime = null,
                errorMessage = null
            )
        }
    }

    /**
     * Lands in NOT_CONNECTED and keeps the message until clearError or another setter sets it back
     * to null.
     */
    fun setError(errorMessage: String, context: Context? = null) {
        context?.let { clearConnectionSession(it) }
        _state.update {
            it.copy(
                status = VpnConnectionStatus.NOT_CONNECTED,
                connectedServer = null,
                connectedAtElapsedRealtime = null,
                errorMessage = errorMessage
            )
        }
    }

    fun clearError() {
        _state.update { it.copy(errorMessage = null) }
    }

    /**
     * Queries ConnectivityManager to check whether any network with a VPN transport is currently present.
     */
    fun isSystemVpnActive(context: Context): Boolean {
        return try {
            // A missing service, or one that is not a ConnectivityManager, counts as no VPN.
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val activeNetwork = cm.activeNetwork
            // The default network is checked first for an early return; the scan of all networks
            // below catches a VPN that is not the active network.
            if (activeNetwork != null) {
                val caps = cm.getNetworkCapabilities(activeNetwork)
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true
                }
            }
            cm.allNetworks.any { network ->
                cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (t: Throwable) {
            // Any failure from the system calls yields false instead of reaching the caller.
            false
        }
    }

    /**
     * Checks if we have a saved session flag indicating the VPN should be active.
     */
    fun hasSavedSession(context: Context): Boolean {
        // Reads the same flag that loadConnectionSession checks first, but returns true even when
        // no server name is stored.
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_IS_ACTIVE, false)
    }

    /**
     * State recovery based on the tunnel state, active system networks and the saved session in SharedPreferences.
     */
    fun checkAndRecoverState(context: Context, isTunnelActive: Boolean, fallbackServer: VpnServer) {
        val savedSession = loadConnectionSession(context)
        val systemVpnActive = isSystemVpnActive(context)
        val sessionFlag = hasSavedSession(context)

        // A saved session alone is not enough: without the tunnel it counts only while a system VPN
        // is up, as after a reboot, crash or revoked VPN the prefs outlive the VPN.
        val isActuallyConnected = isTunnelActive || (sessionFlag && systemVpnActive) || (savedSession != null && systemVpnActive)

        // Example: with the tunnel down, the flag set and a system VPN up, the state becomes
        // CONNECTED; with the same flag but no system VPN, control falls to the else branch.
        if (isActuallyConnected) {
            // The server comes from the saved prefs, then the in-memory server, then
            // fallbackServer; the start time falls back the same way to now, so the timer restarts
            // only when nothing was recorded.
            val server = savedSession?.first ?: _state.value.connectedServer ?: fallbackServer
            val connectedAtTime = savedSession?.second ?: _state.value.connectedAtElapsedRealtime ?: SystemClock.elapsedRealtime()

            _state.update {
                it.copy(
                    status = VpnConnectionStatus.CONNECTED,
                    connectedServer = server,
                    connectedAtElapsedRealtime = connectedAtTime,
                    errorMessage = null
                )
            }

            // Runs on every recovery into CONNECTED, even when the state was already CONNECTED.
            VpnForegroundService.startService(context, server.name, server.country)
        } else {
            // Only a CONNECTED state is torn down, and only when all three signals are absent. A
            // set flag with no system VPN and no tunnel leaves the state as it is.
            if (!sessionFlag && !systemVpnActive && !isTunnelActive && _state.value.status == VpnConnectionStatus.CONNECTED) {
                // Passing the context here also wipes the saved prefs.
                setDisconnected(context)
            }
        }
    }

    /**
     * Only one session is stored, so each call overwrites the previous server's fields.
     */
    private fun saveConnectionSession(context: Context, server: VpnServer, connectedAtTime: Long) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean(KEY_IS_ACTIVE, true)
            .putLong(KEY_CONNECTED_AT, connectedAtTime)
            .putString(KEY_SERVER_NAME, server.name)
            .putString(KEY_SERVER_COUNTRY, server.country)
            .putString(KEY_SERVER_CITY, server.city)
            .putInt(KEY_SERVER_LATENCY, server.latency)
            .apply()
    }

    /**
     * Returns null when the flag is unset or no server name was saved; a missing country or city
     * becomes "Unknown" and a missing latency becomes 0.
     */
    fun loadConnectionSession(context: Context): Pair<VpnServer, Long>? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_IS_ACTIVE, false)) return null

        val connectedAt = prefs.getLong(KEY_CONNECTED_AT, -1L)
        val name = prefs.getString(KEY_SERVER_NAME, null) ?: return null
        val country = prefs.getString(KEY_SERVER_COUNTRY, "Unknown") ?: "Unknown"
        val city = prefs.getString(KEY_SERVER_CITY, "Unknown") ?: "Unknown"
        val latency = prefs.getInt(KEY_SERVER_LATENCY, 0)

        return Pair(
            VpnServer(name = name, country = country, city = city, latency = latency),
            if (connectedAt > 0) connectedAt else SystemClock.elapsedRealtime()
        )
    }

    private fun clearConnectionSession(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // clear() removes every key in this prefs file, not only the session keys.
        prefs.edit().clear().apply()
    }
}
