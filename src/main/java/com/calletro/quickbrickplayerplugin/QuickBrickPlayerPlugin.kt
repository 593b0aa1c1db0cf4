/*
 * Keeps its configuration as strings in the companion so any code can read it statically. Each new
 * configuration replaces the last one, and null values stay null.
 */
package com.calletro.quickbrickplayerplugin

import com.calletro.plugin_manager.GenericPluginI

/** The player plugin; it holds its configuration for the player. */
class QuickBrickPlayerPlugin : GenericPluginI {

    override fun setPluginConfigurationParams(params: MutableMap<Any?, Any?>?) {
        configuration = params?.entries?.associate { it.key.toString() to it.value?.toString() }
    }

    companion object {
        /**
         * Volatile, so a read on another thread sees the latest map.
         */
        @Volatile
        private var configuration: Map<String, String?>? = null

        @JvmStatic
        fun getPluginConfiguration(): Map<String, String?>? = configuration
    }
}
