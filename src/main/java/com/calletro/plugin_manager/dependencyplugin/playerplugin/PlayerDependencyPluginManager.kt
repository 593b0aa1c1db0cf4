/*
 * Fans each player call out, in list order, to every plugin implementing PlayerReceiverPlugin. It
 * rereads PluginManager's list on every call, so the receivers always follow the latest
 * loadPlugins.
 */
package com.calletro.plugin_manager.dependencyplugin.playerplugin

import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.PluginManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Hands each player call to the receiver plugins that PluginManager created. */
object PlayerDependencyPluginManager {

    private val receivers get() = PluginManager.getInstance().plugins.filterIsInstance<PlayerReceiverPlugin>()

    fun playerDidCreate(player: PlayerSenderPlugin) = receivers.forEach { it.playerDidCreate(player) }

    fun playerProgressUpdate(player: PlayerSenderPlugin, positionMs: Long, durationMs: Long) =
        receivers.forEach { it.playerProgressUpdate(player, positionMs, durationMs) }

    fun playerDidDismiss(player: PlayerSenderPlugin) = receivers.forEach { it.playerDidDismiss(player) }

    /** Finishes once every receiver has answered (at once when there are none), with an error if any had one. */
    fun playerDidFinishPlayItem(player: PlayerSenderPlugin, completionListener: PlayerEventCompletionListener) {
        // Takes a single snapshot, so the count and the fan-out cover the same receivers.
        val receivers = receivers
        if (receivers.isEmpty()) return completionListener.onFinish(false)
        // Counts down once per answer, and the answer that reaches zero fires the outer listener.
        // For example, with three receivers, one error and two successes, it fires after the third
        // answer with true. The atomics keep this correct when receivers answer on different
        // threads.
        val remaining = AtomicInteger(receivers.size)
        val anyError = AtomicBoolean(false)
        val eachListener = object : PlayerEventCompletionListener {
            override fun onFinish(error: Boolean) {
                if (error) anyError.set(true)
                if (remaining.decrementAndGet() == 0) completionListener.onFinish(anyError.get())
            }
        }
        receivers.forEach { it.playerDidFinishPlayItem(player, eachListener) }
    }
}
