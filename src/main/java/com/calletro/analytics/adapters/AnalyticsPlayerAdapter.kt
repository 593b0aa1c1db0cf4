/*
 * Turns named player events into per-event callbacks that subclasses override. Along the way it
 * remembers the last duration, position, link and name seen on events whose names lack the
 * "player_ad_" prefix. routeEvent updates that state before dispatching, so each callback already
 * sees the values its own event carried.
 */
package com.calletro.analytics.adapters

/**
 * Dispatches player analytics events to the matching callbacks, keeping the duration, position,
 * link and name that the player events carry. Ad events carry ad values under their own keys
 * ("position" is the ad's order there), so they do not update these.
 */
open class AnalyticsPlayerAdapter {

    /**
     * Each of the four fields keeps its value until an event carries a new one. A missing or
     * unparseable param leaves the field unchanged, and all four are null until first set.
     */
    var duration: Long? = null
        private set
    var position: Long? = null
        private set
    var link: String? = null
        private set
    var name: String? = null
        private set

    fun routeEvent(eventName: String, params: Map<String, String>) {
        // Copies params into the nullable-key map that ParamsGetters and the callbacks take.
        // Callbacks receive this copy, not params itself.
        val map = HashMap<String?, Any?>(params)
        if (!eventName.startsWith("player_ad_")) {
            // Values may arrive as text; for example, "12.7" fails toLongOrNull, parses as a
            // double, and is stored as 12.
            ParamsGetters.getLong(map, "duration")?.let { duration = it }
            ParamsGetters.getLong(map, "position")?.let { position = it }
            params["link"]?.let { link = it }
            params["name"]?.let { name = it }
        }
        // A name with no branch here, such as any other "player_ad_" name, is dropped after the
        // state update above.
        when (eventName) {
            "player_loaded" -> onLoaded(map)
            "player_present" -> onPresent(map)
            "player_play" -> onPlay(map)
            "player_pause" -> onPause(map)
            "player_resume" -> onResume(map)
            "player_buffering" -> onBuffering(map)
            "player_buffered" -> onBuffered(map)
            "player_seek" -> onSeek(map)
            "player_seek_end" -> onSeekEnd(map)
            "player_error" -> onPlayerError(map)
            "player_complete" -> onComplete(map)
            "player_close" -> onClose(map)
            "player_ad_break_start" -> onAdBreakStart(map)
            "player_ad_break_end" -> onAdBreakEnd(map)
            "player_ad_start" -> onAdStart(map)
            "player_ad_end" -> onAdEnd(map)
        }
    }

    open fun onLoaded(map: Map<String?, Any?>?) {}
    open fun onPresent(map: Map<String?, Any?>?) {}
    open fun onPlay(map: Map<String?, Any?>?) {}
    open fun onPause(map: Map<String?, Any?>?) {}
    open fun onResume(map: Map<String?, Any?>?) {}
    open fun onBuffering(map: Map<String?, Any?>?) {}
    open fun onBuffered(map: Map<String?, Any?>?) {}
    open fun onSeek(map: Map<String?, Any?>?) {}
    open fun onSeekEnd(map: Map<String?, Any?>?) {}
    open fun onPlayerError(map: Map<String?, Any?>?) {}
    open fun onComplete(map: Map<String?, Any?>?) {}
    open fun onClose(map: Map<String?, Any?>?) {}
    open fun onAdBreakStart(map: Map<String?, Any?>?) {}
    open fun onAdBreakEnd(map: Map<String?, Any?>?) {}
    open fun onAdStart(map: Map<String?, Any?>?) {}
    open fun onAdEnd(map: Map<String?, Any?>?) {}
}
