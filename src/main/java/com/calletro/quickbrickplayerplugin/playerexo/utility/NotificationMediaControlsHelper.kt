/*
 * Builds the PlayerNotificationManager for the now playing controls, ties it to the media session,
 * and keeps it so dismissNotification can release it. The title is read from the entry provider on
 * each query, so it follows whatever entry the provider holds at that moment.
 */
package com.calletro.quickbrickplayerplugin.playerexo.utility

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import resources.R

/** The now playing notification: one at a time, titled from the entry being played. */
object NotificationMediaControlsHelper {

    interface IEntryProvider {
        val entry: Map<String, Any?>?
    }

    private const val CHANNEL_ID = "now_playing"
    private const val NOTIFICATION_ID = 4100
    private var manager: PlayerNotificationManager? = null

    fun createNotificationManager(
        entryProvider: IEntryProvider,
        context: Context,
        session: MediaSessionCompat,
        listener: PlayerNotificationManager.NotificationListener
    ): PlayerNotificationManager {
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.now_playing_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val titles = object : PlayerNotificationManager.MediaDescriptionAdapter {
            override fun getCurrentContentTitle(player: ExoPlayer) = EntryHelpers.getTitle(entryProvider.entry).orEmpty()
        }
        // Every manager uses the same notification id, so a new one replaces the earlier
        // notification instead of adding another. The field keeps only the newest manager.
        return PlayerNotificationManager(context, CHANNEL_ID, NOTIFICATION_ID, titles, listener)
            .apply { setMediaSessionToken(session.sessionToken) }
            .also { manager = it }
    }

    fun dismissNotification() {
        // Setting a null player removes the notification. Clearing the field makes later calls do
        // nothing until a new manager is created.
        manager?.setPlayer(null)
        manager = null
    }
}
