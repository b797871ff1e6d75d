/*
 * Robolectric tests of the VPN layer without UI: WireGuardVpnEngine connecting through
 * ShadowGoBackend, VpnStateManager's handling of tunnel events and its recovery rules,
 * WireGuardIdentityStore's key persistence and endpoint checks, and the text of
 * VpnForegroundService's notification. Each test starts from setDisconnected so the shared state
 * singleton does not carry over. Service starts and stops are read from Robolectric's record for
 * the application.
 */
package com.garnofen.tvallstreamvpn

import android.app.Application
import android.app.Notification
import androidx.test.core.app.ApplicationProvider
import com.garnofen.tvallstreamvpn.data.DeviceRegistrationResponseDto
import com.garnofen.tvallstreamvpn.stubs.ShadowGoBackend
import com.garnofen.tvallstreamvpn.vpn.VpnConnectionStatus
import com.garnofen.tvallstreamvpn.vpn.VpnForegroundService
import com.garnofen.tvallstreamvpn.vpn.VpnStateManager
import com.garnofen.tvallstreamvpn.vpn.WireGuardDeviceConfiguration
import com.garnofen.tvallstreamvpn.vpn.WireGuardIdentityStore
import com.garnofen.tvallstreamvpn.vpn.WireGuardVpnEngine
import com.wireguard.android.backend.Tunnel
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The VPN layer on its own: the engine, state recovery, the identity store and the notification. */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same first mock server that MainActivity passes as the fallback.
     */
    private val server = mockServers.first()
    private val service = VpnForegroundService::class.java.name

    @Before
    fun reset() = VpnStateManager.setDisconnected()

    private fun status() = VpnStateManager.state.value.status
    private fun started() = shadowOf(context).nextStartedService?.component?.className
    /**
     * Connects with no stored device configuration and blocks until connect returns.
     */
    private fun connected() = WireGuardVpnEngine(context).also { runBlocking { it.connect(server) } }

    @Test
    fun connectWithoutDeviceConfigurationUsesBundledConfig() {
        connected()
        assertEquals(VpnConnectionStatus.CONNECTED to server, status() to VpnStateManager.state.value.connectedServer)
        assertEquals(service, started())
    }

    @Test
    fun refusedStoredConfigurationEndsInError() {
        // An unparsable address makes connect fail, and the returned Result's message must equal
        // the published errorMessage.
        val broken = WireGuardDeviceConfiguration("not-an-address", "vpn.example:51820", "key", emptyList())
        val result = runBlocking { WireGuardVpnEngine(context).connect(server, broken) }
        assertEquals(VpnConnectionStatus.NOT_CONNECTED, status())
        assertEquals(result.exceptionOrNull()!!.message, VpnStateManager.state.value.errorMessage)
    }

    @Test
    fun tunnelDownWhileConnectedDisconnectsAndStopsNotification() {
        connected()
        // The system takes the tunnel down, so the state must drop and the notification service
        // must stop.
        ShadowGoBackend.systemEvent(Tunnel.State.DOWN)
        assertEquals(VpnConnectionStatus.NOT_CONNECTED, status())
        assertEquals(service, shadowOf(context).nextStoppedService?.component?.className)
    }

    @Test
    fun tunnelToggleMarksReconnecting() {
        connected()
        ShadowGoBackend.systemEvent(Tunnel.State.TOGGLE)
        assertEquals(VpnConnectionStatus.RECONNECTING, status())
    }

    @Test
    fun recoveryTrustsActiveTunnelWithFallbackServer() {
        // An active VPN with no saved session leads recovery to mark CONNECTED to the given
        // fallback server and start the notification.
        VpnStateManager.checkAndRecoverState(context, true, server)
        assertEquals(VpnConnectionStatus.CONNECTED to server, status() to VpnStateManager.state.value.connectedServer)
        assertEquals(service, started())
    }

    @Test
    fun recoveryDropsOnlyConnectedStateWithNothingLeft() {
        VpnStateManager.setConnected(context, server)
        VpnStateManager.setDisconnected() // the app restarts with its session saved but no tunnel or system VPN
        // A saved CONNECTED session with no tunnel and no system VPN is dropped without starting
        // the service.
        VpnStateManager.checkAndRecoverState(context, false, server)
        assertEquals(VpnConnectionStatus.NOT_CONNECTED to null, status() to started())
        VpnStateManager.setDisconnected(context)
        VpnStateManager.setConnecting(server)
        // A CONNECTING state is left as it is when no VPN is reported.
        VpnStateManager.checkAndRecoverState(context, false, server)
        assertEquals(VpnConnectionStatus.CONNECTING, status())
        // Once recovery has marked it CONNECTED through the active VPN, a later check without a
        // VPN drops it.
        VpnStateManager.checkAndRecoverState(context, true, server)
        VpnStateManager.checkAndRecoverState(context, false, server)
        assertEquals(VpnConnectionStatus.NOT_CONNECTED, status())
    }

    @Test
    fun identityStoreKeepsKeysUntilKeystoreKeyIsLostAndRefusesLoopbackOrOtherPort() {
        val identity = WireGuardIdentityStore(context).getOrCreateIdentity()
        assertEquals(identity, WireGuardIdentityStore(context).getOrCreateIdentity())
        fun saved(endpoint: String) = WireGuardIdentityStore(context).run {
            // The endpoint decides whether the configuration loads: vpn.example:51820 comes back,
            // while a loopback host or port 51821 gives null.
            saveDeviceConfiguration(DeviceRegistrationResponseDto("d1", "active", "10.66.0.2/32", endpoint, "key", listOf("10.66.0.1")))
            loadDeviceConfiguration()
        }
        assertEquals(WireGuardDeviceConfiguration("10.66.0.2/32", "vpn.example:51820", "key", listOf("10.66.0.1")), saved("vpn.example:51820"))
        assertNull(saved("127.0.0.1:51820"))
        assertNull(saved("vpn.example:51821"))
        // After the keystore entry is deleted, getOrCreateIdentity returns a different identity.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("tvallstream_wireguard_identity_key")
        assertNotEquals(identity, WireGuardIdentityStore(context).getOrCreateIdentity()) // as after a backup restore
    }

    @Test
    fun notificationNamesServerAndCountry() {
        VpnForegroundService.startService(context, "Frankfurt 1", "Germany")
        // Robolectric does not run started services itself, so the recorded intent is given to a
        // service built and started by hand.
        val running = Robolectric.buildService(VpnForegroundService::class.java, shadowOf(context).nextStartedService)
            .create().startCommand(0, 1).get()
        val notification = shadowOf(running).lastForegroundNotification
        assertEquals("Frankfurt 1, Germany", notification.extras.getString(Notification.EXTRA_TEXT))
    }
}
