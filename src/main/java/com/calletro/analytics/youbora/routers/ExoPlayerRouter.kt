/*
 * Wraps a SimpleExoPlayer in a Youbora ExoPlayer adapter and sets that adapter on the plugin when
 * the router is built, so the plugin reads playback data from that player. Event data can override
 * the resource the adapter reports. tryCreate builds a router only when the sender plugin holds a
 * SimpleExoPlayer.
 */
package com.calletro.analytics.youbora.routers

import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.google.android.exoplayer2.SimpleExoPlayer
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter
import com.npaw.youbora.lib6.plugin.Plugin

class ExoPlayerRouter(player: SimpleExoPlayer, var youboraPlugin: Plugin) :
    BaseYouboraPlayerRouter(youboraPlugin) {

    init {
        youboraPlugin.setAdapter(CalletroExoplayer2Adapter(player))
    }

    /**
     * Sets the id to null when extensions.guid is missing or not a String, so getResource falls
     * back to super. Does nothing unless youboraPlugin.getAdapter() returns an
     * CalletroExoplayer2Adapter.
     */
    fun setCustomMediaIdIfNecessary(map: Map<String, Any?>?) {
        (youboraPlugin.getAdapter() as? CalletroExoplayer2Adapter)?.customMediaId =
            (map?.get("extensions") as? Map<*, *>)?.get("guid") as? String
    }

    class CalletroExoplayer2Adapter(player: SimpleExoPlayer) : Exoplayer2Adapter(player) {
        var customMediaId: String? = null

        /**
         * A non-null customMediaId takes priority over the resource the base ExoPlayer adapter
         * reports.
         */
        override fun getResource(): String? = customMediaId ?: super.getResource()
    }

    companion object {
        fun tryCreate(
            plugin: PlayerSenderPlugin,
            youboraPlugin: Plugin,
        ): BaseYouboraPlayerRouter? {
            // Any other player type, or a null player object, makes this return null so the caller
            // can try another router.
            val player = plugin.playerObject as? SimpleExoPlayer

            if (player != null) {
                return ExoPlayerRouter(player, youboraPlugin)
            }

            return null
        }
    }
}
