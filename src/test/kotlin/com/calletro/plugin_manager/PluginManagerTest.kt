package com.calletro.plugin_manager

import com.calletro.plugin.remoteinfo.RemoteInfoFetcher
import com.calletro.session.SessionStorage
import com.calletro.util.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PluginManagerTest {

    @Test
    fun createsTheShippedPluginsAndRunsTheirHooksInOrder() {
        val context = RuntimeEnvironment.getApplication()
        AppContext.set(context)
        val manager = PluginManager.getInstance()
        manager.loadPlugins(context)
        assertTrue(manager.plugins.any { it is RemoteInfoFetcher })

        val steps = mutableListOf<String>()
        manager.runStartupHooks(context) {
            steps += "startup:" + SessionStorage.get("device_id")
            manager.runApplicationReadyHooks(context) { steps += "ready" }
        }
        assertEquals(listOf("startup:local-device", "ready"), steps)
    }
}
