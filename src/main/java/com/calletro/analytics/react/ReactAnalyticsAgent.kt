/*
 * Forwards each analytics event this agent logs to the JavaScript side through React Native's
 * device event emitter, after the base class has logged it. setPluginModel turns forwarding on and
 * records the plugin identifier that names the emit channel, and disable turns it off. The React
 * context is held in the companion object, so every instance shares it, and nothing is emitted
 * while it is null. If logEvent runs before setPluginModel, the channel name contains the text
 * "null" for the identifier.
 */
package com.calletro.analytics.react

import com.calletro.analytics.BaseAnalyticsAgent
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.delayedplugin.DelayedPlugin
import com.calletro.reactnative.utils.ContainersUtil
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.TreeMap

class ReactAnalyticsAgent : BaseAnalyticsAgent(), GenericPluginI, DelayedPlugin {

    /**
     * Starts true. disable sets it false and setPluginModel sets it true again, so a later
     * setPluginModel turns forwarding back on.
     */
    private var enabled: Boolean = true
    private var pluginId: String? = null

    companion object {
        /**
         * This is shared by all instances. While it is null, sendEventToRN does nothing.
         */
        @JvmStatic
        var reactContext: ReactApplicationContext? = null

        private const val TAG = "ReactAnalyticsAgent"

    }

    /**
     * Wraps the event as {"event": name, "data": params}, where data is null for events without
     * parameters. It converts this with ContainersUtil.toRN and emits it on
     * "analytics:<pluginId>:logEvent". For example, pluginId "ga" gives "analytics:ga:logEvent".
     */
    private fun sendEventToRN(eventName: String, params: TreeMap<String, String>?) {
        reactContext?.apply {
            val event = mapOf(
                "event" to eventName,
                "data" to params
            )
            val dataMap = ContainersUtil.toRN(event)
            getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
                "analytics:$pluginId:logEvent", dataMap
            )
        }
    }

    override fun disable(): Boolean {
        enabled = false
        APLogger.debug(TAG, "Native proxy for plugin $pluginId was disabled")
        return true
    }

    override fun logEvent(eventName: String) {
        // Returning here skips the base logging as well as the forwarding to JavaScript.
        if (!enabled) return
        super.logEvent(eventName)
        sendEventToRN(
            eventName = eventName,
            params = null
        )
    }

    override fun setPluginModel(plugin: Plugin) {
        enabled = true
        pluginId = plugin.identifier
        APLogger.debug(TAG, "Initialized native proxy for plugin $pluginId")
    }

    override fun logEvent(eventName: String, params: TreeMap<String, String>) {
        if (!enabled) return
        super.logEvent(eventName, params)
        sendEventToRN(
            eventName = eventName,
            params = params
        )
    }
}
