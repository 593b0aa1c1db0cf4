/*
 * Runs AppDataLoader.initialize against a StaticFileServer or TestServer on port 18473 and checks
 * what lands in LoaderCache, AppData and LocalStorage. Depending on what is served, it shows which
 * layout files are fetched, and that failed fetches are logged without stopping the load.
 */
package com.calletro.ui.loaders

import com.calletro.loader.LoaderCache
import com.calletro.storage.LocalStorage
import com.calletro.util.AppContext
import com.calletro.util.AppData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import platform.StaticFileServer
import testutil.TestServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppDataLoaderTest {
    private val files = File("stubs/platform/files")

    @Before
    fun setUp() = AppContext.set(RuntimeEnvironment.getApplication())

    private fun cached(key: String) = LoaderCache.default.getCached(key)?.value

    /**
     * Blocks until the job returned by initialize completes, so the server can be closed straight
     * after.
     */
    private fun load() = runBlocking { AppDataLoader.initialize(RuntimeEnvironment.getApplication()).join() }

    @Test
    fun withoutAStoredIdTheBackCompatLayoutIsCachedAndItsIdStored() {
        // With no stored default_layout_id, the top-level layout.json is cached and home is stored
        // as the id. The cell styles come from layouts/home.
        StaticFileServer(files, 18473).use { load() }

        assertEquals(File(files, "pipes_endpoints.json").readText(), cached("endpoints"))
        assertEquals(File(files, "remote_configurations.json").readText(), AppData.getRemoteConfigurationJson())
        assertEquals("home", LocalStorage.get("default_layout_id"))
        assertEquals(File(files, "layout.json").readText(), cached(AppDataLoader.CACHE_KEY_LAYOUT))
        assertEquals(File(files, "layouts/home/cell_styles.json").readText(), cached(AppDataLoader.CACHE_KEY_CELL_STYLES))
    }

    @Test
    fun withAStoredIdBothFilesOfThatLayoutAreCached() {
        // A stored id sends both the layout and the cell styles requests to that layout's folder.
        LocalStorage.set("default_layout_id", "kids")
        StaticFileServer(files, 18473).use { load() }

        assertEquals(File(files, "layouts/kids/layout.json").readText(), cached(AppDataLoader.CACHE_KEY_LAYOUT))
        assertEquals(File(files, "layouts/kids/cell_styles.json").readText(), cached(AppDataLoader.CACHE_KEY_CELL_STYLES))
    }

    @Test
    fun failedFetchesAreLoggedAndLoadingGoesOn() {
        // Only remote configurations is served. The other fetches fail, so endpoints stay uncached
        // and no id is stored.
        TestServer(mapOf("/remote_configurations.json" to "{\"v\": 2}"), 18473).use { load() }

        assertEquals("{\"v\": 2}", AppData.getRemoteConfigurationJson())
        assertNull(cached("endpoints"))
        assertNull(LocalStorage.get("default_layout_id"))
        val messages = ShadowLog.getLogsForTag("AppDataLoader").map { it.msg }
        assertTrue(messages.toString(), messages.containsAll(listOf("Failed to cache json", "AppDataLoader cache error")))
    }
}
