/*
 * A React Native video view that inflates a texture- or surface-backed layout, takes the shared
 * IPlayer from PlayerHolder's live data (creating a PlayerExo when the holder has none) and
 * attaches itself as that player's event listener. Player callbacks are turned into the
 * QuickBrickPlayer events (load, progress, buffer, pause, resume, end and others), while a cached
 * SenderPluginAdapter reports the same lifecycle to PlayerDependencyPluginManager. A one-second Rx
 * timer on the main thread, started on the first READY state, drives progress reports.
 * onAttachedToWindow starts observing the holder so onChanged can adopt a new player, and
 * onDetachedFromWindow reverses init and attach in one teardown pass.
 */
package com.calletro.quickbrickplayerplugin.react

import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.quickbrickplayerplugin.playerexo.PlayerExo
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoSize
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import helpers.EventMapBuilder
import helpers.PlayerHelpers
import holder.PlayerHolder
import resources.R
import trackstate.TracksState
import java.util.concurrent.TimeUnit

class QuickBrickDefaultPlayerView(context: Context) :
    FrameLayout(context),
    IPlayer.CombinedEventListener,
    QuickBrickPlayer,
    Observer<IPlayer> {

    companion object {
        /**
         * Decides the layout in init: true only when both the model and the manufacturer match
         * these exact strings, which selects the texture-based layout instead of the surface-based
         * one.
         */
        val isAmazonFireTv =
            Build.MODEL == "AFTT" && Build.MANUFACTURER == "Amazon"
    }

    /**
     * Measures the view with its current width and height as exact specs, then lays it out at its
     * current bounds, so child views that change after a layout pass get sized without waiting for
     * another pass from the parent.
     */
    private val layoutRunnable = run {
        Runnable { measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
            layout(left, top, right, bottom) }
    }

    @Suppress("PropertyName")
    private val PLUGIN_TAG = "QuickBrickDefaultPlayerView"

    /**
     * Shared holder whose live data carries the single player that all instances of this view use.
     */
    private lateinit var playerHolder: PlayerHolder
    private var layoutView: View? = null
    private lateinit var  playerView: PlayerView
    private var playerState: String? = null
    /**
     * Last entry passed in from React; onChanged uses it to open the same item on a player that
     * arrives later.
     */
    private var playableEntry: Map<String, Any?>? = null
    var player: IPlayer? = null
    /**
     * Last buffering state reported; setBuffering compares against it so onBuffer fires only on a
     * change.
     */
    private var buffering = false
    private var senderAdapter: SenderPluginAdapter? = null
    /**
     * One-second progress timer; created in onReady and disposed in onDetachedFromWindow.
     */
    private var progressSubscription: Disposable? = null
    /**
     * Chooses which system UI flags updateSystemUi applies; changing it takes effect on the next
     * layout, play, pause or new item.
     */
    private var inline: Boolean = true

    init {
        // The layout must be inflated and its video_view found before the player can be attached
        // to it below.
        val layout = if (isAmazonFireTv) R.layout.video_view_texture
        else R.layout.video_view_surface

        layoutView = OSUtil.getLayoutInflater(context).inflate(layout, null)
        playerView = layoutView!!.findViewById(R.id.video_view)
        addView(layoutView)

        playerHolder = PlayerHolder.instance
        // A player is created only when the holder is empty, so a second view reuses the existing
        // one; it is built on the application context so it does not hold this view's context.
        if (playerHolder.playerLiveData().value == null) {
            playerHolder.playerLiveData().value = PlayerExo(context.applicationContext)
        }

        player = playerHolder.playerLiveData().value

        // Balanced by unregister in onDetachedFromWindow.
        playerHolder.register()

        keepScreenOn = true

        // The user agent is applied only when the helper returns one.
        PlayerHelpers.userAgent()?.let { player?.setUserAgent(it) }

        val subtitlesPadding = context.resources.getDimensionPixelOffset(R.dimen.subtitles_padding)
        playerView?.subtitleView?.setPadding(
            subtitlesPadding,
            subtitlesPadding,
            subtitlesPadding,
            subtitlesPadding
        )
        // Subtitles stay hidden until showNativeSubtitles(true) is called.
        playerView?.subtitleView?.visibility = View.INVISIBLE

        player?.attach(playerView!!, this)

        updateSystemUi()
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Requires the context to be a ThemedReactContext whose current activity is a
        // LifecycleOwner; LiveData delivers its current value to a new active observer, so
        // onChanged also runs for the player already held.
        playerHolder.playerLiveData().observe((context as ThemedReactContext).currentActivity as LifecycleOwner, this)

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Plugins are told of the dismissal before the adapter is cleared; the adapter may be
        // built here just to deliver that call.
        player?.let { getOrCreateSenderAdapter(it) }?.also {
            PlayerDependencyPluginManager.playerDidDismiss(it)
        }
        clearSenderAdapter()
        progressSubscription?.dispose()
        player?.detach()
        playerHolder.playerLiveData().removeObserver(this)
        playerHolder.unregister()
        removeAllViews()
        // With player null, any later callback or adapter call falls through its null checks and
        // does nothing.
        player = null
    }

    /**
     * Posts a measure and layout pass with the current size on every layout request.
     */
    override fun requestLayout() {
        super.requestLayout()
        post(layoutRunnable)
    }

    /**
     * The emitted position is ignored; all values are read fresh from the player so they describe
     * the same moment.
     */
    private fun onProgressTick(it: Long?) {
        player?.run {
            val position = currentPosition
            val bufferedPosition = bufferedPosition
            val seekableDuration = seekableDuration
            val duration = duration
            val isCurrentWindowLive = isCurrentWindowLive
            onProgressChange(
                position,
                bufferedPosition,
                seekableDuration,
                duration,
                isCurrentWindowLive
            )
            // Plugins get the same tick as the React side, limited to position and duration.
            getOrCreateSenderAdapter(player!!)?.also {
                PlayerDependencyPluginManager.playerProgressUpdate(
                    it,
                    currentPosition,
                    duration
                )
            }
        }
    }

    /**
     * The adapter is built once and cached until clearSenderAdapter runs, or until the player's
     * media source changes (another entry or player), when the plugins are told it is dismissed.
     * It stays null, and is retried on the next call, while the player has no media source or
     * player implementation.
     */
    private fun getOrCreateSenderAdapter(player: IPlayer): SenderPluginAdapter? {
        // Identity comparison: a different media source object, even an equal one, counts as a new
        // item and dismisses the cached adapter first.
        senderAdapter?.takeIf { it.senderMediaSource !== player.mediaSource }?.also {
            PlayerDependencyPluginManager.playerDidDismiss(it)
            clearSenderAdapter()
        }
        if (senderAdapter == null) {

            val mediaSource = player.mediaSource
            // With no media source there is nothing to describe, so no adapter is cached and the
            // next call tries again.
            if (mediaSource == null) {
                return null
            }

            // The adapter also needs the inflated layout and a player implementation; without
            // either it stays null.
            layoutView?.also {
                val playerImpl = player.playerImpl
                if (playerImpl != null) {
                    senderAdapter = SenderPluginAdapter(
                        senderView = it,
                        senderMediaSource = mediaSource,
                        senderAdsUrl = player.adsUrl.orEmpty(),
                        entry = player.entry.orEmpty(),
                        pluginPlayerContainer = playerView,
                        playerObject = playerImpl
                    )
                }
            }
        }
        return senderAdapter
    }

    private fun setBuffering(buffering: Boolean) {
        // Example: true then true emits one onBuffer; a following false emits a second.
        if (this.buffering == buffering) {
            return
        }
        this.buffering = buffering
        onBuffer(player?.currentPosition ?: 0L, this.buffering)
    }

    /**
     * On TV this is always true; elsewhere it is false for audio entries, which lets the screen
     * turn off during audio playback.
     */
    private fun isInlineAllowed(entry: Map<String, Any?>?): Boolean {
        return OSUtil.isTv() || !EntryHelpers.isAudioEntry(entry)
    }

    private fun sendTracksAndLoad(player: IPlayer, playWhenReady: Boolean) {
        // Nothing is sent until the player has track state.
        player.tracksState?.also {
            val textTracks = Arguments.createArray()
            val audioTracks = Arguments.createArray()
            val videoTracks = Arguments.createArray()
            PlayerHelpers.fillTracks(it, audioTracks, textTracks, videoTracks)

            val videoFormat: Format? = player.videoFormat
            val duration: Long = player.duration
            val position: Long = player.currentPosition
            val isCurrentWindowLive: Boolean = player.isCurrentWindowLive
            val bufferedPosition: Long = player.bufferedPosition
            val seekableDuration: Long = player.seekableDuration

            onLoad(
                duration,
                position,
                seekableDuration,
                videoFormat?.width ?: 0,
                videoFormat?.height ?: 0,
                audioTracks,
                textTracks,
                videoTracks,
                isCurrentWindowLive
            )

            // A progress event follows the load event at once so the React side gets a starting
            // position before the first timer tick.
            onProgressChange(position, bufferedPosition, seekableDuration, duration, isCurrentWindowLive)

        }
    }

    /**
     * Both branches ask for short-edge display cutout handling on API 28 and later; inline mode
     * shows the system bars, while non-inline mode hides the status and navigation bars with
     * sticky immersive mode. It is reapplied on every layout, play, pause and new item so the
     * flags stay in force.
     */
    private fun updateSystemUi() {
        if (inline) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val layoutParams =
                    (context as ThemedReactContext).currentActivity?.window?.attributes
                layoutParams?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            systemUiVisibility = SYSTEM_UI_FLAG_VISIBLE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val layoutParams =
                    (context as ThemedReactContext).currentActivity?.window?.attributes
                layoutParams?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            systemUiVisibility =
                SYSTEM_UI_FLAG_LOW_PROFILE or SYSTEM_UI_FLAG_HIDE_NAVIGATION or SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    // MARK: Player callback
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        APLogger.debug(PLUGIN_TAG, "playbackParameters: ${playbackParameters.speed}")
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        APLogger.debug(PLUGIN_TAG, "repeatMode: ${repeatMode}")
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        APLogger.debug(PLUGIN_TAG, "shuffleModeEnabled: ${shuffleModeEnabled}")
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        APLogger.debug(PLUGIN_TAG, "timeline: ${timeline.periodCount}")
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        return
    }

    override fun onTracksChanged(tracks: Tracks) {
        APLogger.debug(PLUGIN_TAG, "trackGroups: ${tracks.groups.size}")
    }

    override fun onPlayerError(error: PlaybackException) {
        // Falling behind the live window is not reported as an error.
        if (PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW == error.errorCode) {
            return
        }
        // The underlying cause is logged and reported when present, otherwise the exception
        // itself.
        APLogger.error(PLUGIN_TAG, "onPlayerError error: ${error.errorCodeName}", error.cause ?: error)
        onError("onPlayerError error: ${error.errorCodeName}", error.cause ?: error)
    }

    /**
     * Reports the position reached once the seek is done, together with duration and live state.
     */
    override fun onSeekProcessed() {
        player?.let {
            val position = it.currentPosition
            APLogger.debug(PLUGIN_TAG, "onSeekProcessed: $position")
            sendSeekProcessed(
                position,
                it.duration,
                it.seekableDuration,
                it.isCurrentWindowLive
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateSystemUi()
    }

    /**
     * Sends every current cue's text as one array; an empty list sends an empty array.
     */
    override fun onCues(cues: MutableList<Cue>) {
        val array = Arguments.createArray()
        cues.forEach { array.pushString(it.text.toString()) }

        sendEvent(
            VideoPlayerEvent.eventSubtitles,
            EventMapBuilder().put("subtitles", array).build()
        )
    }

    /**
     * Overload for the player's own TracksState: fills the three arrays and adds the selected
     * indices and whether an ad is playing.
     */
    override fun onTracksChanged(tracksState: TracksState) {
        val textTracks = Arguments.createArray()
        val audioTracks = Arguments.createArray()
        val videoTracks = Arguments.createArray()
        PlayerHelpers.fillTracks(tracksState, audioTracks, textTracks, videoTracks)

        onTracksChanged(
            audioTracks,
            textTracks,
            videoTracks,
            tracksState.selectedAudioIndex(),
            tracksState.selectedTextIndex(),
            tracksState.selectedVideoIndex(),
            player?.isPlayingAd ?: false
        )
    }

    override fun onPositionDiscontinuity(reason: Int) {
        APLogger.debug(PLUGIN_TAG, "onPositionDiscontinuity. reason: $reason")
    }

    /**
     * The player's numeric reason is turned into a name before it is sent.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        player?.also {
            if (playWhenReady) {
                onResume(it.currentPosition, PlayerHelpers.reasonName(reason))
            } else {
                onPause(it.currentPosition, PlayerHelpers.reasonName(reason))
            }
        }
    }

    /**
     * Maps the four ExoPlayer states onto this view's handlers; any other value is ignored.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> onIdle()
            Player.STATE_BUFFERING -> onBufferingStarted()
            Player.STATE_READY -> onReady(playWhenReady)
            Player.STATE_ENDED -> onVideoFinished()
            else -> Unit
        }
    }

    private fun onVideoFinished() {
        APLogger.debug(PLUGIN_TAG, "videoFinished")
        // The flag is reset directly, so no onBuffer event is sent at the end.
        buffering = false
        player?.also { player ->
            getOrCreateSenderAdapter(player)
                ?.let { senderAdapter ->
                    PlayerDependencyPluginManager.playerProgressUpdate(
                        senderAdapter,
                        player.duration,
                        player.duration
                    )

                    PlayerDependencyPluginManager.playerDidFinishPlayItem(
                        senderAdapter,
                        object : PlayerEventCompletionListener {
                            // onEnd waits until the plugins report they are done, whatever the
                            // error flag.
                            override fun onFinish(error: Boolean) {
                                onEnd()
                            }
                        }
                    )
                } ?: onEnd() // fallback
        }
    }

    /**
     * An idle player is reported as stalled and then paused with the Idle reason.
     */
    private fun onIdle() {
        setBuffering(false)
        onPlaybackStalled(player?.currentPosition ?: 0L)
        onPause(player?.currentPosition ?: 0L, VideoPlayerEvent.PlayWhenReadyChangeReason.Idle.value())
    }

    /**
     * Order: ready for display, buffering cleared, resume if playback is wanted, progress timer,
     * then tracks and load.
     */
    private fun onReady(playWhenReady: Boolean) {
        onReadyForDisplay()
        setBuffering(false)
        if (playWhenReady) {
            onResume(player?.currentPosition ?: 0L, VideoPlayerEvent.PlayWhenReadyChangeReason.VideoReady.value())
        }

        // A timer is started only when none is running, so repeated READY states do not stack
        // timers.
        if (progressSubscription == null || progressSubscription?.isDisposed == true) {
            progressSubscription = progressObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onProgressTick(it) }

        }

        // The playWhenReady flag is passed along but sendTracksAndLoad does not read it.
        player?.let { sendTracksAndLoad(it, playWhenReady) }
    }

    private fun onBufferingStarted() {
        setBuffering(true)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        APLogger.debug(PLUGIN_TAG, "isLoading: $isLoading")
    }

    override fun setPlayableItem(source: ReadableMap) {
        // The React map is copied into a plain map that is kept for onChanged.
        playableEntry = source.toHashMap()

        if (playableEntry.isNullOrEmpty()) {
            APLogger.error(PLUGIN_TAG, "Null or empty entry passed to the player")
        } else {

            playableEntry?.also {
                player?.also { player ->
                    if (player.isPlaying) {
                        val oldEntry = player.entry
                        if (oldEntry?.get("id") != it["id"]) {
                            buffering = false
                            player.open(it)

                        }
                    } else {
                        buffering = false
                        player.open(it)
                    }
                    // Plugins told of an earlier item are told of the reopened one.
                    if (senderAdapter != null && senderAdapter?.senderMediaSource !== player.mediaSource) {
                        getOrCreateSenderAdapter(player)?.also { PlayerDependencyPluginManager.playerDidCreate(it) }
                    }
                }

                keepScreenOn = isInlineAllowed(it)
            }
        }
        updateSystemUi()
    }


    /**
     * A null or empty id hides subtitles instead of selecting a track.
     */
    fun selectTextTrackById(trackId: String?) {
        if (trackId.isNullOrEmpty()) {
            showNativeSubtitles(false)
        } else {
            player?.selectTextTrackById(trackId)
            showNativeSubtitles(true)
        }

    }

    /**
     * Ticks every second on the main thread; the filter drops ticks while there is no player,
     * while paused and while an ad plays, and each kept tick carries the current position.
     */
    private fun progressObservable(): Observable<Long?> =
        Observable.interval(
            1,
            TimeUnit.SECONDS,
            AndroidSchedulers.mainThread()
        )
            .filter {
                player?.let {
                    return@filter it.isPlaying && !it.isPlayingAd
                } ?: return@filter false
            }
            .map { player?.currentPosition }

    private fun clearSenderAdapter() {
        senderAdapter = null
    }

    /**
     * The view itself is what React places in the hierarchy.
     */
    override fun getPlayerView(): View {
        return this
    }

    fun setSource(source: ReadableMap) {
        TODO("Not implemented")
    }

    fun setAudioLanguage(lang: String?) {
        player?.setAudioLanguage(lang)
    }

    override fun setInline(inline: Boolean) {
        this.inline = inline
    }

    fun setMuted(muted: Boolean) {
        player?.setMuted(muted)
    }

    fun setNowPlaying(allow: Boolean) {
        player?.enableNowPlaying(allow)
    }

    fun showSubtitlesLanguage(lang: String?) {
        player?.setTextLanguage(lang)
    }

    fun setVideoRate(rate: Float) {
        player?.setVideoRate(rate)
        // The rate event is sent after the player is told, with the requested rate.
        onPlaybackRateChange(rate)
    }

    fun play() {
        updateSystemUi()
        player?.play()
    }

    fun pause() {
        updateSystemUi()
        player?.pause()
    }

    fun stop() {
        player?.stop()
    }

    override fun setPlayerState(state: String?) {
        this.playerState = state
    }

    fun playerSeekTo(milliseconds: Long) {
        player?.also {
            // The seek event is sent before seeking, so it carries the position seeking starts
            // from.
            onSeek(
                it.currentPosition.toDouble(),
                milliseconds,
                it.duration,
                it.seekableDuration,
                it.isCurrentWindowLive
            )
            it.seekTo(milliseconds)
        }
    }

    fun selectVideoTrackById(trackId: String?) {
        player?.selectVideoTrackById(trackId)
    }

    fun selectAudioTrackById(trackId: String) {
        player?.selectAudioTrackById(trackId)
    }

    fun enableAutoAudioTrackSelection(enable: Boolean) {
        player?.enableAutoAudioTrackSelection(enable)
    }

    fun enableLiveSeeking(enable: Boolean) {
        player?.enableLiveSeeking(enable)
    }

    /**
     * Both the player's subtitle state and the subtitle view's visibility are set, keeping the two
     * in step.
     */
    fun showNativeSubtitles(show: Boolean) {
        player?.enableSubtitles(show)
        playerView.subtitleView?.visibility =
            if (show) VISIBLE else INVISIBLE
    }

    /**
     * Inner class: every call reads the view's current player, so after detach duration and
     * position read 0 and pause and resume do nothing.
     */
    inner class SenderPluginAdapter(
        override var senderView: View,
        override var senderMediaSource: Any,
        override var senderAdsUrl: String,
        override var entry: Map<String, Any?>,
        override var pluginPlayerContainer: Any?,
        override var playerObject: Any
    ) : PlayerSenderPlugin {
        override fun playbackDuration(): Long {
            return player?.duration ?: 0L
        }

        override fun playbackPosition(): Long {
            return player?.currentPosition ?: 0L
        }

        override fun pluggablePlayerPause() {
            player?.pause()
        }

        override fun pluggablePlayerResume() {
            player?.play()
        }
    }

    /**
     * Runs whenever the holder's player changes; null ends playback. A playing player is adopted
     * with its own entry and reported at once; otherwise the stored entry is opened when its id
     * differs from the player's entry, or the current state is resent when it matches. With no
     * stored entry, only the attach happens.
     */
    override fun onChanged(value: IPlayer?) {
        player = value
        if (value != null) {
            player?.attach(playerView, this)
            val isPlaying = value.isPlaying
            if (isPlaying) {
                playableEntry = value.entry
                sendTracksAndLoad(value, value.playWhenReady)
                getOrCreateSenderAdapter(value)?.also {
                    PlayerDependencyPluginManager.playerDidCreate(it)
                }

            } else {
                playableEntry?.apply {
                    // Example: stored id b and player entry id a opens b; equal ids, or both
                    // missing, skip the reopen.
                    val isNewEntry =  get("id") != player?.entry?.get("id")
                    if (isNewEntry) {
                        buffering = false
                        player?.open(this)
                        getOrCreateSenderAdapter(value)?.also {
                            PlayerDependencyPluginManager.playerDidCreate(it)
                        }
                    } else{
                        sendTracksAndLoad(value, value.playWhenReady)
                        getOrCreateSenderAdapter(value)?.also {
                            PlayerDependencyPluginManager.playerDidCreate(it)
                        }
                    }
                }
            }
        } else {
            onEnd()
        }

    }
}
