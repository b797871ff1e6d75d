/*
 * Raises and lowers a WireGuard tunnel through GoBackend and mirrors each step into
 * VpnStateManager and VpnForegroundService. connect builds WireGuard config text from the stored
 * device configuration and key, or from a bundled asset, parses it and brings up the one shared
 * tunnel object. disconnect lowers that same object. Both run on the IO dispatcher, return a
 * Result and on any exception record an error and stop the service.
 */
package com.garnofen.tvallstreamvpn.vpn

import android.content.Context
import com.garnofen.tvallstreamvpn.VpnServer
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WireGuardVpnEngine(context: Context) {
    private val context = context.applicationContext
    private val identityStore = WireGuardIdentityStore(context)
    private val backend = GoBackend(context.applicationContext)
    /**
     * Receives backend state callbacks; a DOWN arriving while status is not CONNECTED, such as
     * after disconnect has set disconnecting, leaves state and service untouched here.
     */
    private val tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME

        override fun onStateChange(newState: Tunnel.State) {
            when (newState) {
                Tunnel.State.UP -> Unit
                Tunnel.State.DOWN -> {
                    if (VpnStateManager.state.value.status == VpnConnectionStatus.CONNECTED) {
                        VpnStateManager.setDisconnected(context)
                        VpnForegroundService.stopService(context)
                    }
                }
                // Marks reconnecting only when a connected server is recorded; with none, TOGGLE
                // changes nothing.
                Tunnel.State.TOGGLE -> {
                    VpnStateManager.state.value.connectedServer?.let { server ->
                        VpnStateManager.setReconnecting(server)
                    }
                }
            }
        }
    }

    /**
     * The default is evaluated at each call, so a configuration saved since the last call is
     * picked up.
     */
    suspend fun connect(
        server: VpnServer,
        deviceConfiguration: WireGuardDeviceConfiguration? = identityStore.loadDeviceConfiguration()
    ): Result<Unit> = withContext(Dispatchers.IO) {
        VpnStateManager.setConnecting(server)
        runCatching {
            // Without a stored device configuration the bundled development config is used.
            val config = if (deviceConfiguration == null) {
                context.assets.open(DEV_CONFIG_ASSET).bufferedReader().use { it.readText() }
            } else {
                """
                [Interface]
                PrivateKey = ${identityStore.getOrCreatePrivateKey()}
                Address = ${deviceConfiguration.address}
                DNS = ${deviceConfiguration.dnsServers.joinToString(", ")}

                [Peer]
                PublicKey = ${deviceConfiguration.serverPublicKey}
                Endpoint = ${deviceConfiguration.endpoint}
                AllowedIPs = 0.0.0.0/0
                PersistentKeepalive = 25
                """.trimIndent()
            }

            val parsedConfig = Config.parse(ByteArrayInputStream(config.toByteArray(Charsets.UTF_8)))
            backend.setState(tunnel, Tunnel.State.UP, parsedConfig)
            // A failed check throws inside runCatching, so it reaches onFailure like any backend
            // exception.
            check(backend.getState(tunnel) == Tunnel.State.UP) {
                "WireGuard tunnel did not transition to UP"
            }

            // Connected state and the foreground service start only after the backend confirms UP.
            VpnStateManager.setConnected(context, server)
            VpnForegroundService.startService(context, server.name, server.country)
        }.onFailure { error ->
            VpnStateManager.setError(error.message ?: "WireGuard connection failed", context)
            VpnForegroundService.stopService(context)
        }
    }

    suspend fun disconnect(): Result<Unit> = withContext(Dispatchers.IO) {
        VpnStateManager.setDisconnecting()
        runCatching {
            backend.setState(tunnel, Tunnel.State.DOWN, null)
            VpnStateManager.setDisconnected(context)
            VpnForegroundService.stopService(context)
        }.onFailure { error ->
            VpnStateManager.setError(error.message ?: "Disconnect failed", context)
            VpnForegroundService.stopService(context)
        }
    }

    /**
     * True when the backend reports UP, or when a saved session exists and the system VPN is
     * active; any exception yields false.
     */
    fun isConnected(): Boolean {
        return runCatching {
            backend.getState(tunnel) == Tunnel.State.UP ||
                VpnStateManager.hasSavedSession(context) && VpnStateManager.isSystemVpnActive(context)
        }.getOrDefault(false)
    }

    fun devicePublicKey(): String = identityStore.getOrCreatePublicKey()

    companion object {
        // Name the backend sees for the tunnel object.
        private const val TUNNEL_NAME = "tvallstream-dev"
        private const val DEV_CONFIG_ASSET = "wireguard_dev.conf"
    }
}
