/*
 * A plugin contract whose configuration hook does nothing by default.
 */
package com.calletro.plugin_manager

interface GenericPluginI {
    /** The plugin's configuration as plain values. */
    fun setPluginConfigurationParams(params: MutableMap<Any?, Any?>?) {}
}
