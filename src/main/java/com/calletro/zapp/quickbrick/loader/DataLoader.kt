/*
 * initialize starts a coroutine on the IO dispatcher and returns its Job, so the delegate's
 * callbacks run off the main thread. The configuration is stored in AppData before the delegate
 * hears of it, so the delegate can also read it from there.
 */
package com.calletro.zapp.quickbrick.loader

import android.content.Context
import com.calletro.loader.LoaderCache
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Loads the app's data off the main thread: the delegate starts, then the remote configuration is
 * fetched (the cached copy when offline), kept in AppData and handed to the delegate.
 */
object DataLoader {
    private const val TAG = "DataLoader"

    interface IDataLoaderDelegate {
        fun onStart()

        fun onRemoteConfigurationAvailable(remoteConfig: JSONObject)
    }

    @JvmStatic
    fun getRemoteConfigurationUrl(): String = AppData.getProperty("base_url") + "remote_configurations.json"

    @JvmStatic
    fun initialize(context: Context, delegate: IDataLoaderDelegate): Job = GlobalScope.launch(Dispatchers.IO) {
        // onStart runs before any network or cache access, even when the load fails later.
        delegate.onStart()
        val url = getRemoteConfigurationUrl()
        try {
            val json = if (APConnectivity.isConnected(context)) {
                LoaderCache.default.fetch(url, url).value
            } else {
                // Offline, only a cached copy is used; with none, json stays null.
                LoaderCache.default.getCached(url)?.value
            }
            // With no configuration the load ends with a log line, and the delegate never gets
            // onRemoteConfigurationAvailable.
            if (json == null) {
                APLogger.error(TAG, "Remote configuration is not available")
                return@launch
            }
            AppData.setRemoteConfigurationJson(json)
            delegate.onRemoteConfigurationAvailable(JSONObject(json))
        } catch (e: Exception) {
            APLogger.error(TAG, "Failed to load remote configuration $url", e)
        }
    }
}
