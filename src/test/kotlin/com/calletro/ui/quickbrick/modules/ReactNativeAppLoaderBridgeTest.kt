/*
 * Calls ReactNativeAppLoaderBridge the way JS does: it passes a TestPromise and reads back its
 * value or rejection while a server on port 18473 answers. It covers each getFile type, offline
 * answers, empty bodies and switching the active layout.
 */
package com.calletro.ui.quickbrick.modules

import android.content.Context
import android.net.ConnectivityManager
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.StaticFileServer
import testutil.TestPromise
import testutil.TestServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReactNativeAppLoaderBridgeTest {
    private val files = File("stubs/platform/files")
    private val context = RuntimeEnvironment.getApplication()
    private val bridge = ReactNativeAppLoaderBridge(ReactApplicationContext(context))
    private var server: AutoCloseable? = null

    @Before
    fun setUp() {
        AppContext.set(context)
        // Clears the active layout id and any held remote configuration so values from an earlier
        // test do not carry over.
        SessionStorage.remove("active_layout_id", "calletro.v2")
        AppData.setRemoteConfigurationJson(null)
    }

    @After
    fun tearDown() {
        // Frees the fixed port for the next test.
        server?.close()
    }

    /**
     * await fails the test if the promise has not settled within ten seconds.
     */
    private fun getFile(type: String) = TestPromise().also { bridge.getFile(type, null, it) }.await()

    private fun text(path: String) = File(files, path).readText()

    @Test
    fun getFileAnswersEachType() {
        server = StaticFileServer(files, 18473)
        LocalStorage.set("default_layout_id", "kids")
        // Layout and cell styles follow default_layout_id. Remote configurations come from the
        // server until AppData holds a value, and from then on that value is answered. Styles
        // answer {} and fonts reject.
        assertEquals(text("layouts/kids/layout.json"), getFile("layout").value)
        assertEquals(text("layouts/kids/cell_styles.json"), getFile("cellStyles").value)
        assertEquals(text("pipes_endpoints.json"), getFile("pipesEndpoints").value)
        assertEquals(text("remote_configurations.json"), getFile("remoteConfigurations").value)
        AppData.setRemoteConfigurationJson("{\"held\": true}")
        assertEquals("{\"held\": true}", getFile("remoteConfigurations").value)
        assertEquals(PluginManager.getInstance().configurationsJson, getFile("pluginConfigurations").value)
        assertEquals("{}", getFile("styles").value)
        assertNotNull(getFile("fonts").rejection)
    }

    @Test
    fun offlineAnswersTheCachedCopyOrRejects() {
        server = StaticFileServer(files, 18473)
        LocalStorage.set("default_layout_id", "home")
        // Fetched once while online so the layout is cached. Cell styles never are, so offline
        // only the layout answers.
        getFile("layout")
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)

        assertEquals(text("layouts/home/layout.json"), getFile("layout").value)
        assertNotNull(getFile("cellStyles").rejection)
    }

    @Test
    fun anEmptyBodyRejects() {
        // TestServer answers the empty body with 200 and no content, and the bridge rejects
        // instead of resolving.
        server = TestServer(mapOf("/pipes_endpoints.json" to ""), 18473)
        assertNotNull(getFile("pipesEndpoints").rejection)
    }

    @Test
    fun switchLayoutCachesBothFilesAndSetsTheActiveId() {
        server = StaticFileServer(files, 18473)
        LocalStorage.set("default_layout_id", "home")

        // Switching to kids resolves true, sets the session's rivers_configuration_id and the
        // current id, leaves the default at home, and caches the kids cell styles. The id getters
        // are read without await, so they settle before returning.
        assertEquals(true, TestPromise().also { bridge.switchLayout("kids", null, it) }.await().value)
        assertEquals("kids", SessionStorage.get("rivers_configuration_id"))
        assertEquals("kids", TestPromise().also { bridge.getCurrentLayoutId(it) }.value)
        assertEquals("home", TestPromise().also { bridge.getDefaultLayoutId(it) }.value)
        assertEquals(text("layouts/kids/cell_styles.json"), getFile("cellStyles").value)

        // An unknown layout rejects, and the current id stays kids.
        assertNotNull(TestPromise().also { bridge.switchLayout("missing", null, it) }.await().rejection)
        assertEquals("kids", TestPromise().also { bridge.getCurrentLayoutId(it) }.value)
    }
}
