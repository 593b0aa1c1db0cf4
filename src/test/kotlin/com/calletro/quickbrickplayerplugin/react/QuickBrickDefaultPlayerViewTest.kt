/*
 * Drives QuickBrickDefaultPlayerView the way React Native does: through the manager's createView
 * and updateProperties, and through the module's tag-based calls, against whatever player
 * PlayerHolder currently holds. Tests check three outputs: the receiveEvent events for view tag
 * 11, the string log a receiver plugin builds from its callbacks, and the ExoPlayer state.
 * usePlugins installs the receiver and a Youbora agent before any view is made, and the real
 * activity lets destroy exercise teardown.
 */
package com.calletro.quickbrickplayerplugin.react

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.calletro.analytics.youbora.YouboraAnalyticsAgent
import com.calletro.analytics.youbora.routers.ExoPlayerRouter
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.util.AppContext
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.text.Cue
import holder.PlayerHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.usePlugins
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuickBrickDefaultPlayerViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val react = ReactApplicationContext(app).apply { currentActivity = activity.get() }
    private val manager = QuickBrickDefaultPlayerManager()
    private val calls = mutableListOf<String>()
    private val youbora = YouboraAnalyticsAgent().apply { setParams(mapOf("account_code" to "acc")) }
    /**
     * Holds the completion listener from playerDidFinishPlayItem so the test decides when the
     * finished item completes.
     */
    private var finishing: PlayerEventCompletionListener? = null
    private lateinit var view: QuickBrickDefaultPlayerView
    private val player get() = PlayerHolder.instance.current()!!
    private val exo get() = player.playerImpl as ExoPlayer

    private val receiver = object : PlayerReceiverPlugin {
        override fun playerDidCreate(player: PlayerSenderPlugin) {
            // Records the entry id, the ads URL the sender exposes, and whether the player object
            // is an ExoPlayer.
            calls += "create ${player.entry["id"]} ${player.senderAdsUrl} ${player.playerObject is ExoPlayer}"
        }

        override fun playerDidFinishPlayItem(player: PlayerSenderPlugin, completionListener: PlayerEventCompletionListener) {
            calls += "finish"
            finishing = completionListener
        }

        override fun playerDidDismiss(player: PlayerSenderPlugin) {
            calls += "dismiss"
        }

        override fun playerProgressUpdate(player: PlayerSenderPlugin, positionMs: Long, durationMs: Long) {
            calls += "progress $positionMs/$durationMs"
        }
    }

    @Before
    fun setUp() {
        AppContext.set(app)
        usePlugins(receiver, youbora)
    }

    @After
    fun tearDown() {
        // A test may already have destroyed the activity, so a second destroy is skipped; idle()
        // then runs any cleanup posted to the main looper.
        if (!activity.get().isDestroyed) activity.destroy()
        idle()
    }

    /** As JS renders the view: made by the manager, props set, then attached to the window. */
    private fun render(entry: Map<String, Any?>, vararg formats: Format) {
        // Tag 11 matches the filter in received(). Setting the entry prop creates the player, so
        // its media source gets a 10_000 duration and the formats before attaching and draining.
        // Attaching and draining is when the load events read them.
        view = manager.createView(11, ThemedReactContext(react, activity.get()))
        manager.updateProperties(view, mapOf("entry" to entry))
        player.mediaSource!!.apply {
            durationMs = 10_000
            this.formats += formats
        }
        activity.get().setContentView(view)
        idle()
    }

    private fun entry(id: String = "e1") = mapOf(
        "id" to id, "title" to "Film", "content" to mapOf("src" to "http://h/$id.mp4"),
        "extensions" to mapOf("ads_url" to "http://ads/vmap")
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The names of the events JS received since the last call, with the last payload of each. */
    private fun received(): Map<String, Map<String, Any?>> =
        react.emitted.filter { it[0] == "receiveEvent" && it[1] == 11 }
            .associate { it[2] as String to (it[3] as ReadableMap).toHashMap() }.also { react.emitted.clear() }

    /**
     * Unlike received(), keeps every event name in order, duplicates included, across all view
     * tags, and it also clears the buffer.
     */
    private fun names() = react.emitted.filter { it[0] == "receiveEvent" }.map { it[2] }.also { react.emitted.clear() }

    @Test
    fun playbackReachesJsAndTheDependencyPlugins() {
        // Rendering reports create once and binds the Youbora router's plugin to the activity. It
        // then emits resume with reason videoReady, load with the 10_000 duration, a 640x360
        // natural size and the audio languages, and a not-buffering event.
        render(entry(), Format("v", "video/avc", width = 640, height = 360), Format("a", "audio/mp4a", "en"))
        assertEquals(listOf("create e1 http://ads/vmap true"), calls)
        val routers = YouboraAnalyticsAgent::class.java.getDeclaredField("playerRouters").apply { isAccessible = true }.get(youbora) as Map<*, *>
        assertEquals(activity.get(), (routers.values.single() as ExoPlayerRouter).youboraPlugin.activity)
        val started = received()
        assertEquals("videoReady", started.getValue("onVideoResume")["reason"])
        val load = started.getValue("onVideoLoad")
        assertEquals(10_000L, load["duration"])
        assertEquals(mapOf("width" to 640, "height" to 360), load["naturalSize"])
        assertEquals(listOf("en"), (load["audioTracks"] as List<*>).map { (it as Map<*, *>)["language"] })
        assertEquals(false, started.getValue("onVideoBuffer")["isBuffering"])
        assertTrue(started.containsKey("onReadyForDisplay") && started.containsKey("onTracksChanged"))

        // One second of looper time yields a progress event at 1_000 and a plugin update of
        // 1000/10000.
        advance(1_000)
        assertEquals(1_000L, received().getValue("onVideoProgress")["currentPosition"])
        assertEquals("progress 1000/10000", calls.last())
        view.pause()
        // The seek event carries the position before seeking as a Double (1_000.0). The processed
        // event carries the new 4_000 as a Long.
        manager.updateProperties(view, mapOf("seek" to 4_000.0))
        view.onCues(mutableListOf(Cue("Hello")))
        val controlled = received()
        assertEquals("userRequest", controlled.getValue("onVideoPause")["reason"])
        assertEquals(1_000.0, controlled.getValue("onVideoSeek")["currentPosition"])
        assertEquals(4_000L, controlled.getValue("onVideoSeekProcessed")["currentPosition"])
        assertEquals(listOf("Hello"), controlled.getValue("onSubtitles")["subtitles"])

        // A behind-live-window failure emits no onVideoError. Any other code, here 2001, reaches
        // JS as onPlayerError error: ERROR_CODE_ followed by that code.
        player.mediaSource!!.failure = PlaybackException("late", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
        exo.prepare()
        idle()
        assertFalse(received().containsKey("onVideoError"))
        player.mediaSource!!.failure = PlaybackException("down", null, 2001)
        exo.prepare()
        idle()
        assertEquals("onPlayerError error: ERROR_CODE_2001", received().getValue("onVideoError")["error"])

        // Playing 20 seconds over a 10_000 duration ends the item: the last progress is
        // 10000/10000, then finish. onVideoEnd is held back until the plugin's completion listener
        // is called.
        exo.prepare()
        view.play()
        advance(20_000)
        assertEquals(listOf("progress 10000/10000", "finish"), calls.takeLast(2))
        assertFalse(names().contains("onVideoEnd"))
        finishing!!.onFinish(false)
        assertEquals(listOf("onVideoEnd"), names())
        // A new entry prop dismisses the old player before creating one for e2.
        manager.updateProperties(view, mapOf("entry" to entry("e2")))
        assertEquals(listOf("dismiss", "create e2 http://ads/vmap true"), calls.takeLast(2))
        val youboraPlugin = (routers.values.single() as ExoPlayerRouter).youboraPlugin

        // Destroying the activity dismisses the player and empties PlayerHolder. Once another
        // activity is created, the captured Youbora plugin no longer refers to the destroyed one.
        activity.destroy()
        assertEquals("dismiss", calls.last())
        assertNull(PlayerHolder.instance.current())
        Robolectric.buildActivity(FragmentActivity::class.java).create()
        assertNull(youboraPlugin.activity)
    }

    @Test
    fun propsReachThePlayer() {
        render(
            entry(), Format("v1", "video/avc"), Format("v2", "video/avc"), Format("a-en", "audio/mp4a", "en"),
            Format("a-fr", "audio/mp4a", "fr"), Format("t-en", "text/vtt", "en"), Format("t-fr", "text/vtt", "fr")
        )
        received()
        // One update carries mute, rate and both languages. Volume becomes 0 and speed 1.5, the
        // rate event reports 1.5 as a Float, and selection moves to audio fr (1) and text en (0).
        manager.updateProperties(view, mapOf("muted" to true, "rate" to 1.5, "audioLanguage" to "fr", "subtitlesLanguage" to "en"))
        assertEquals(0f, exo.volume)
        assertEquals(1.5f, exo.playbackParameters.speed)
        var events = received()
        assertEquals(1.5, (events.getValue("onPlaybackRateChange")["playbackRate"] as Float).toDouble(), 0.0)
        assertEquals(listOf(1, 0), listOf("selectedAudioTrack", "selectedTextTrack").map { events.getValue("onTracksChanged")[it] })

        val subtitles = view.findViewById<View>(resources.R.id.video_view).let { (it as com.google.android.exoplayer2.ui.PlayerView).subtitleView!! }
        // Ids select text t-fr, audio a-en and video v2, giving indices 1, 0 and 1. Hiding native
        // subtitles then makes the subtitle view INVISIBLE and also deselects text (-1).
        manager.updateProperties(view, mapOf("selectedTextTrack" to "t-fr", "selectedAudioTrack" to "a-en", "selectedVideoTrack" to "v2"))
        events = received()
        assertEquals(listOf(0, 1, 1), listOf("selectedAudioTrack", "selectedTextTrack", "selectedVideoTrack").map { events.getValue("onTracksChanged")[it] })
        assertEquals(View.VISIBLE, subtitles.visibility)
        manager.updateProperties(view, mapOf("showNativeSubtitles" to false))
        assertEquals(View.INVISIBLE, subtitles.visibility)
        assertEquals(-1, received().getValue("onTracksChanged")["selectedTextTrack"])

        // Leaving inline for the fullscreen state sets the fullscreen system UI flag once playback
        // starts. The nowPlaying prop posts exactly one notification.
        manager.updateProperties(view, mapOf("inline" to false, "playerState" to "fullscreen"))
        view.play()
        assertTrue(view.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        manager.updateProperties(view, mapOf("nowPlaying" to true))
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.size)

        // Live without liveSeeking, a 2_000 seek keeps the 10_000 live edge. With liveSeeking in
        // the same update, the offset counts back from the edge: 10_000 - 2_000 = 8_000.
        player.mediaSource!!.isLive = true
        exo.prepare()
        idle()
        manager.updateProperties(view, mapOf("seek" to 2_000.0))
        assertEquals(10_000, exo.currentPosition)
        manager.updateProperties(view, mapOf("liveSeeking" to true, "seek" to 2_000.0))
        assertEquals(8_000, exo.currentPosition)
    }

    @Test
    fun moduleControlsTheViewByTag() {
        render(entry())
        // The module finds the view by the same tag 11. Play and pause are checked only after the
        // main looper is drained.
        val module = QuickBrickDefaultPlayerModule(react)
        module.pause(11)
        idle()
        assertFalse(exo.playWhenReady)
        module.play(11)
        idle()
        assertTrue(exo.playWhenReady)

        module.pause(11)
        // With this app's process reported as cached, module.play leaves playback paused.
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = app.packageName
            pid = android.os.Process.myPid()
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        module.play(11)
        idle()
        assertFalse(exo.playWhenReady)

        exo.seekTo(3_000)
        // stopBackgroundPlayback takes the position from 3_000 back to 0. It returns null once the
        // activity and its player are gone.
        module.stopBackgroundPlayback()
        assertEquals(0, exo.currentPosition)
        activity.destroy()
        assertNull(module.stopBackgroundPlayback())
    }
}
