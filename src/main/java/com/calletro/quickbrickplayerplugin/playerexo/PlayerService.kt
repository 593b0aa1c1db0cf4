/*
 * When started, it hooks its notification listener into the player held by PlayerSession, but only
 * if that player is a PlayerExo. An ongoing notification puts the service in the foreground, and a
 * non-ongoing one takes it out of the foreground.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import session.PlayerSession

/**
 * Keeps the app's process running while the held player plays: its now playing notification puts
 * this service in the foreground.
 */
class PlayerService : Service() {

    /**
     * Returning null means clients can start this service but cannot bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (PlayerSession.get().holder().current() as? PlayerExo)?.setNotificationListener(
            object : PlayerNotificationManager.NotificationListener {
                override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                    if (ongoing) {
                        startForeground(notificationId, notification)
                    } else {
                        // DETACH leaves the notification showing after the service leaves the
                        // foreground.
                        ServiceCompat.stopForeground(this@PlayerService, ServiceCompat.STOP_FOREGROUND_DETACH)
                    }
                }
            })
        // Tells the system not to recreate the service after killing it.
        return START_NOT_STICKY
    }
}
