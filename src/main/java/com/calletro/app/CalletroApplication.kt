/*
 * Each stage starts inside the completion callback of the one before it. Ready hooks therefore run
 * only after every startup hook has reported and the data load has completed. AppContext is set
 * first because PluginManager's configuration read goes through it.
 */
package com.calletro.app

import android.app.Application
import com.calletro.plugin_manager.PluginManager
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.util.APLogger
import com.calletro.util.AppContext

/**
 * Starts the app: the plugins are created and their startup hooks run, the app's data loads, then
 * the application-ready hooks run.
 */
class CalletroApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppContext.set(this)
        val plugins = PluginManager.getInstance()
        plugins.loadPlugins(this)
        plugins.runStartupHooks(this) {
            AppDataLoader.initialize(this).invokeOnCompletion {
                plugins.runApplicationReadyHooks(this) { APLogger.info(TAG, "Application ready") }
            }
        }
    }

    companion object {
        private const val TAG = "CalletroApplication"
    }
}
