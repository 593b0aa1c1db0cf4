/*
 * Boots the application the manifest names under Robolectric, against a local static file server,
 * and checks what startup leaves behind. The RemoteInfoFetcher and XRayPlugin plugins must exist
 * and the device id must be in session storage. Once the asynchronous ready hook has finished, the
 * subscription, the cached endpoints and the default layout id must also be stored.
 */
package com.calletro.app

import com.calletro.loader.LoaderCache
import com.calletro.plugin.remoteinfo.RemoteInfoFetcher
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import platform.StaticFileServer
import java.io.File

/** The app as the manifest names it (other tests run on a plain Application). */
@RunWith(RobolectricTestRunner::class)
@Config(application = CalletroApplication::class)
class CalletroApplicationTest {

    @Test
    fun startCreatesPluginsLoadsDataThenRunsTheReadyHook() {
        val app = RuntimeEnvironment.getApplication()
        // Confirms that the manifest itself names this class, so the real startup path is the one
        // being run.
        assertEquals(CalletroApplication::class.java.name, app.packageManager.getApplicationInfo(app.packageName, 0).className)
        assertTrue(PluginManager.getInstance().plugins.any { it is RemoteInfoFetcher })
        assertTrue(PluginManager.getInstance().plugins.any { it is XRayPlugin })
        assertEquals("local-device", SessionStorage.get("device_id"))

        // Data loading finishes after onCreate returns, so the test polls for up to ten seconds
        // until the subscription key appears.
        val deadline = System.currentTimeMillis() + 10_000
        while (SessionStorage.get("subscription") == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("free", SessionStorage.get("subscription"))
        assertNotNull(LoaderCache.default.getCached("endpoints"))
        assertEquals("home", LocalStorage.get("default_layout_id"))
    }

    companion object {
        private lateinit var server: StaticFileServer

        @BeforeClass
        @JvmStatic
        fun startPlatform() {
            // Runs for the whole class, before each test's application is created, and serves the
            // stub files on a fixed port.
            server = StaticFileServer(File("stubs/platform/files"), 18473)
        }

        @AfterClass
        @JvmStatic
        fun stopPlatform() = server.close()
    }
}
