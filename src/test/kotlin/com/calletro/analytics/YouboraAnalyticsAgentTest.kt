/*
 * Drives YouboraAnalyticsAgent through configuration, router creation, routed player events,
 * stopping and resuming tracking, and dismissal, and reads the results from the lines it logs
 * under its tag. Lines holding resource= count as what the analytics service was sent, and sent()
 * clears the log so that each check sees only new lines. A plain sender gets a router fed by
 * logEvent. A sender wrapping an ExoPlayer gets an ExoPlayerRouter that follows the player's own
 * state and names the resource by the entry guid.
 */
package com.calletro.analytics

import android.app.Activity
import android.view.View
import com.calletro.analytics.youbora.YouboraAnalyticsAgent
import com.calletro.analytics.youbora.routers.ExoPlayerRouter
import com.calletro.util.AppContext
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import testutil.TestSender
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
class YouboraAnalyticsAgentTest {
    private val context = RuntimeEnvironment.getApplication()
    private val view = View(ThemedReactContext(ReactApplicationContext(context), context))
    private val agent = YouboraAnalyticsAgent()

    @Before
    fun setUp() {
        AppContext.set(context)
        ShadowLog.clear()
    }

    private fun configure(accountCode: String) {
        agent.setParams(mapOf("account_code" to accountCode, "user_identity_storage_key" to "user.id"))
        agent.initializeAnalyticsAgent(context)
    }

    /**
     * Keeps only the messages, with repeats removed, so checks ignore duplicate lines.
     */
    private fun logs() = ShadowLog.getLogsForTag(YouboraAnalyticsAgent.TAG).map { it.msg }.distinct()

    /** What the analytics service was sent since the last call. */
    private fun sent() = logs().filter { it.contains("resource=") }.map { it.substringBefore(' ') }.also { ShadowLog.clear() }

    private fun event(name: String, vararg params: Pair<String, String>) = agent.logEvent(name, TreeMap(params.toMap()))

    @Test
    fun playerRouterReportsRoutedEvents() {
        configure("acc")
        val sender = TestSender(view, Any())
        agent.playerDidCreate(sender)
        // Creating the router must resolve the configured user identity storage key without
        // logging a failure.
        assertTrue(logs().none { it.startsWith("Failed to resolve storage parameter") })

        // Duration and position arrive in milliseconds and are reported in seconds: 90500 becomes
        // duration=90.5 and 1500 becomes playhead=1.5.
        event("player_play", "duration" to "90500", "position" to "1500", "link" to "http://media/1", "name" to "Film")
        assertTrue(logs().toString(), logs().any {
            it.startsWith("start {accountCode=acc") && it.endsWith("resource=http://media/1 title=Film duration=90.5 playhead=1.5")
        })
        // A single play event sends start followed by join.
        assertEquals(listOf("start", "join"), sent())
        for (name in listOf("resume", "pause", "buffering", "buffered", "seek", "seek_end", "error", "close")) event("player_$name")
        // Event names map to service calls: buffering and buffered become bufferBegin and
        // bufferEnd, seek and seek_end become seekBegin and seekEnd, and close becomes stop.
        assertEquals(listOf("resume", "pause", "bufferBegin", "bufferEnd", "seekBegin", "seekEnd", "error", "stop"), sent())

        // Each ad start that lacks ad_id or ad_duration logs which key is missing.
        event("player_ad_start", "ad_duration" to "5")
        event("player_ad_start", "ad_id" to "a1")
        assertTrue(logs().containsAll(listOf(
            "ad_id is missing in the event player_ad_start data",
            "ad_duration is missing in the event player_ad_start data"
        )))

        // While tracking is stopped the pause is not sent; after resumeTracking only the resume
        // goes out.
        agent.stopTrackingSession(context)
        event("player_pause")
        agent.resumeTracking(context)
        event("player_resume")
        assertEquals(listOf("resume"), sent())

        // Once dismissed, the router is gone, so later events send nothing and a second dismiss
        // logs that no router exists.
        agent.playerDidDismiss(sender)
        event("player_pause")
        assertEquals(emptyList<String>(), sent())
        agent.playerDidDismiss(sender)
        assertTrue(logs().any { it.startsWith("Router for player instance does not exist") })
    }

    @Test
    fun exoPlayerRouterUsesTheEntryGuid() {
        configure("acc")
        val player = ExoPlayer.Builder(context, DefaultRenderersFactory(context)).build()
        val sender = TestSender(view, player, mapOf("extensions" to mapOf("guid" to "guid-1")))
        agent.playerDidCreate(sender)
        // A second create for the same sender logs that a router already exists, instead of
        // replacing it.
        agent.playerDidCreate(sender)
        assertTrue(logs().any { it.startsWith("Router for player instance already exist") })

        // The player's own state change reaches the service without any logEvent, and the resource
        // is the guid from the entry's extensions.
        player.playWhenReady = true
        assertTrue(logs().toString(), logs().any { it.startsWith("resume") && it.contains("resource=guid-1") })
        ShadowLog.clear()
        // The router map is private, so reflection fetches the single router's plugin in order to
        // inspect it after disable.
        val routers = YouboraAnalyticsAgent::class.java.getDeclaredField("playerRouters").apply { isAccessible = true }.get(agent) as Map<*, *>
        val youboraPlugin = (routers.values.single() as ExoPlayerRouter).youboraPlugin
        // After disable, a player change sends nothing and the plugin is not bound to a newly
        // created activity.
        agent.disable()
        player.playWhenReady = false
        assertEquals(emptyList<String>(), sent())
        Robolectric.buildActivity(Activity::class.java).create()
        assertNull(youboraPlugin.activity)
    }

    @Test
    fun withoutAnAccountCodeNothingIsTracked() {
        // An empty account code means nothing is sent for any event.
        configure("")
        agent.playerDidCreate(TestSender(view, Any()))
        event("player_play", "link" to "http://media/1")
        assertEquals(emptyList<String>(), sent())
    }
}
