package com.calletro.plugin_manager.delayedplugin

import com.calletro.plugin_manager.Plugin

interface DelayedPlugin {
    fun setPluginModel(plugin: Plugin)

    fun disable(): Boolean
}
