/*
 * Fetches the app's startup JSON resources and stores them in the shared loader cache. The
 * DataLoader is set up with a LayoutLoader delegate; its start callback caches the pipes endpoint
 * JSON, and its remote-configuration callback caches the layout and cell-styles JSON. The layout
 * id comes from local storage; when it is absent, an id-less layout is fetched first and its own
 * id is saved and reused for the cell styles. Fetch failures are logged and not rethrown.
 */
package com.calletro.ui.loaders

import android.content.Context
import com.calletro.loader.LoaderCache
import com.calletro.storage.LocalStorage
import com.calletro.ui.loaders.utility.CellStylesJsonUrl
import com.calletro.ui.loaders.utility.JsonResourceUrlBuilder
import com.calletro.ui.loaders.utility.LayoutJsonUrl
import com.calletro.ui.loaders.utility.PipesEndpointJsonUrl
import com.calletro.util.APLogger
import com.calletro.zapp.quickbrick.loader.DataLoader
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Initializes the QuickBrick data loading of all required resources at app start
 */
internal object AppDataLoader {

    private const val TAG = "AppDataLoader"

    /**
     * The layout and cell-styles keys are the same whatever layout id is fetched.
     */
    const val CACHE_KEY_LAYOUT: String = "default_layout_id_layout"
    const val CACHE_KEY_CELL_STYLES: String = "default_layout_id_cell_style"
    const val CACHE_KEY_ENDPOINTS: String = "endpoints"

    /**
     * Initializes the layout loader which loads:
     * -pipe endpoints
     * -layout
     * -cell styles
     * and caches the files locally
     */
    @JvmStatic
    fun initialize(context: Context) = DataLoader.initialize(context, LayoutLoader())

    class LayoutLoader : DataLoader.IDataLoaderDelegate {

        override fun onStart() {
            // Catching here keeps an endpoint fetch failure from leaving onStart.
            try {
                loadPipesEndpointJson()
            } catch (e: Exception) {
                APLogger.error(TAG, "Failed to cache json", e)
            }
        }

        override fun onRemoteConfigurationAvailable(remoteConfig: JSONObject) {
            // Blocks the calling thread until caching finishes; coroutineScope makes a failure in
            // one async child cancel the other and surface in the catch below.
            runBlocking {
                try {
                    coroutineScope {
                        val layoutId = LocalStorage.get("default_layout_id")
                        // A null or empty id selects this sequential path, since the cell styles
                        // need the id read out of the fetched layout.
                        if (layoutId.isNullOrEmpty()) {
                            APLogger.warn(TAG, "Default layout id is missing, caching back compat file")
                            val json = loadLayoutJson()

                            // getString throws if the layout has no "id"; the catch below logs it
                            // and nothing is stored.
                            val id = JSONObject(json).getString("id")
                            LocalStorage.set("default_layout_id", id)

                            loadCellStylesJson(id)
                            APLogger.debug(TAG, "Cached back compat layout $id")
                            return@coroutineScope
                        }

                        // Both fetches run concurrently; awaitAll rethrows the first failure.
                        val layoutDeferred = async { loadLayoutJson(layoutId) }
                        val cellDeferred =  async { loadCellStylesJson(layoutId) }
                        awaitAll(layoutDeferred, cellDeferred)

                        APLogger.debug(TAG, "Cached default layout $layoutId")
                    }
                } catch (e: Exception) {
                    APLogger.error(TAG, "AppDataLoader cache error", e)
                }
            }
        }

        private fun loadPipesEndpointJson() {
            JsonResourceUrlBuilder().apply {
                val pipesUrl = getUrl(PipesEndpointJsonUrl())
                LoaderCache.default.fetch(pipesUrl, key = CACHE_KEY_ENDPOINTS)
            }
        }

        @Suppress("TestFunctionName")
        internal fun loadLayoutJson(id: String? = null): String {
            val builder = JsonResourceUrlBuilder()
            val layoutUrl = builder.getUrl(LayoutJsonUrl(id))
            // component1 takes the first part of the fetch result, returned as the layout JSON
            // text.
            return LoaderCache.default.fetch(layoutUrl, CACHE_KEY_LAYOUT).component1()
        }

        @Suppress("TestFunctionName")
        internal fun loadCellStylesJson(id: String? = null) {
            JsonResourceUrlBuilder().apply {
                val cellStylesUrl = getUrl(CellStylesJsonUrl(id))
                LoaderCache.default.fetch(cellStylesUrl, CACHE_KEY_CELL_STYLES)
            }
        }
    }
}
