/*
 * Exercises PlayerExo under Robolectric. Each test opens an entry map, shapes the media source the
 * player built for it, and then drains or advances the main looper so playback runs. It then
 * checks the ExoPlayer state and the TracksState updates. setUp gives every test a new player
 * attached to a PlayerView whose listener appends each tracks update to states, so assertions read
 * the latest one with states.last().
 */
package com.calletro.quickbrickplayerplugin.playerexo

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.util.AppContext
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import trackstate.TracksState
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerExoTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var player: PlayerExo
    private val exo get() = player.playerImpl as ExoPlayer
    private val states = mutableListOf<TracksState>()

    @Before
    fun setUp() {
        AppContext.set(context)
        player = PlayerExo(context)
        player.attach(PlayerView(context), object : IPlayer.CombinedEventListener {
            override fun onTracksChanged(tracksState: TracksState) {
                states += tracksState
            }
        })
    }

    /**
     * Extras are spread into the content map, not the top level, so drm and headers sit next to
     * src and type. The id is always e1, and the offline file name relies on that.
     */
    private fun entry(src: String?, type: String? = null, vararg extra: Pair<String, Any?>) =
        mapOf("id" to "e1", "title" to "Film", "content" to mapOf("src" to src, "type" to type, *extra))

    /**
     * The loading block is applied to the source the player just built before idle() drains the
     * main looper. Duration, formats or liveness are therefore in place when the queued playback
     * work runs. The same source is returned for type and DRM checks.
     */
    private fun open(entry: Map<String, Any?>, loading: MediaSource.() -> Unit = {}): MediaSource {
        player.open(entry)
        player.mediaSource!!.loading()
        idle()
        return player.mediaSource!!
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun sourcesFollowTheContentTypeThenTheUrl() {
        // With no type, the URL extension decides: m3u8 gives HLS, mpd gives DASH, and anything
        // else, extensionless included, gives a progressive source. An explicit content type
        // overrides the extension.
        assertTrue(open(entry("http://h/a.m3u8")) is HlsMediaSource)
        assertTrue(open(entry("http://h/a.m3u8", "application/dash+xml")) is DashMediaSource)
        assertTrue(open(entry("http://h/a.mpd")) is DashMediaSource)
        assertTrue(open(entry("http://h/a.mp4")) is ProgressiveMediaSource)
        assertTrue(open(entry("http://h/stream")) is ProgressiveMediaSource)

        val drm = mapOf(
            "playready" to mapOf("license_url" to "http://lic/pr"),
            "widevine" to mapOf("license_url" to "http://lic/wv", "extensions" to mapOf("custom_data" to "cd"))
        )
        // Both Playready and Widevine are offered and the manager uses Widevine. The custom_data
        // extension becomes a customdata key request property, and the content headers become the
        // HTTP factory's default request properties.
        val protected = open(entry("http://h/a.mpd", null, "drm" to drm, "headers" to mapOf("X-Token" to "t")))
        val manager = protected.drmSessionManager!!
        assertEquals(C.WIDEVINE_UUID, manager.uuid)
        assertEquals("http://lic/wv", manager.callback.licenseUrl)
        assertEquals(mapOf("customdata" to "cd"), manager.callback.keyRequestProperties)
        val http = protected.dataSourceFactory as DefaultHttpDataSource.Factory
        assertEquals(mapOf("X-Token" to "t"), http.defaultRequestProperties)
        assertTrue(http.userAgent!!.contains("Android"))
        // A Widevine block without license_url, or a fairplay block alone, leaves the source with
        // no DRM session manager.
        assertNull(open(entry("http://h/a.mpd", null, "drm" to mapOf("widevine" to mapOf<String, Any>()))).drmSessionManager)
        assertNull(open(entry("http://h/a.mpd", null, "drm" to mapOf("fairplay" to mapOf("license_url" to "x")))).drmSessionManager)
    }

    @Test
    fun externalTracksMergeAndOfflineItemsComeFirst() {
        // Of the two external text tracks, only the one with a src reaches the tracks state; the
        // language-only one is dropped.
        val withTrack = entry("http://h/a.mp4") + ("extensions" to mapOf(
            "text_tracks" to listOf(mapOf("src" to "http://h/fr.vtt", "language" to "fr"), mapOf("language" to "xx"))
        ))
        open(withTrack) { formats += Format("v", "video/avc", width = 640, height = 360) }
        assertEquals(listOf("fr"), states.last().textTracks.map { it.format.language })
        assertEquals(1, states.last().videoTracks.size)

        // A file named after the entry id under filesDir/offline makes the player open that local
        // file instead of the remote src.
        File(context.filesDir, "offline").mkdirs()
        File(context.filesDir, "offline/e1").writeText("media")
        assertEquals(Uri.fromFile(File(context.filesDir, "offline/e1")), open(entry("http://h/a.mp4")).mediaItem.uri)
    }

    @Test
    fun entriesWithoutContentOrSrcThrow() {
        // Covers a map with no content, a null src and an empty src. Each must throw
        // IllegalArgumentException, and the loop fails on the first one accepted.
        for (bad in listOf(mapOf("id" to "x"), entry(null), entry(""))) {
            try {
                player.open(bad)
                throw AssertionError("accepted $bad")
            } catch (expected: IllegalArgumentException) {
            }
        }
        assertTrue(ShadowLog.getLogsForTag(PlayerExo.TAG).any { it.msg == "null entry content passed to the player" })
        assertTrue(ShadowLog.getLogsForTag(PlayerExo.TAG).any { it.msg == "null or empty src url passed to the player" })
    }

    @Test
    fun controlsMoveThePlayer() {
        // Playback starts on open, so five seconds of looper time put the position at 5_000. Seeks
        // clamp to the window: ff(100_000) from 5_000 stops at the 60_000 duration, and rw(70_000)
        // from 60_000 stops at 0. stop() clears playWhenReady and returns to 0 even after
        // seekTo(30_000).
        open(entry("http://h/a.mp4")) { durationMs = 60_000 }
        assertTrue(player.isPlaying)
        player.pause()
        assertFalse(exo.playWhenReady)
        player.play()
        advance(5_000)
        assertEquals(5_000, player.currentPosition)
        player.ff(100_000)
        assertEquals(60_000, player.currentPosition)
        player.rw(70_000)
        assertEquals(0, player.currentPosition)
        player.seekTo(30_000)
        player.stop()
        assertFalse(exo.playWhenReady)
        assertEquals(0, player.currentPosition)
        player.setMuted(true)
        assertEquals(0f, exo.volume)
        player.setMuted(false)
        assertEquals(1f, exo.volume)
        player.setVideoRate(1.5f)
        assertEquals(1.5f, exo.playbackParameters.speed)
    }

    @Test
    fun liveWindowsSeekFromTheLiveEdge() {
        // In a live window without live seeking, seekTo is ignored and the position stays at the
        // 60_000 live edge. Resuming after a three-second pause also lands back on the edge.
        open(entry("http://h/live.m3u8")) {
            isLive = true
            durationMs = 60_000
        }
        assertTrue(player.isCurrentWindowLive)
        player.seekTo(10_000)
        assertEquals(60_000, exo.currentPosition)
        player.pause()
        advance(3_000)
        player.play()
        assertEquals(60_000, exo.currentPosition)

        // With live seeking on, offsets count back from the live edge. seekTo(20_000) gives 60_000
        // - 20_000 = 40_000, ff(5_000) then moves to 45_000, and rw(10_000) moves to 35_000.
        player.enableLiveSeeking(true)
        player.seekTo(20_000)
        assertEquals(40_000, exo.currentPosition)
        player.ff(5_000)
        assertEquals(45_000, exo.currentPosition)
        player.rw(10_000)
        assertEquals(35_000, exo.currentPosition)

        // A behind-live-window failure on re-prepare is absorbed: the player jumps back to the
        // 60_000 edge and keeps playing.
        player.mediaSource!!.failure = PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
        exo.prepare()
        idle()
        assertEquals(60_000, exo.currentPosition)
        assertTrue(player.isPlaying)
    }

    @Test
    fun trackRequestsChangeTheNextSelection() {
        open(entry("http://h/a.m3u8")) {
            formats += listOf(
                Format("v1", "video/avc", width = 1280, height = 720), Format("v2", "video/avc", width = 640, height = 360),
                Format("a-en", "audio/mp4a", "en"), Format("a-fr", "audio/mp4a", "fr"),
                Format("t-en", "text/vtt", "en"), Format("t-fr", "text/vtt", "fr")
            )
        }
        val first = states.last()
        // Default selection picks the first audio, no text track (-1), and the first video, which
        // is the 1280x720 one.
        assertEquals(listOf(0, -1, 0), listOf(first.selectedAudioIndex(), first.selectedTextIndex(), first.selectedVideoIndex()))
        assertEquals(1280, player.videoFormat!!.width)

        // Language requests re-select by index: audio fr becomes 1 and text en becomes 0.
        // Selecting by id then gives t-fr at 1, v2 at 1 and a-en at 0.
        player.setAudioLanguage("fr")
        player.setTextLanguage("en")
        assertEquals(listOf(1, 0), listOf(states.last().selectedAudioIndex(), states.last().selectedTextIndex()))
        player.selectTextTrackById("t-fr")
        player.selectVideoTrackById("v2")
        player.selectAudioTrackById("a-en")
        assertEquals(listOf(0, 1, 1), listOf(states.last().selectedAudioIndex(), states.last().selectedTextIndex(), states.last().selectedVideoIndex()))
        // Turning subtitles off deselects text (-1), and the player's own tracksState equals the
        // last one the listener received.
        player.enableSubtitles(false)
        assertEquals(-1, states.last().selectedTextIndex())
        assertEquals(states.last(), player.tracksState)
    }

    @Test
    fun nowPlayingNotificationAndSession() {
        open(entry("http://h/a.mp4") + ("title" to "Evening news"))
        // Enabling now playing starts PlayerService and posts one notification whose title, like
        // the session metadata title, comes from the entry.
        player.enableNowPlaying(true)
        idle()
        assertEquals(PlayerService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("Evening news", shadowOf(notification).contentTitle)
        assertEquals("Evening news", sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))

        // Firing the notification's delete intent pauses playback, stops PlayerService and removes
        // the notification.
        notification.deleteIntent.send()
        idle()
        assertFalse(exo.playWhenReady)
        assertEquals(PlayerService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())

        // Re-enabling posts the notification again without idling, and disabling stops the
        // service. release() clears the notification, stops the service and leaves ExoPlayer idle.
        player.enableNowPlaying(true)
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        player.enableNowPlaying(false)
        assertEquals(PlayerService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        player.enableNowPlaying(true)
        player.release()
        idle()
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        assertEquals(PlayerService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        assertEquals(com.google.android.exoplayer2.Player.STATE_IDLE, exo.playbackState)
    }

    /** The session's metadata; Robolectric's media controller does not read it back from the session. */
    private fun sessionMetadata(): MediaMetadataCompat {
        // Reads the private mImpl field and the API 21 implementation's mMetadata field by
        // reflection. Class.forName or getDeclaredField throws if those names are absent from the
        // support library in use.
        val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(player.mediaSession)
        return Class.forName(MediaSessionCompat::class.java.name + "\$MediaSessionImplApi21").getDeclaredField("mMetadata").apply { isAccessible = true }.get(impl) as MediaMetadataCompat
    }
}
