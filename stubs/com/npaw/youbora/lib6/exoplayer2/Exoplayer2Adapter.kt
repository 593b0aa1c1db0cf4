// Stand-in for the Youbora analytics service's ExoPlayer adapter (not served): reads the resource, duration
// and playhead from its ExoPlayer and fires as the player changes.
package com.npaw.youbora.lib6.exoplayer2

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.npaw.youbora.lib6.adapter.PlayerAdapter

open class Exoplayer2Adapter(player: SimpleExoPlayer) : PlayerAdapter<SimpleExoPlayer>(player) {

    init {
        // Fires no join, seek or error events, which Youbora's ExoPlayer adapter reports.
        player.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) =
                if (playWhenReady) fireResume() else firePause()

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = when (playbackState) {
                Player.STATE_BUFFERING -> fireBufferBegin()
                Player.STATE_READY -> fireBufferEnd()
                Player.STATE_ENDED -> fireStop()
                else -> Unit
            }
        })
    }

    override fun getResource(): String? = player.currentMediaItem?.uri?.toString()

    override fun getDuration(): Double? = player.duration.takeIf { it != C.TIME_UNSET }?.let { it / 1000.0 }

    override fun getPlayhead(): Double? = player.currentPosition / 1000.0
}
