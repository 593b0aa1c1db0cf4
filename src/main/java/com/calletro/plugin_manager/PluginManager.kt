/*
 * Reads plugin_configurations from raw resources once and instantiates each listed class through
 * its no-argument constructor. The resulting list serves the hook runs and the other managers'
 * lookups. loadPlugins must run before the hooks, because they work from the current list. One
 * lazy instance serves the whole process.
 */
package com.calletro.plugin_manager

import android.content.Context
import com.calletro.analytics.BaseAnalyticsAgent
import com.calletro.plugin_manager.delayedplugin.DelayedPlugin
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.plugin_manager.hook.HookListener
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.serialization.SerializationUtils
import resources.R

/**
 * Creates the plugins listed in the shipped plugin configurations and runs their hooks.
 */
class PluginManager private constructor() {

    /** The plugin configurations as shipped with the app. */
    val configurationsJson: String by lazy {
        AppContext.get().resources.openRawResource(R.raw.plugin_configurations).bufferedReader().use { it.readText() }
    }

    var plugins: List<Any> = emptyList()
        private set

    fun loadPlugins(context: Context) {
        // Replaces the whole list. mapNotNull drops entries whose creation failed, so one bad
        // class does not stop the rest.
        plugins = SerializationUtils.fromJson(configurationsJson, Array<Plugin>::class.java)
            .mapNotNull { createPlugin(context, it) }
    }

    private fun createPlugin(context: Context, model: Plugin): Any? = try {
        // A null className throws here and is caught below, like a missing class or constructor.
        // Primitive configuration values pass on as strings (a JSON number 3 becomes "3"), while
        // objects and arrays pass on as JSON text.
        Class.forName(model.className!!).getDeclaredConstructor().newInstance().also { plugin ->
            val params = model.configuration.orEmpty()
                .mapValues { (_, value) -> if (value.isJsonPrimitive) value.asString else value.toString() }
            (plugin as? GenericPluginI)?.setPluginConfigurationParams(params.toMutableMap<Any?, Any?>())
            (plugin as? DelayedPlugin)?.setPluginModel(model)
            (plugin as? BaseAnalyticsAgent)?.apply {
                // Params go in before initialization, so the agent already holds them when it
                // initializes.
                setParams(params)
                initializeAnalyticsAgent(context)
            }
        }
    } catch (e: Exception) {
        APLogger.error(TAG, "Failed to create plugin ${model.identifier}", e)
        null
    }

    fun runStartupHooks(context: Context, onFinished: () -> Unit) =
        runHooks(onFinished) { hook, listener -> hook.executeOnStartup(context, listener) }

    fun runApplicationReadyHooks(context: Context, onFinished: () -> Unit) =
        runHooks(onFinished) { hook, listener -> hook.executeOnApplicationReady(context, listener) }

    /** Runs the hooks one after another, each awaited through its listener. */
    private fun runHooks(onFinished: () -> Unit, run: (ApplicationLoaderHookUpI, HookListener) -> Unit) {
        // Hooks run in the order of the plugin list.
        val hooks = plugins.filterIsInstance<ApplicationLoaderHookUpI>().iterator()
        fun next() {
            // Each hook moves the chain on by calling its listener. A hook that never calls it
            // stalls all later hooks and onFinished. With no hooks, onFinished runs at once.
            if (hooks.hasNext()) run(hooks.next()) { next() } else onFinished()
        }
        next()
    }

    companion object {
        private const val TAG = "PluginManager"
        /**
         * A default lazy is synchronized, so concurrent first calls all get the same instance.
         */
        private val manager by lazy { PluginManager() }

        @JvmStatic
        fun getInstance(): PluginManager = manager
    }
}
