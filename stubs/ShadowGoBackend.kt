// Stand-in for the device's WireGuard tunnel: GoBackend loads a native library and drives the
// system VPN service, neither of which exists under Robolectric. This shadow keeps each tunnel's
// state in memory and tells the tunnel of every change, as the backend does on a device.
package com.garnofen.tvallstreamvpn.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GoBackend::class)
class ShadowGoBackend {

    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel] ?: Tunnel.State.DOWN

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val current = getState(tunnel)
        val next = when (state) {
            Tunnel.State.TOGGLE -> if (current == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
            else -> state
        }
        if (next != current) {
            states[tunnel] = next
            tunnel.onStateChange(next)
        }
        return next
    }

    companion object {
        private val states = mutableMapOf<Tunnel, Tunnel.State>()

        @Resetter
        @JvmStatic
        fun reset() = states.clear()

        /** What the system does to a running tunnel on a device: takes it down or toggles it. */
        fun systemEvent(event: Tunnel.State) {
            states.keys.forEach { tunnel ->
                if (event != Tunnel.State.TOGGLE) states[tunnel] = event
                tunnel.onStateChange(event)
            }
        }
    }
}
