/*
 * Checks that PlayerDependencyPluginManager forwards player callbacks to the receiver plugins that
 * PluginManager created. With no plugins, finishing a play item answers false. After plugins are
 * loaded and the Youbora agent is configured, create, progress and routed events reach it,
 * finishing answers true, and a second dismiss finds no router.
 */
package com.calletro.plugin_manager

import android.view.View
import com.calletro.analytics.youbora.YouboraAnalyticsAgent
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.util.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import testutil.TestSender
import testutil.usePlugins
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
class PlayerDependencyPluginManagerTest {

    /**
     * Collects every error flag the completion listener receives, so the test sees both how often
     * it was called and with what.
     */
    private fun finish(sender: TestSender) = mutableListOf<Boolean>().also { answers ->
        PlayerDependencyPluginManager.playerDidFinishPlayItem(sender, object : PlayerEventCompletionListener {
            override fun onFinish(error: Boolean) {
                answers += error
            }
        })
    }

    @Test
    fun callsReachTheReceiverPluginsThatPluginManagerCreated() {
        val context = RuntimeEnvironment.getApplication()
        AppContext.set(context)
        val manager = PluginManager.getInstance()
        val sender = TestSender(View(context), Any())
        usePlugins()
        // Before plugins are loaded, the listener is called once with false.
        assertEquals(listOf(false), finish(sender))

        manager.loadPlugins(context)
        val youbora = manager.plugins.filterIsInstance<YouboraAnalyticsAgent>().single()
        youbora.setParams(mapOf("account_code" to "acc"))
        youbora.initializeAnalyticsAgent(context)
        PlayerDependencyPluginManager.playerDidCreate(sender)
        PlayerDependencyPluginManager.playerProgressUpdate(sender, 1000, 5000)
        youbora.logEvent("player_pause", TreeMap(mapOf("link" to "http://media/2")))
        // The pause is logged through the router that was created for this sender.
        assertTrue(ShadowLog.getLogsForTag(YouboraAnalyticsAgent.TAG).any { it.msg.startsWith("pause") })
        // With Youbora loaded, the listener is still called once, now with true.
        assertEquals(listOf(true), finish(sender))

        PlayerDependencyPluginManager.playerDidDismiss(sender)
        // The first dismiss removes the router, so the second one logs that none exists.
        PlayerDependencyPluginManager.playerDidDismiss(sender)
        assertTrue(ShadowLog.getLogsForTag(YouboraAnalyticsAgent.TAG).any { it.msg.startsWith("Router for player instance does not exist") })
    }
}
