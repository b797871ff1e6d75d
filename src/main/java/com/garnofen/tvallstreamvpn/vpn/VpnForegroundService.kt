/*
 * Foreground service that only posts an ongoing, low-importance notification naming the connected
 * server and its country. Callers use startService, which passes both strings as extras to
 * startForegroundService, and stopService. Each start command re-creates the channel and posts
 * notification 1 again, so a second start replaces the text. START_STICKY lets the system restart
 * the service with a null intent, and then both strings are empty.
 */
package com.garnofen.tvallstreamvpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.garnofen.tvallstreamvpn.R

/**
 * Keeps the connected tunnel visible with an ongoing notification naming the server.
 */
class VpnForegroundService : Service() {

    /**
     * Binding is refused, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val serverName = intent?.getStringExtra(EXTRA_SERVER_NAME).orEmpty()
        val serverCountry = intent?.getStringExtra(EXTRA_SERVER_COUNTRY).orEmpty()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("VPN connected")
            .setContentText("$serverName, $serverCountry")
            .setOngoing(true)
            .build()
        // startForeground has to follow startForegroundService promptly, so it is called on every
        // start command.
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }

    companion object {
        const val CHANNEL_ID = "vpn_status"
        const val NOTIFICATION_ID = 1
        private const val EXTRA_SERVER_NAME = "server_name"
        private const val EXTRA_SERVER_COUNTRY = "server_country"

        fun startService(context: Context, serverName: String, serverCountry: String) {
            context.startForegroundService(
                Intent(context, VpnForegroundService::class.java)
                    .putExtra(EXTRA_SERVER_NAME, serverName)
                    .putExtra(EXTRA_SERVER_COUNTRY, serverCountry)
            )
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, VpnForegroundService::class.java))
        }
    }
}
