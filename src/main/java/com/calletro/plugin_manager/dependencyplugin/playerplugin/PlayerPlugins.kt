/*
 * The two sides of the player plugin contract. A player exposes its view, source, entry and
 * playback controls, and receivers get its lifecycle calls through PlayerDependencyPluginManager.
 */
package com.calletro.plugin_manager.dependencyplugin.playerplugin

import android.view.View
import com.calletro.player_protocol.api.PlayerEventCompletionListener

/** A player as the plugins that depend on it see it. */
interface PlayerSenderPlugin {
    val senderView: View
    val senderMediaSource: Any
    val senderAdsUrl: String
    val entry: Map<String, Any?>
    val pluginPlayerContainer: Any?
    val playerObject: Any

    fun playbackDuration(): Long

    fun playbackPosition(): Long

    fun pluggablePlayerPause()

    fun pluggablePlayerResume()
}

/** A plugin that follows players. */
interface PlayerReceiverPlugin {
    fun playerDidCreate(player: PlayerSenderPlugin)

    /**
     * Each receiver must call completionListener.onFinish, because the manager finishes only after
     * every receiver has answered.
     */
    fun playerDidFinishPlayItem(player: PlayerSenderPlugin, completionListener: PlayerEventCompletionListener)

    fun playerDidDismiss(player: PlayerSenderPlugin)

    fun playerProgressUpdate(player: PlayerSenderPlugin, positionMs: Long, durationMs: Long)

    fun getDependencyType(): String = "player_receiver"
}
