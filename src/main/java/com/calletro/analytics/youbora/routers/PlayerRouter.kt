/*
 * Feeds Youbora from generic player events instead of a concrete player. An anonymous
 * PlayerAdapter reads duration, position, link and name from this router, and it is set on the
 * plugin when the router is built. Most event overrides call the base handler first and then fire
 * the matching Youbora event on that adapter. Ad break, ad end, complete, loaded and present
 * events are only passed on to the base handler.
 */
package com.calletro.analytics.youbora.routers

import com.calletro.analytics.adapters.ParamsGetters
import com.calletro.util.APLogger
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.npaw.youbora.lib6.plugin.Plugin

class PlayerRouter(youboraPlugin: Plugin) : BaseYouboraPlayerRouter(youboraPlugin) {
    /**
     * The adapter is built before init runs, so it already exists when init sets it on the plugin.
     * Its getters read the router's properties again on each call.
     */
    private val adapter =
        object : PlayerAdapter<PlayerRouter>(this) {
            override fun getBitrate(): Long? = super.getBitrate()

            // Divides the router's duration by 1000, so a duration of 90500 is reported as 90.5. A
            // null duration is reported as null.
            override fun getDuration(): Double? = this@PlayerRouter.duration?.let { it.toDouble() / 1000.0 }

            override fun getPlayerName(): String? = super.getPlayerName()

            override fun getPlayerVersion(): String? = super.getPlayerVersion()

            // Uses the same scaling for the playhead, so a position of 2500 is reported as 2.5.
            override fun getPlayhead(): Double? = this@PlayerRouter.position?.let { it / 1000.0 }

            override fun getRendition(): String? = super.getRendition()

            override fun getResource(): String? = this@PlayerRouter.link

            override fun getTitle(): String? = this@PlayerRouter.name

            override fun getVersion(): String? = super.getVersion()
        }

    init {
        youboraPlugin.setAdapter(adapter)
    }

    override fun onAdBreakEnd(map: Map<String?, Any?>?) {
        super.onAdBreakEnd(map)
    }

    override fun onAdBreakStart(map: Map<String?, Any?>?) {
        super.onAdBreakStart(map)
    }

    override fun onAdEnd(map: Map<String?, Any?>?) {
        super.onAdEnd(map)
    }

    override fun onAdStart(map: Map<String?, Any?>?) {
        // The base handler runs before the checks, so it still receives events that are missing
        // fields.
        super.onAdStart(map)

        val adId = map?.get("ad_id")?.toString()
        // A null or empty ad id logs an error and returns before the duration check.
        if (adId.isNullOrEmpty()) {
            APLogger.error("YouboraAnalyticsAgent", "ad_id is missing in the event player_ad_start data")
            return
        }

        val adDuration = ParamsGetters.getLong(map, "ad_duration")
        if (adDuration == null) {
            APLogger.error("YouboraAnalyticsAgent", "ad_duration is missing in the event player_ad_start data")
            return
        }

        val adOrder = ParamsGetters.getInt(map, "position")
        if (adOrder == null) {
            // A missing position only logs a warning and does not end the method early.
            APLogger.warn("YouboraAnalyticsAgent", "position is missing in the event player_ad_start data")
        }
    }

    override fun onBuffered(map: Map<String?, Any?>?) {
        super.onBuffered(map)
        adapter.fireBufferEnd()
    }

    override fun onBuffering(map: Map<String?, Any?>?) {
        super.onBuffering(map)
        adapter.fireBufferBegin()
    }

    override fun onClose(map: Map<String?, Any?>?) {
        super.onClose(map)
        // Closing the player stops the view in Youbora through the adapter.
        adapter.fireStop()
    }

    override fun onComplete(map: Map<String?, Any?>?) {
        super.onComplete(map)
    }

    override fun onLoaded(map: Map<String?, Any?>?) {
        super.onLoaded(map)
    }

    override fun onPause(map: Map<String?, Any?>?) {
        super.onPause(map)
        adapter.firePause()
    }

    /**
     * Play starts the view and reports it joined; resume reports a resume.
     */
    override fun onPlay(map: Map<String?, Any?>?) {
        super.onPlay(map)
        adapter.fireStart()
        adapter.fireJoin()
    }

    override fun onPlayerError(map: Map<String?, Any?>?) {
        super.onPlayerError(map)
        adapter.fireError()
    }

    override fun onPresent(map: Map<String?, Any?>?) {
        super.onPresent(map)
    }

    override fun onResume(map: Map<String?, Any?>?) {
        super.onResume(map)
        adapter.fireResume()
    }

    override fun onSeek(map: Map<String?, Any?>?) {
        super.onSeek(map)
        adapter.fireSeekBegin()
    }

    override fun onSeekEnd(map: Map<String?, Any?>?) {
        super.onSeekEnd(map)
        adapter.fireSeekEnd()
    }
}
