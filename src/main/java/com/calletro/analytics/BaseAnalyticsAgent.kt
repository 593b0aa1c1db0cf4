/*
 * By default each call only logs at debug level. PluginManager hands an agent its configuration
 * through setParams before calling initializeAnalyticsAgent.
 */
package com.calletro.analytics

import android.content.Context
import com.calletro.util.APLogger
import java.util.TreeMap

/**
 * Base of the analytics agents; each agent overrides what it forwards.
 */
open class BaseAnalyticsAgent {

    /**
     * Computed on each read from the runtime class, so a subclass's logs carry the subclass's own
     * name.
     */
    private val tag: String get() = javaClass.simpleName

    open fun initializeAnalyticsAgent(context: Context) {
        APLogger.debug(tag, "Initialized")
    }

    open fun logEvent(eventName: String) {
        APLogger.debug(tag, "Event $eventName")
    }

    open fun logEvent(eventName: String, params: TreeMap<String, String>) {
        APLogger.debug(tag, "Event $eventName $params")
    }

    /**
     * Logs only the keys, never the values.
     */
    open fun setParams(params: Map<*, *>) {
        APLogger.debug(tag, "Params ${params.keys}")
    }

    open fun resumeTracking(context: Context) {
        APLogger.debug(tag, "Tracking resumed")
    }

    open fun stopTrackingSession(context: Context?) {
        APLogger.debug(tag, "Tracking stopped")
    }
}
