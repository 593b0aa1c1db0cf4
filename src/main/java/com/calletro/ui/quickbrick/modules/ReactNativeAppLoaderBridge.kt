/*
 * Exposes app configuration JSON files and layout switching to React Native under the module name
 * AppLoaderBridge. getFile turns a string key from JS into a RequestedFileType. Plugin and cached
 * remote configuration are answered from memory, and the deprecated styles key gets "{}". All
 * other types go through fetchByType, which builds a URL and cache id and hands them to fetchFile.
 * fetchFile loads through LoaderCache on an IO coroutine when online, or from the cache alone when
 * offline. switchLayout fetches the layout and cell-styles files for a new id in parallel and
 * writes that id to SessionStorage only after both succeed, which later Layout and CellStyles
 * requests then read.
 */
package com.calletro.ui.quickbrick.modules

import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.ui.loaders.utility.CellStylesJsonUrl
import com.calletro.ui.loaders.utility.JsonResourceUrlBuilder
import com.calletro.ui.loaders.utility.LayoutJsonUrl
import com.calletro.ui.loaders.utility.PipesEndpointJsonUrl
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.zapp.quickbrick.loader.DataLoader
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class ReactNativeAppLoaderBridge(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * Each entry carries the exact string that JS passes as the type; lookup goes by that key, not
     * by the enum name.
     */
    enum class RequestedFileType(val key: String) {
        Layout(KEY_LAYOUT_TYPE),
        CellStyles(KEY_CELL_STYLES_TYPE),
        PluginConfigurations(KEY_PLUGIN_CONFIGURATIONS_TYPE),
        RemoteConfiguration(KEY_REMOTE_CONFIGURATION_TYPE),
        PipesEndpoint(KEY_PIPES_ENDPOINT_TYPE),

        /**
         * Deprecated, kept for compatibility with RN code
         */
        Styles(KEY_STYLES_TYPE);

        companion object {
            /**
             * Linear search over entries that returns null for unknown keys; for example "Layout"
             * does not equal "layout", so getFile rejects it.
             */
            fun fromKeyToType(key: String): RequestedFileType? {
                return entries.find { it.key == key }
            }
        }
    }

    @ReactMethod
    fun getFile(
        type: String,
        options: ReadableMap? = null,
        promise: Promise,
    ) {
        // Every branch resolves or rejects the promise itself, or passes it to fetchByType, which
        // does.
        when (val fileType = RequestedFileType.fromKeyToType(type)) {
            null -> {
                val text = "Requested type $type is not supported or missing"
                APLogger.error(TAG, text)
                promise.reject(TAG, text)
            }

            // Plugin configurations come straight from PluginManager, with no network or
            // connectivity check.
            RequestedFileType.PluginConfigurations -> {
                promise.resolve(PluginManager.getInstance().configurationsJson)
            }

            // The remote configuration already held by AppData is preferred; only a null or empty
            // value leads to a network or cache fetch.
            RequestedFileType.RemoteConfiguration -> {
                val remoteConfigurationJson =
                    AppData.getRemoteConfigurationJson()
                if (remoteConfigurationJson.isNullOrEmpty()) {
                    fetchByType(type = fileType, promise = promise)
                } else {
                    promise.resolve(remoteConfigurationJson)
                }
            }

            RequestedFileType.Styles -> {
                APLogger.error(
                    TAG, "Requested type $type is deprecated, returning empty data"
                )
                //not supported anymore and should not be fetched from AppLoader
                //JS part of code can still require or import that type and it should get empty json
                promise.resolve("{}")
            }

            else -> fetchByType(type = fileType, promise = promise)
        }
    }

    @ReactMethod
    fun switchLayout(
        layoutId: String,
        options: ReadableMap? = null,
        promise: Promise
    ) {
        APLogger.info(TAG, "Layout switch requested: $layoutId")

        // URLs are built from the requested layoutId rather than the active one, so the new files
        // are loaded before the switch is recorded.
        val urlBuilder = JsonResourceUrlBuilder()
        val layoutUrl = urlBuilder.getUrl(LayoutJsonUrl(layoutId = layoutId))
        val cellStylesUrl = urlBuilder.getUrl(CellStylesJsonUrl(layoutId = layoutId))
        fetchNewLayoutFiles(layoutUrl, cellStylesUrl, layoutId, promise)
    }

    private fun fetchNewLayoutFiles(
        layoutUrl: String,
        cellStylesUrl: String,
        layoutId: String,
        promise: Promise
    ) {
        // Both async blocks write to this flag; if either file comes back null or empty, it turns
        // false and the switch fails as a whole.
        var isAllSucceed = true
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // layout and cell styles are loaded in parallel, any failure marks the switch as failed
                coroutineScope {
                    // awaitAll suspends until both fetches finish; inside coroutineScope, an
                    // exception in one cancels the other and reaches the catch below.
                    awaitAll(
                        async {
                            // This uses the same cache id string as fetchByType's Layout case, so
                            // a switched layout and a normally fetched one share that id.
                            val layout = LoaderCache.Companion.default
                                .fetch(layoutUrl, "default_layout_id_layout").value
                            if (layout.isNullOrEmpty()) {
                                APLogger.error(TAG, "Failed to load switched layout.json for $layoutUrl")
                                isAllSucceed = false
                            }
                        },
                        async {
                            // Like the layout block, but with the cache id that fetchByType uses
                            // for CellStyles.
                            val cellStyles = LoaderCache.Companion.default
                                .fetch(cellStylesUrl, "default_layout_id_cell_style").value
                            if (cellStyles.isNullOrEmpty()) {
                                APLogger.error(TAG, "Failed to load switched cellStyles.json for $cellStylesUrl")
                                isAllSucceed = false
                            }
                        }
                    )
                }

                // Both session keys are written only after both files load; active_layout_id is
                // what getCurrentLayoutIdFromStorage reads first, so later Layout and CellStyles
                // fetches use the new id.
                if (isAllSucceed) {
                    SessionStorage.set("rivers_configuration_id", layoutId)
                    SessionStorage.set("active_layout_id", layoutId)
                    APLogger.debug(TAG, "Switched layout to $layoutId")
                    promise.resolve(true)
                } else {
                    val text = "Failed to get switched layout files for layoutId $layoutId"
                    promise.reject(TAG, text)
                }
            } catch (e: Exception) {
                val text =
                    "Failed to get switched layout files for layoutId $layoutId, $layoutUrl, $cellStylesUrl"
                APLogger.error(TAG, text, e)
                promise.reject(TAG, text, e)
            }
        }
    }

    @ReactMethod
    fun getCurrentLayoutId(promise: Promise) {
        // Resolves null when neither session nor local storage holds an id.
        promise.resolve(getCurrentLayoutIdFromStorage())
    }

    @ReactMethod
    fun getDefaultLayoutId(promise: Promise) {
        promise.resolve(getDefaultLayoutIdFromStorage())
    }

    // Name of RN Module
    override fun getName(): String {
        return NAME
    }

    /**
     * Maps the type to a URL and cache id. Only RemoteConfiguration, Layout, CellStyles and
     * PipesEndpoint are fetched here; other types are rejected.
     */
    private fun fetchByType(type: RequestedFileType, promise: Promise) {
        val builder = JsonResourceUrlBuilder()
        val url = when (type) {
            RequestedFileType.RemoteConfiguration -> {
                DataLoader.getRemoteConfigurationUrl()
            }

            RequestedFileType.Layout -> {
                // Passes the session id, then the local default, then the AppData property,
                // whichever first is non-null.
                val layoutId = getActiveLayoutId()
                builder.getUrl(LayoutJsonUrl(layoutId = layoutId))
            }

            RequestedFileType.CellStyles -> {
                val layoutId = getActiveLayoutId()
                builder.getUrl(CellStylesJsonUrl(layoutId = layoutId))
            }

            RequestedFileType.PipesEndpoint -> {
                builder.getUrl(PipesEndpointJsonUrl())
            }

            else -> {
                val text = "requested type $type should not be fetched after launch"
                APLogger.error(TAG, text)
                promise.reject(TAG, text)
                return
            }
        }
        // Layout and CellStyles use fixed ids that don't depend on the layout id, so files for
        // layout A and layout B share one id. RemoteConfiguration and PipesEndpoint use their URL
        // as the id.
        val cacheId = when (type) {
            RequestedFileType.CellStyles -> "default_layout_id_cell_style"
            RequestedFileType.Layout -> {
                "default_layout_id_layout"
            }

            else -> url
        }
        fetchFile(url, promise, cacheId)
    }

    /**
     * Online, the file is loaded through LoaderCache; offline, only the cache is consulted and no
     * request is made.
     */
    private fun fetchFile(url: String, promise: Promise, cacheId: String) {
        if (APConnectivity.isConnected(reactApplicationContext)) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    coroutineScope {
                        val file = LoaderCache.Companion.default.fetch(url, cacheId)
                        // An empty value counts as failure and is rejected instead of being passed
                        // to JS as "".
                        if (file.value.isEmpty()) {
                            val text = "not possible to get requested file for url $url"
                            APLogger.error(TAG, text)
                            promise.reject(TAG, text)
                        } else {
                            promise.resolve(file.value)
                        }
                    }
                } catch (e: Exception) {
                    val text = "Failed to get requested file for url $url"
                    APLogger.error(TAG, text, e)
                    promise.reject(TAG, text, e)
                }
            }
        } else {
            // Offline lookup by cacheId only, so a Layout request offline gets whatever is stored
            // under the fixed layout id, whichever layout that was.
            val cached = LoaderCache.Companion.default.getCached(cacheId)
            if (cached != null) {
                APLogger.debug(TAG, "Returning cached file for $cacheId")
                promise.resolve(cached.value)
            } else {
                val text =
                    "No cached file found for $cacheId and no internet connection"
                APLogger.error(TAG, text)
                promise.reject(TAG, text)
            }
        }
    }

    /**
     * A layout switched to this session wins; otherwise the local default is used.
     */
    private fun getCurrentLayoutIdFromStorage(): String? {
        return SessionStorage.get("active_layout_id")
            ?: getDefaultLayoutIdFromStorage()
    }

    private fun getDefaultLayoutIdFromStorage(): String? {
        val defaultLayoutId =
            LocalStorage.get("default_layout_id")

        // A missing or empty default is only logged; the value is still returned, so an empty
        // string passes through to callers.
        if (defaultLayoutId.isNullOrEmpty()) {
            APLogger.error(
                TAG,
                "default_layout_id key is not in local storage, please update app in Zapp"
            )
        }

        return defaultLayoutId
    }

    /**
     * The last fallback reads riversConfigurationId from AppData, the same value that switchLayout
     * writes to the session as rivers_configuration_id.
     */
    private fun getActiveLayoutId(): String? {
        return getCurrentLayoutIdFromStorage()
            ?: getDefaultLayoutIdFromStorage()
            ?: AppData.getProperty("riversConfigurationId")
    }

    companion object {
        private const val TAG = "AppLoaderBridge"

        // Module name
        private const val NAME = "AppLoaderBridge"

        /**
         * These strings must match the type keys sent from the RN side, because fromKeyToType
         * compares them exactly.
         */
        const val KEY_LAYOUT_TYPE = "layout"
        const val KEY_CELL_STYLES_TYPE = "cellStyles"
        const val KEY_PLUGIN_CONFIGURATIONS_TYPE = "pluginConfigurations"
        const val KEY_REMOTE_CONFIGURATION_TYPE = "remoteConfigurations"
        const val KEY_PIPES_ENDPOINT_TYPE = "pipesEndpoints"

        /*
         * Deprecated, kept for compatibility with RN code
         */
        const val KEY_STYLES_TYPE = "styles"
    }
}
