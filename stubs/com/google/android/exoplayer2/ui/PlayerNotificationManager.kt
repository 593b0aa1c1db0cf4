// Stand-in for ExoPlayer 2's notification manager (not served): posts a media notification for the player,
// titled by its description adapter; a swipe of the notification (its delete intent) is a dismissal by the user.
package com.google.android.exoplayer2.ui

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.session.MediaSession
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline

class PlayerNotificationManager(
    private val context: Context,
    private val channelId: String,
    private val notificationId: Int,
    private val descriptionAdapter: MediaDescriptionAdapter,
    private val notificationListener: NotificationListener
) {
    interface MediaDescriptionAdapter {
        fun getCurrentContentTitle(player: ExoPlayer): CharSequence
    }

    interface NotificationListener {
        fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {}

        fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {}
    }

    private val notifications = context.getSystemService(NotificationManager::class.java)
    private val dismissAction = "${context.packageName}.player_notification.dismiss.$notificationId"
    private var player: ExoPlayer? = null
    private var token: MediaSessionCompat.Token? = null
    private val playerListener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) = post()

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = post()
    }
    private val dismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = cancel(true)
    }

    fun setMediaSessionToken(token: MediaSessionCompat.Token) {
        this.token = token
    }

    /**
     * No thread check, whereas ExoPlayer's setPlayer throws IllegalStateException off the main
     * thread.
     */
    fun setPlayer(player: ExoPlayer?) {
        if (this.player === player) return
        if (player == null) return cancel(false)
        val previous = this.player
        if (previous != null) {
            previous.removeListener(playerListener)
        } else if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(dismissReceiver, IntentFilter(dismissAction), Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(dismissReceiver, IntentFilter(dismissAction))
        }
        this.player = player
        player.addListener(playerListener)
        post()
    }

    private fun post() {
        // Posts in every state, whereas ExoPlayer's manager cancels its notification while the
        // player is idle.
        val player = player ?: return
        val dismiss = PendingIntent.getBroadcast(
            context, notificationId, Intent(dismissAction).setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE
        )
        // Only a title, icon and delete intent, with no transport actions, and ongoing only while
        // playing, whereas ExoPlayer's manager adds play and pause actions and stays ongoing while
        // buffering with playWhenReady set.
        val notification = Notification.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(descriptionAdapter.getCurrentContentTitle(player))
            .setStyle(Notification.MediaStyle().setMediaSession(token?.token as? MediaSession.Token))
            .setOngoing(player.isPlaying)
            .setDeleteIntent(dismiss)
            .build()
        notifications.notify(notificationId, notification)
        notificationListener.onNotificationPosted(notificationId, notification, player.isPlaying)
    }

    private fun cancel(dismissedByUser: Boolean) {
        val player = player ?: return
        player.removeListener(playerListener)
        this.player = null
        context.unregisterReceiver(dismissReceiver)
        notifications.cancel(notificationId)
        notificationListener.onNotificationCancelled(notificationId, dismissedByUser)
    }
}
