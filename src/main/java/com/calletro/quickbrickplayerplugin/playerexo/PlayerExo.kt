/*
 * Wraps a single ExoPlayer behind the IPlayer interface and drives it from an entry map. open
 * validates the entry, takes an offline item if one matches, or else builds an HLS, DASH,
 * progressive or auto-detected source with optional DRM. It then merges external tracks, wraps the
 * result for ads, prepares it and may start a notification service. attach and detach bind a
 * PlayerView and an event listener. The class also listens to the player itself to reset live
 * position, resume after audio focus returns and recover from falling behind the live window. For
 * live content, positions and seeks are offsets from the live edge, kept in step by
 * lastTimelineUpdate. Most calls that change the player go through verifyMainThread, which may run
 * them later on the main thread.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.ViewGroup

import ads.AdEventListener
import ads.AdsMediaSourceBuilder

import com.calletro.quickbrickplayerplugin.QuickBrickPlayerPlugin
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.quickbrickplayerplugin.playerexo.utility.MediaSessionTracker
import com.calletro.quickbrickplayerplugin.playerexo.utility.NotificationMediaControlsHelper
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.calletro.util.StringUtil
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize

import extensions.getMap
import extensions.getString

import java.util.UUID

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import offline.OfflineSources

import streaming.DashManifestCustomizer
import streaming.StreamTypes

import trackselection.ExternalTrackSources
import trackselection.TrackSelectionController

import trackstate.TracksState

/**
 * Owns one ExoPlayer for its whole life; the player is created at construction and only released,
 * never rebuilt.
 */
