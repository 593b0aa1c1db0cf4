// Stand-in for the Youbora analytics service's player adapter base (not served): the values an adapter
// reports, and the events it fires to its plugin.
package com.npaw.youbora.lib6.adapter

import com.npaw.youbora.lib6.plugin.Plugin

open class PlayerAdapter<T>(val player: T) {
    internal var plugin: Plugin? = null

    open fun getBitrate(): Long? = null
    open fun getDuration(): Double? = null
    open fun getPlayerName(): String? = null
    open fun getPlayerVersion(): String? = null
    open fun getPlayhead(): Double? = null
    open fun getRendition(): String? = null
    open fun getResource(): String? = null
    open fun getTitle(): String? = null
    open fun getVersion(): String? = null

    fun fireBufferBegin() = fire("bufferBegin")
    fun fireBufferEnd() = fire("bufferEnd")
    fun fireError() = fire("error")
    fun fireJoin() = fire("join")
    fun firePause() = fire("pause")
    fun fireResume() = fire("resume")
    fun fireSeekBegin() = fire("seekBegin")
    fun fireSeekEnd() = fire("seekEnd")
    fun fireStart() = fire("start")
    fun fireStop() = fire("stop")

    /**
     * Sends every event unconditionally, whereas Youbora's adapter tracks playback flags and drops
     * repeated or out-of-order events.
     */
    private fun fire(event: String) {
        plugin?.send(event, this)
    }
}
