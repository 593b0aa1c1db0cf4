/*
 * A plain holder of one player and one view, which are set only through its methods.
 */
package com.calletro.quickbrickplayerplugin.playerexo.utility

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

/** Tracks the player that the media session follows and the view that shows it. */
class MediaSessionTracker {
    var player: ExoPlayer? = null
        private set
    var view: PlayerView? = null
        private set

    /**
     * Returns its argument, so the call can wrap a player where it is created.
     */
    fun trackPlayer(player: ExoPlayer): ExoPlayer = player.also { this.player = it }

    fun attachView(view: PlayerView) {
        this.view = view
    }

    fun detachView(view: PlayerView) {
        // Clears the field only if this same view is still attached, so detaching an old view
        // never drops a newer one.
        if (this.view == view) this.view = null
    }
}