class PlayerExo(private val context: Context) : IPlayer, NotificationMediaControlsHelper.IEntryProvider,
    Player.Listener {

    companion object {
        const val TAG = "PlayerExo"

        /**
         * Builds an already active session that declares play, pause, seek, fast-forward, rewind
         * and skip-to-previous actions. setMediaButtonReceiver(null) clears any media button
         * PendingIntent, so buttons reach only this active session.
         */
        fun createMediaSession(context: Context): MediaSessionCompat {
            val stateBuilder = PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SEEK_TO or
                        PlaybackStateCompat.ACTION_FAST_FORWARD or
                        PlaybackStateCompat.ACTION_REWIND or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                )


            return MediaSessionCompat(context, "MediaSession").apply {
                setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

                setMediaButtonReceiver(null)

                setPlaybackState(stateBuilder.build())

                isActive = true
            }
        }

        /**
         * Only logs a warning with the caller's stack trace; it never throws, so off-thread calls
         * still go ahead.
         */
        fun assertMainThread() {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                APLogger.warn(
                    TAG,
                    "Player api executed not from the Main thread ${Throwable().stackTraceToString()}"
                )
            }
        }

        /**
         * On the main thread the block runs at once; elsewhere it is posted to the Main
         * dispatcher, so the caller returns before the block has run and must not read its effects
         * right away.
         */
        fun verifyMainThread(block: () -> Unit) {
            when (Looper.getMainLooper()) {
                Looper.myLooper() -> block()
                else -> {
                    assertMainThread()
                    GlobalScope.launch(Dispatchers.Main) { block() }
                }
            }
        }
    }

    /**
     * Set by open and read by the metadata provider, createMediaSource, addExternalSources and the
     * ads builder, several of which require it to be non-null.
     */
    override var entry: Map<String, Any?>? = null
    private var sourceUrl: String? = null
    override var adsUrl: String? = null
    override var mediaSource: MediaSource? = null
    private var headers: Map<String, String>? = null
    private var nowPlayingEnabled: Boolean = false
    /**
     * Cleared by every prepareSource and set after the first live reset in onIsLoadingChanged, so
     * the reset happens once per prepared source.
     */
    private var initialLiveResetDone = false
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    private var userAgent = Util.getUserAgent(context, OSUtil.getApplicationName())

    private val trackSelector = TrackSelectionController(this, context, bandwidthMeter)

    /**
     * Declared before player on purpose: createPlayer reads mediaSession, mediaSessionTracker and
     * trackSelector during property initialization, and moving it below would give it null.
     */
    override var mediaSession: MediaSessionCompat? = createMediaSession(context)
    private val mediaSessionTracker = MediaSessionTracker()

    private val player = createPlayer()
    private var notificationManager: PlayerNotificationManager? = null
    private var notificationListener: PlayerNotificationManager.NotificationListener? = null
    private var eventListener: IPlayer.CombinedEventListener? = null
    private var playerView: PlayerView? = null

    /**
     * When true, validateEntry throws on a bad entry; when false it only logs.
     */
    private var throwOnError: Boolean = true

    /**
     * While false, seeks on live content are ignored, and play and enableLiveSeeking(false) snap
     * live playback to the live edge.
     */
    private var liveSeekEnabled: Boolean = false

    /**
     * Forwards ad events with the current content position; events are dropped while no listener
     * is attached.
     */
    private val adEventForwarder = object : AdEventListener {
        override fun onAdEvent(adEvent: VideoPlayerEvent, adInfo: Map<String, Any>) {
            eventListener?.sendAdEvent(adEvent, adInfo, contentPosition)
        }
    }

    /**
     * True only while a transient audio focus loss interrupted a playing session; it makes
     * playback resume when the suppression ends.
     */
    private var resumeAfterSuppression: Boolean = false

    /**
     * elapsedRealtime of the last timeline change or live seek, and -1 after open; the live
     * currentPosition estimate counts time from it.
     */
    private var lastTimelineUpdate: Long = -1

    /**
     * State is reset before validateEntry, which fills sourceUrl, adsUrl and headers, so every
     * later step sees the new entry's values.
     */
    override fun open(entry: Map<String, Any?>) {
        this.entry = entry
        lastTimelineUpdate = -1
        resumeAfterSuppression = false
        validateEntry()

        val sourceUri = Uri.parse(sourceUrl)
        // An offline download is looked up first by entry id, then by URI; when one is found, the
        // DRM and stream type logic below is skipped.
        val mediaItem = entry["id"]?.toString()?.let {
            OfflineSources.findById(it)
        } ?: OfflineSources.findByUri(sourceUri)

        verifyMainThread {
            val dataSourceFactory = createHttpDataSourceFactory()

            // Elvis binds to the right, so a found offline item wins outright. Without one, a
            // non-empty DRM map builds a DRM manager. When that yields null (unknown scheme or no
            // license URL), the clear source is built instead.
            val src = mediaItem ?: entry
                .let { EntryHelpers.getDrm(it) }
                .takeUnless { it.isNullOrEmpty() }
                ?.let { createDrmManager(it, dataSourceFactory) }
                ?.let { createMediaSource(sourceUri, dataSourceFactory, it) }
                ?: createMediaSource(sourceUri, dataSourceFactory)

            prepareSource(src, dataSourceFactory)

            // Does nothing unless now-playing was enabled before open.
            startNotifications()
        }
    }

    /**
     * The factory is picked from the URL and content.type: HLS first, then DASH with a custom
     * manifest parser, then progressive, else auto-detection. A DRM manager, when given, is
     * attached to whichever factory was picked.
     */
    private fun createMediaSource(
        sourceUri: Uri,
        dataSourceFactory: HttpDataSource.Factory,
        drmSessionManager: DefaultDrmSessionManager? = null
    ): MediaSource {
        val content = entry?.getMap("content")
        val contentType = content?.get("type") as? String
        val url = sourceUri.toString()
        return when {
            StreamTypes.isHls(url, contentType) -> HlsMediaSource.Factory(dataSourceFactory)
            StreamTypes.isDash(url, contentType) -> DashMediaSource.Factory(dataSourceFactory)
                .apply { setManifestParser(DashManifestCustomizer()) }
            StreamTypes.isProgressive(sourceUri, contentType) -> ProgressiveMediaSource.Factory(dataSourceFactory)
            else -> AutoStreamFactory(dataSourceFactory)
        }.apply {
            drmSessionManager?.also { manager -> setDrmSessionManagerProvider { manager } }
        }.createMediaSource(MediaItem.fromUri(sourceUri))
    }

    /**
     * Seek back and forward steps are 10000 ms, and passing true to setAudioAttributes lets the
     * player manage audio focus itself. Setting playWhenReady makes any prepared source start at
     * once.
     */
    private fun createPlayer(): ExoPlayer {
        assertMainThread()

        val renderersFactory = DefaultRenderersFactory(context)
        return ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(
                trackSelector.selector
            )
            .setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(10000)
            .build()
            .apply exoPlayer@{
                mediaSession?.also {
                    MediaSessionConnector(it).apply {
                        setPlayer(
                            mediaSessionTracker.trackPlayer(this@exoPlayer)
                        )
                        // The provider reads entry on each call, so metadata follows whichever
                        // entry is currently open.
                        setMediaMetadataProvider {
                            EntryHelpers.createMediaMetadata(entry)
                        }
                    }
                }
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    true
                ) // handle audio focus

                // Registers this object for player callbacks, which feed the live reset,
                // suppression and error handling below.
                addListener(this@PlayerExo)
                playWhenReady = true
                trackSelector.attachPlayer(this)
            }
    }

    /**
     * Undoes bindView: removes the listener, detaches the tracker and clears the view's player.
     */
    private fun unbindView() {
        eventListener?.also { player.removeListener(it) }
        playerView?.also {
            mediaSessionTracker.detachView(it)
        }
        playerView?.player = null
    }

    /**
     * Needs entry to be non-null, which open guarantees. Example: two external tracks with one
     * failing give MergingMediaSource(main, track); if all fail or none exist, the main source
     * comes back unchanged.
     */
    private fun addExternalSources(
        mediaSource: MediaSource,
        dataSourceFactory: HttpDataSource.Factory
    ): MediaSource {
        return EntryHelpers.getExternalTracks(entry!!)
            ?.takeIf { it.isNotEmpty() }
            ?.mapNotNull { ExternalTrackSources.createMediaSource(it, dataSourceFactory) }
            ?.toMutableList()
            ?.takeIf { it.isNotEmpty() }
            ?.apply { add(0, mediaSource) }
            ?.let { MergingMediaSource(*it.toTypedArray()) }
            ?: mediaSource
    }

    /**
     * userAgent and headers are read here, so setUserAgent and new entry headers apply only to
     * factories built by later open calls. Headers become default request properties on every
     * request.
     */
    private fun createHttpDataSourceFactory(): HttpDataSource.Factory {
        val dataSourceFactoryBuilder = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setTransferListener(bandwidthMeter)

        headers?.also { httpHeaders ->
            dataSourceFactoryBuilder.setDefaultRequestProperties(httpHeaders.asSequence().map { it.key to it.value }
                .toMap())
        }

        return dataSourceFactoryBuilder
    }

    /**
     * Widevine is checked before PlayReady, so it wins when both keys are present. Any other keys
     * are logged and give null, and the caller falls back to a clear source.
     */
    private fun createDrmManager(
        content: HashMap<String, *>,
        dataSourceFactory: HttpDataSource.Factory
    ) =
        when {
            content.containsKey("widevine") -> C.WIDEVINE_UUID to content.getMap("widevine")!!
            content.containsKey("playready") -> C.PLAYREADY_UUID to content.getMap("playready")!!
            else -> {
                APLogger.error(TAG, "No known DRM schemes in ${content.keys.joinToString(", ")}")
                null
            }
        }?.let { (drmUuid, drm) -> createDrmSession(drmUuid!!, drm, dataSourceFactory) }

    /**
     * Runs only once per manager and only when now-playing is enabled and a session exists.
     */
    private fun startNotifications() {
        if (notificationManager != null)
            return

        if (!nowPlayingEnabled)
            return

        val session = mediaSession ?: return

        val serviceIntent = Intent(context.applicationContext, PlayerService::class.java)
        val notificationListener = object : PlayerNotificationManager.NotificationListener {
            // Only a user dismissal tears down the notification: playback pauses, the manager is
            // dropped and the service stops. Cancellations for any other reason keep the manager.
            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                if (dismissedByUser) {
                    pause()
                    NotificationMediaControlsHelper.dismissNotification()
                    notificationManager?.setPlayer(null)
                    notificationManager = null
                    context.stopService(serviceIntent)
                }
            }

            // Posted notifications are relayed to the listener set by setNotificationListener, if
            // any.
            override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                this@PlayerExo.notificationListener?.onNotificationPosted(notificationId, notification, ongoing)
            }
        }

        // The service starts before the manager exists, so it is running when the first
        // notification is posted.
        context.startService(serviceIntent)

        notificationManager = NotificationMediaControlsHelper.createNotificationManager(
            this,
            context,
            session,
            notificationListener
        )
            .apply { setPlayer(player) }
    }

    /**
     * Checks the entry, then its content map, then a non-empty content.src, and each failure logs
     * and may throw. Only on success are sourceUrl, adsUrl and headers replaced, so after a
     * failure with throwOnError false they keep their earlier values.
     */
    private fun validateEntry() {
        entry?.also { currentEntry ->
            currentEntry.getMap("content")?.also {
                it.getString("src").takeUnless { it.isNullOrEmpty() }
                    ?.also {
                        sourceUrl = it
                        adsUrl = EntryHelpers.getAdsUrl(currentEntry)
                        headers = EntryHelpers.getHeaders(currentEntry)
                    }
                    ?: run {
                        APLogger.error(TAG, "null or empty src url passed to the player")

                        if (throwOnError)
                            throw IllegalArgumentException("null or empty src url passed to the player")
                    }
            } ?: run {
                APLogger.error(TAG, "null entry content passed to the player")

                if (throwOnError)
                    throw IllegalArgumentException("null entry content passed to the player")
            }
        } ?: run {
            APLogger.error(TAG, "null entry passed to the player")

            if (throwOnError)
                throw IllegalArgumentException("null entry passed to the player")
        }
    }

    /**
     * mediaSource keeps the plain source, without merged tracks or ads. Clearing
     * initialLiveResetDone lets a new live source jump to its edge once loading settles.
     */
    private fun prepareSource(src: MediaSource, dataSourceFactory: HttpDataSource.Factory) {
        mediaSource = src
        initialLiveResetDone = false

        val preparedSource = addExternalSources(src, dataSourceFactory)
        // The ad wrapper takes the attached view as its container, and gets null when no view is
        // attached at prepare time.
        val adsSource = AdsMediaSourceBuilder.build(
            preparedSource,
            entry!!,
            player,
            playerView as? ViewGroup,
            adEventForwarder
        )

        player.setMediaSource(adsSource)
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * Repeating the same view and listener is a no-op; anything else first detaches the old pair,
     * so a listener is never registered twice.
     */
    override fun attach(view: PlayerView, listener: IPlayer.CombinedEventListener) {
        if (playerView == view && eventListener == listener) {
            return
        }

        verifyMainThread {
            detach()

            playerView = view
            eventListener = listener
            bindView()
        }
    }

    override fun detach() {
        verifyMainThread {
            unbindView()

            playerView = null
            eventListener = null
        }
    }

    override fun enableAutoAudioTrackSelection(enable: Boolean) {
        trackSelector.enableAutoAudioTrackSelection(enable)
    }

    /**
     * Turning live seeking off snaps live playback to the edge at once; turning it on leaves the
     * position alone.
     */
    override fun enableLiveSeeking(enable: Boolean) {
        liveSeekEnabled = enable
        if (!enable) {
            seekToLiveEdge()
        }
    }

    /**
     * Enabling starts notifications only if none are running. Disabling tears down an existing
     * manager the same way a user dismissal does, but without pausing.
     */
    override fun enableNowPlaying(enable: Boolean) {
        nowPlayingEnabled = enable
        if (enable) {
            if (notificationManager == null) {
                startNotifications()
            }
        } else if (notificationManager != null) {
            NotificationMediaControlsHelper.dismissNotification()
            notificationManager?.setPlayer(null)
            notificationManager = null
            context.stopService(Intent(context, PlayerService::class.java))
        }
    }

    override fun enableSubtitles(enable: Boolean) {
        trackSelector.enableSubtitles(enable)
    }

    override fun ff(timeMs: Long) {
        if (!liveSeekEnabled && player.isCurrentWindowLive) {
            APLogger.warn(TAG, "Seeking on live content with liveSeekEnabled: false, ignoring")
            return
        }
        // Clamped to seekableDuration. Example: position 30000, timeMs 10000 and seekable 35000
        // seek to 35000. During an ad seekableDuration is 0, so the target becomes 0. Live, the
        // offset from the live edge shrinks, down to the edge itself.
        seekTo(if (player.isCurrentWindowLive) max(currentPosition - timeMs, 0L) else minOf(contentPosition + timeMs, seekableDuration))
    }

    /**
     * Delegates straight to the player.
     */
    override val bufferedPosition: Long
        get() = player.bufferedPosition

    override val contentPosition: Long
        get() = player.contentPosition

    override val currentPosition: Long
        get() = if (!player.isCurrentWindowLive) {
            player.currentPosition
        } else {
            // Window 0 of the current timeline is read as the live window.
            val window = Timeline.Window()
            player.currentTimeline.getWindow(0, window)
            APLogger.verbose(
                TAG,
                "content position: ${contentPosition}, current position: ${player.currentPosition}, duration: ${player.duration}, default position: ${window.defaultPositionMs}"
            )
            // live, estimate position based on the elapsed time passed since the last timeline change
            val positionDiff = SystemClock.elapsedRealtime() - lastTimelineUpdate
            // Live estimate: defaultPositionMs = 20000, currentPosition = 18000 and 3000 ms
            // elapsed since the last timeline change give 5000. Negative results are clamped to 0.
            max(
                window.defaultPositionMs - player.currentPosition + positionDiff,
                0L
            )
        }

    override val duration: Long
        get() = player.duration

    override val isCurrentWindowLive: Boolean
        get() = player.isCurrentWindowLive

    override val isPlaying: Boolean
        get() = player.isPlaying

    override val isPlayingAd: Boolean
        get() = player.isPlayingAd

    /**
     * Zero during ads or when the window can't be seeked, so ff then clamps its target to 0;
     * otherwise it is the content duration.
     */
    override val seekableDuration: Long
        get() = if (player.isPlayingAd || !player.isCurrentWindowSeekable) 0 else player.contentDuration

    override val tracksState: TracksState
        get() = trackSelector.tracksState

    override val playWhenReady: Boolean
        get() = player.playWhenReady

    override val playerImpl: Any
        get() = player

    override val videoFormat: Format?
        get() = player.videoFormat

    /**
     * True only off TV, for audio-only media, with a now-playing notification keeping a foreground
     * service alive.
     */
    override fun canPlayInBackground() = !OSUtil.isTv() &&
        // no video output
        player.videoFormat == null &&
        // background playback handled by the foreground service
        notificationManager != null

    /**
     * Loading is treated as settled when it stops, and at that point a live source gets one jump
     * to its edge. When live seeking is enabled, seekToLiveEdge does nothing, but the flag is
     * still set.
     */
    override fun onIsLoadingChanged(isLoading: Boolean) {
        super.onIsLoadingChanged(isLoading)
        if (!isLoading && isCurrentWindowLive && !isPlayingAd && !initialLiveResetDone) {
            APLogger.info(TAG, "Performing initial live position reset")
            seekToLiveEdge()
            initialLiveResetDone = true
        }
    }

    /**
     * Any request to play cancels a pending automatic resume.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        if (playWhenReady) {
            resumeAfterSuppression = false
        }
    }

    /**
     * Example: focus is lost while playing, so the flag becomes true; when the reason returns to
     * NONE, play() resumes. That play also sets playWhenReady, which clears the flag through
     * onPlayWhenReadyChanged.
     */
    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason)
        APLogger.info(TAG, "OnPlaybackSuppressionReasonChanged: $playbackSuppressionReason")
        when (playbackSuppressionReason) {
            Player.PLAYBACK_SUPPRESSION_REASON_NONE -> {
                if (resumeAfterSuppression) {
                    play()
                }
            }

            Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> {
                // remember whether playback should resume once the suppression ends
                resumeAfterSuppression = playWhenReady
            }

            else -> {}
        }
    }

    /**
     * Only falling behind the live window is recovered here, by jumping to the default position
     * and preparing again. Other errors reach the event listener, which bindView registered on the
     * player directly.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW == error.errorCode) {
            player.seekToDefaultPosition()
            player.prepare()
        }
    }

    /**
     * Resets the reference time for the live position estimate.
     */
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        super.onTimelineChanged(timeline, reason)
        lastTimelineUpdate = SystemClock.elapsedRealtime()
    }

    /**
     * Not a Player.Listener override: it takes a TracksState and relays it to the attached
     * listener, if any.
     */
    fun onTracksChanged(tracksState: TracksState) {
        eventListener?.onTracksChanged(tracksState)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // not handled
    }

    override fun pause() {
        verifyMainThread {
            player.playWhenReady = false
        }
    }

    /**
     * On live content with live seeking disabled, play first snaps to the live edge, so resuming
     * never continues from a stale point.
     */
    override fun play() {
        verifyMainThread {
            seekToLiveEdge()
            player.playWhenReady = true
        }
    }

    /**
     * player is a val and is never recreated, so this instance can't play again after release.
     */
    override fun release() {
        verifyMainThread {
            // The notification is dismissed, and its service stopped, before the player and
            // session are released.
            NotificationMediaControlsHelper.dismissNotification()
            if (notificationManager != null) context.stopService(Intent(context, PlayerService::class.java))
            notificationManager = null
            player.release()
            mediaSession?.release()
        }
    }

    override fun rw(timeMs: Long) {
        if (!liveSeekEnabled && player.isCurrentWindowLive) {
            APLogger.warn(TAG, "Seeking on live content with liveSeekEnabled: false, ignoring")
            return
        }
        // Clamped at 0. Example: position 4000 and timeMs 10000 seek to 0. Live, the offset from
        // the live edge grows.
        seekTo(if (player.isCurrentWindowLive) currentPosition + timeMs else max(contentPosition - timeMs, 0L))
    }

    /**
     * For live content positionMs is an offset behind the live edge, so 0 means the edge itself.
     */
    override fun seekTo(positionMs: Long) {
        verifyMainThread {
            if (!player.isCurrentWindowLive) {
                player.seekTo(positionMs)
            } else if (!liveSeekEnabled) {
                APLogger.warn(TAG, "Seeking on live content with liveSeekEnabled: false, ignoring")
            } else {
                // live: the position is an offset from the live edge
                seekLive(positionMs)
            }
        }
    }

    /**
     * Example: defaultPositionMs 20000 and positionMs 5000 give a seek to 15000; positionMs 0 goes
     * to the default position.
     */
    private fun seekLive(positionMs: Long) {
        if (positionMs == 0L) {
            // seek to the default position of the live window
            player.seekToDefaultPosition()
        } else {
            val window = Timeline.Window()
            player.currentTimeline.getWindow(0, window)
            // compensate offset from live edge using default position as reference
            player.seekTo(window.defaultPositionMs - positionMs)
        }

        // reset the reference point used to estimate the live position
        lastTimelineUpdate = SystemClock.elapsedRealtime()
    }

    /**
     * Acts only on live content while live seeking is disabled; in every other case it does
     * nothing.
     */
    private fun seekToLiveEdge() {
        if (!liveSeekEnabled && player.isCurrentWindowLive) {
            APLogger.debug(TAG, "Seeking live content to live edge")
            player.seekToDefaultPosition()
        }
    }

    override fun selectAudioTrackById(trackId: String) {
        trackSelector.selectAudioTrackById(trackId)
    }

    override fun selectTextTrackById(trackId: String) {
        trackSelector.selectTextTrackById(trackId)
    }

    override fun selectVideoTrackById(trackId: String?) {
        trackSelector.selectVideoTrackById(trackId)
    }

    override fun setAudioLanguage(language: String?) {
        trackSelector.setAudioLanguage(language)
    }

    /**
     * Volume is set to 0 or 1, so muting does not keep any earlier volume level.
     */
    override fun setMuted(enable: Boolean) {
        player.volume = if (enable) 0F else 1F
    }

    /**
     * Routes through play and pause so live-edge snapping and main-thread dispatch apply.
     */
    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (playWhenReady) {
            play()
        } else {
            pause()
        }
    }

    override fun setTextLanguage(language: String?) {
        trackSelector.setTextLanguage(language)
    }

    /**
     * Takes effect only for data sources built by later open calls.
     */
    override fun setUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }

    /**
     * Only the speed is set; pitch keeps the PlaybackParameters default.
     */
    override fun setVideoRate(rate: Float) {
        PlaybackParameters(rate)
            .let { player.setPlaybackParameters(it) }
    }

    /**
     * Pauses and rewinds to 0, then dismisses the notification and stops the service; the player
     * stays prepared.
     */
    override fun stop() {
        verifyMainThread {
            player.playWhenReady = false
            player.seekTo(0)
            NotificationMediaControlsHelper.dismissNotification()
            context.stopService(Intent(context, PlayerService::class.java))
        }
    }

    /**
     * Receives every notification the manager posts, relayed by the listener built in
     * startNotifications.
     */
    fun setNotificationListener(notificationListener: PlayerNotificationManager.NotificationListener) {
        this.notificationListener = notificationListener
    }

    /**
     * The event listener is added as a player listener, so it gets all player callbacks directly;
     * the view and the session tracker are then bound to the player.
     */
    private fun bindView() {
        eventListener?.also { player.addListener(it) }
        playerView?.also {
            it.player = player
            mediaSessionTracker.attachView(it)
        }
    }

    private fun createDrmSession(
        drmUuid: UUID,
        drm: Map<String, Any?>?,
        dataSourceFactory: HttpDataSource.Factory
    ): DefaultDrmSessionManager? {
        // license_url is required; without it no DRM manager is built and the caller falls back to
        // a clear source.
        val licenseUrl = drm
            ?.let { it["license_url"] }
            ?.toString()

        if (licenseUrl == null) {
            APLogger.error(TAG, "Missing ksm_server_url key")
            return null

        } else {
            val drmCallback = HttpMediaDrmCallback(
                licenseUrl,
                dataSourceFactory
            )

            // extensions.custom_data, when present, is sent as a customdata property on every
            // license request, whether or not integration is set.
            val extensions = drm?.get("extensions") as? Map<String, Any?>
            extensions?.also {
                val integration = extensions["integration"] as String?
                val customData = extensions["custom_data"] as String?

                customData?.also {
                    if (integration.isNullOrEmpty()) {
                        APLogger.error(
                            TAG,
                            "DRM integration type is missing, but custom_data is present, assuming KeyOS"
                        )
                    }

                    drmCallback.setKeyRequestProperty("customdata", customData)
                }
            }

            // A single-session manager with a media DRM instance created right away for the chosen
            // scheme UUID.
            return DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(
                    drmUuid,
                    ExoMediaDrm.AppManagedProvider(
                        FrameworkMediaDrm.newInstance(
                            drmUuid
                        )
                    )
                )
                .setMultiSession(false)
                .build(drmCallback)
        }
    }

    /**
     * False when the plugin configuration or its stop_playback_on_task_removal key is missing.
     */
    private fun shouldStopOnTaskRemoval() =
        QuickBrickPlayerPlugin
            .getPluginConfiguration()?.get("stop_playback_on_task_removal")?.let { StringUtil.booleanValue(it) }
            ?: false
}
