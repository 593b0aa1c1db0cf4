/*
 * Loads the saved settings from LocalStorage at construction, falling back to defaults, and
 * publishes them through LiveData. applySettings saves, publishes and applies the ADB level, in
 * that order. Construction also registers the instance in the companion, so getInstance returns
 * the most recently created plugin, or null before any. Callers only ever get copies, so editing a
 * returned Settings changes nothing until it is passed to applySettings.
 */
package com.calletro.plugin.xray

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.google.gson.Gson
import model.Settings

/**
 * Holds the XRay logging settings: kept across runs, published to the screens that show them.
 */
class XRayPlugin : GenericPluginI {

    /** Where remote logging connects, from the plugin configuration. */
    var remoteLogUrl: String? = null
        private set

    /**
     * Declared before init, so the init block below can read its value.
     */
    private val settings = MutableLiveData(
        LocalStorage.get(SETTINGS_KEY, NAMESPACE)?.let { gson.fromJson(it, Settings::class.java) } ?: Settings()
    )

    init {
        instance = this
        applyAdbLevel(settings.value!!)
    }

    override fun setPluginConfigurationParams(params: MutableMap<Any?, Any?>?) {
        // A configuration without "remote_log_url" sets this to null.
        remoteLogUrl = params?.get("remote_log_url")?.toString()
    }

    /** A copy of the settings in force. */
    fun getEffectiveSettings(): Settings = settings.value!!.copy()

    fun applySettings(settings: Settings) {
        LocalStorage.set(SETTINGS_KEY, gson.toJson(settings), NAMESPACE)
        // Stores a copy so later edits to the caller's object never reach observers. LiveData's
        // setValue must be called on the main thread.
        this.settings.value = settings.copy()
        applyAdbLevel(settings)
    }

    /**
     * APLogger writes to logcat (ADB) from the ADB level on: everything when unset, nothing when off.
     * LogLevel's levels (verbose to error) follow Log's priorities VERBOSE to ERROR in order.
     */
    private fun applyAdbLevel(settings: Settings) = APLogger.setMinPriority(
        when (val adb = settings.adbLogLevel()) {
            // Example: a level of 2 gives Log.VERBOSE + 2, which is Log.INFO (4). A level of null
            // gives Int.MAX_VALUE, which is above every priority.
            null -> Log.VERBOSE
            else -> adb.level?.let { Log.VERBOSE + it.level } ?: Int.MAX_VALUE
        }
    )

    fun getSettingsLiveData(): LiveData<Settings> = settings

    companion object {
        private const val NAMESPACE = "xray"
        private const val SETTINGS_KEY = "settings"
        private val gson = Gson()

        @Volatile
        private var instance: XRayPlugin? = null

        @JvmStatic
        fun getInstance(): XRayPlugin? = instance
    }
}
