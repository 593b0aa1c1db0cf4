/*
 * Plugins that take their configuration model and expose a disable call returning a Boolean.
 */
package com.calletro.plugin_manager.delayedplugin

import com.calletro.plugin_manager.Plugin

interface DelayedPlugin {
    /** The plugin as the configurations list it; plugins that need no configuration keep this default. */
    fun setPluginModel(plugin: Plugin) {}

    fun disable(): Boolean
}
