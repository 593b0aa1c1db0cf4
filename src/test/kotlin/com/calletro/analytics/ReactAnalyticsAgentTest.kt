/*
 * Checks that ReactAnalyticsAgent emits each logged event to JS on the channel analytics:<plugin
 * name>:logEvent, with event and data fields. Events are dropped after disable until a plugin
 * model is set again, and nothing is emitted once the shared react context is cleared.
 */
package com.calletro.analytics

import com.calletro.analytics.react.ReactAnalyticsAgent
import com.calletro.plugin_manager.Plugin
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TreeMap

@RunWith(RobolectricTestRunner::class)
class ReactAnalyticsAgentTest {

    @Test
    fun eventsReachJsOnThePluginChannelWhileEnabled() {
        val react = ReactApplicationContext(RuntimeEnvironment.getApplication())
        // The context is a shared companion property, so it is set before logging and cleared near
        // the end to show that events need it.
        ReactAnalyticsAgent.reactContext = react
        val agent = ReactAnalyticsAgent()
        agent.setPluginModel(Plugin("x", null, null))

        agent.logEvent("opened")
        agent.logEvent("played", TreeMap(mapOf("id" to "7")))
        agent.disable()
        agent.logEvent("dropped")
        // Setting the plugin model again re-enables the agent after disable, so "again" is
        // emitted.
        agent.setPluginModel(Plugin("x", null, null))
        agent.logEvent("again")
        ReactAnalyticsAgent.reactContext = null
        agent.logEvent("no context")

        assertEquals(
            listOf(
                listOf("emit", "analytics:x:logEvent", mapOf("event" to "opened", "data" to null)),
                listOf("emit", "analytics:x:logEvent", mapOf("event" to "played", "data" to mapOf("id" to "7"))),
                listOf("emit", "analytics:x:logEvent", mapOf("event" to "again", "data" to null))
            ),
            react.emitted.map { listOf(it[0], it[1], (it[2] as ReadableMap).toHashMap()) }
        )
    }
}
