/*
 * Base router that ties a Youbora Plugin to an analytics player adapter and lets callers detach
 * its adapter, disable it or enable it again.
 */
package com.calletro.analytics.youbora.routers

import com.calletro.analytics.adapters.AnalyticsPlayerAdapter
import com.npaw.youbora.lib6.plugin.Plugin
import java.io.Closeable

open class BaseYouboraPlayerRouter(private val youboraPlugin: Plugin) :
    AnalyticsPlayerAdapter(), Closeable {
    override fun close() {
       youboraPlugin.removeAdapter()
    }

    fun disable() {
        youboraPlugin.disable()
    }

    fun enable() {
        youboraPlugin.enable()
    }
}
