/*
 * Hosts the app's Compose interface and, each time the activity resumes, asks the state manager to
 * reconcile stored VPN state with the engine's live connection status.
 */
package com.garnofen.tvallstreamvpn

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import com.garnofen.tvallstreamvpn.vpn.VpnStateManager
import com.garnofen.tvallstreamvpn.vpn.WireGuardVpnEngine

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TVAllStreamVPNApp()
        }
    }

    override fun onResume() {
        super.onResume()
        val engine = WireGuardVpnEngine(this)
        // A new engine is created on every resume; mockServers.first() throws if that list is
        // empty.
        VpnStateManager.checkAndRecoverState(this, engine.isConnected(), mockServers.first())
    }
}
