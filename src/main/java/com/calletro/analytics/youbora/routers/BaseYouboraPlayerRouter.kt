package com.calletro.analytics.youbora.routers

import com.calletro.analytics.adapters.AnalyticsPlayerAdapter
import com.npaw.youbora.lib6.plugin.a_2
import java.io.Closeable

/**
 * Subclasses pass their own adapter to this same plugin instance; close, disable and enable only
 * forward to it.
 */
open class BaseYouboraPlayerRouter(private val youboraPlugin: a_2) :
    AnalyticsPlayerAdapter(), Closeable {
    override fun close() {
       youboraPlugin.f4()
    }

    fun disable() {
        youboraPlugin.v0()
    }

    fun enable() {
        youboraPlugin.w0()
    }
}
