// Stand-in for ExoPlayer 2's media session connector (not served): keeps the session's metadata and
// playback state in step with the player.
package com.google.android.exoplayer2.ext.mediasession

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline

class MediaSessionConnector(private val mediaSession: MediaSessionCompat) {

    fun interface MediaMetadataProvider {
        fun getMetadata(player: Player): MediaMetadataCompat
    }

    private var player: ExoPlayer? = null
    private var metadataProvider: MediaMetadataProvider? = null
    /**
     * Only these two events refresh the session, whereas ExoPlayer's connector also reacts to
     * seeks and speed changes.
     */
    private val listener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) = update()

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = update()
    }

    /** Sets the player. */
    fun setPlayer(player: ExoPlayer?) {
        this.player?.removeListener(listener)
        this.player = player
        player?.addListener(listener)
        update()
    }

    fun setMediaMetadataProvider(provider: MediaMetadataProvider?) {
        metadataProvider = provider
        update()
    }

    private fun update() {
        val player = player ?: return
        metadataProvider?.let { mediaSession.setMetadata(it.getMetadata(player)) }
        // Buffering is STATE_BUFFERING even while paused, whereas ExoPlayer's connector reports
        // STATE_PAUSED.
        val state = when {
            player.isPlaying -> PlaybackStateCompat.STATE_PLAYING
            player.playbackState == Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            player.playbackState == Player.STATE_IDLE -> PlaybackStateCompat.STATE_NONE
            player.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_PAUSED
        }
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder().setState(state, player.currentPosition, player.playbackParameters.speed).build()
        )
    }
}
